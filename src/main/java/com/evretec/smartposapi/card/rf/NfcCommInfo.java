package com.evretec.smartposapi.card.rf;

/**
 * The answer of a contactless card to an APDU: the reader's status (0 success) and the response.
 */
public class NfcCommInfo {
	private byte status;
	private byte[] data;

	public byte getStatus() { return status; }
	public void setStatus(byte status) { this.status = status; }
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
}
