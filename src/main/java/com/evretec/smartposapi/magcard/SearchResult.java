package com.evretec.smartposapi.magcard;

/**
 * What Magcard.searchCard found: the search's response code and a contactless card's serial number.
 */
public class SearchResult {
	private byte searchRespCode;
	private byte[] serialNo;

	public byte getSearchRespCode() { return searchRespCode; }
	public void setSearchRespCode(byte searchRespCode) { this.searchRespCode = searchRespCode; }
	public byte[] getSerialNo() { return serialNo; }
	public void setSerialNo(byte[] serialNo) { this.serialNo = serialNo; }
}
