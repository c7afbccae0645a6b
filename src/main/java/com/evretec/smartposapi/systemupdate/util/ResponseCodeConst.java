package com.evretec.smartposapi.systemupdate.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages of the update's response codes: the server's, and the terminal's own (NC, F1-F5).
 */
public class ResponseCodeConst {
	public static final Map<String, String> map = new HashMap<String, String>();

	static {
		map.put("00", "成功");
		map.put("01", "终端未登记");
		map.put("16", "文件不存在");
		map.put("D1", "应用不存在");
		map.put("D2", "版本不存在");
		map.put("NC", "无法连接服务器");
		map.put("F1", "应答报文解析失败");
		map.put("F2", "未收到应答");
		map.put("F3", "下载文件校验失败");
		map.put("F5", "升级失败");
	}
}
