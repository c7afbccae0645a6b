package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.StringUtil;

/**
 * Hex text of bytes for the connection logs.
 */
public class DataConverter {
	public static String bytesToHexString(byte[] b) {
		return StringUtil.byte2HexStr(b);
	}
}
