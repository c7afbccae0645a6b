package com.evretec.smartposapi.card;

/**
 * A contactless card in the field: its type (0x14 type A, 0x24 type B, 0x44 Mifare), serial
 * number, ATQA and the card's further answer (SAK or ATS).
 */
public class RFSearchResult {
	private byte caryType;
	private byte[] SNR, ATQA, info;

	public byte getCaryType() { return caryType; }
	public void setCaryType(byte caryType) { this.caryType = caryType; }
	public byte[] getSNR() { return SNR; }
	public void setSNR(byte[] SNR) { this.SNR = SNR; }
	public byte[] getATQA() { return ATQA; }
	public void setATQA(byte[] ATQA) { this.ATQA = ATQA; }
	public byte[] getInfo() { return info; }
	public void setInfo(byte[] info) { this.info = info; }
}
