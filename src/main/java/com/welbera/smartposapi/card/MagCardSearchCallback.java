package com.welbera.smartposapi.card;

/**
 * Reports CardReader's search: SUCCESS, OVERTIME, FAIL or the reader's status.
 */
public interface MagCardSearchCallback {
	void onSearchResult(int result);
}
