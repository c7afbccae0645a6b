/*
 * Holds the outcome of parsing one terminal frame; ProtocolHandler fills it and SerialTransfer
 * checks it. executeId starts at -1, so an unfilled result reads as an invalid length.
 */
package com.evretec.command.protocol;

import java.util.Arrays;

public class RespResult {
	/* 接收的命令字 */
	private byte cmd;
	/* 校验结果 0通过,-1数据长度无效,-2校验失败 */
	private int executeId = -1;
	/* 响应码 */
	private String respCode = "";
	/* 结果集 */
	private byte[] params = null;
	/**
	 * The full received frame (STX, the two length bytes, then the body); SerialTransfer sets it
	 * only when executeId is 0, otherwise it stays null.
	 */
	private byte[] rawFrame;

	public byte getCmd() {
		return this.cmd;
	}

	public int getExecuteId() {
		return executeId;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setExecuteId(int executeId) {
		this.executeId = executeId;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public void setParams(byte[] params) {
		this.params = params;
	}

	public byte[] getParams() {
		return params;
	}

	public void setRawFrame(byte[] rawFrame) {
		this.rawFrame = rawFrame;
	}

	public byte[] getRawFrame() {
		return rawFrame;
	}

	@Override
	public String toString() {
		return "RespResult [execute_id=" + executeId + ", respCode=" + respCode + ", respCmd=" + cmd + ", params="
				+ Arrays.toString(params) + "]";
	}

}
