package com.welbera.smartposapi.card;

/**
 * Reports CardReader's contactless search: SUCCESS with the card's type, serial number and ATQA, OVERTIME or FAIL.
 */
public interface RfSearchCallback {
	void onSearchResult(int result, int cardType, byte[] serialNumber, byte[] ATQA);
}
