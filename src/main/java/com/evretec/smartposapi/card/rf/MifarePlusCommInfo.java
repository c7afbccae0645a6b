package com.evretec.smartposapi.card.rf;

/**
 * A Mifare Plus command's answer: its status (0 success) and data.
 */
public class MifarePlusCommInfo {
	private byte respCode;
	private byte[] data;

	public byte getRespCode() { return respCode; }
	public void setRespCode(byte respCode) { this.respCode = respCode; }
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
}
