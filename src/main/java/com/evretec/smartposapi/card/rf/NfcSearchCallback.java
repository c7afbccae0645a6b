package com.evretec.smartposapi.card.rf;

/**
 * Reports NfcDriver's card search: SUCCESS with the card's type, serial number, ATQA and answer, or FAIL.
 */
public interface NfcSearchCallback {
	void onSearchResult(int iRet, int cardType, byte[] serialNumber, byte[] ATQA, byte[] info);
}
