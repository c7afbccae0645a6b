package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>CashHistoryDetailsResponseData class</h1>
 * This class populates cash transaction information response data
 * <br>
 */
public class CashHistoryDetailsResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Defaults to "", so the getter returns empty text, not null, until null is set.
	 */
	private String CashHistoryResultData = "";

	public String getCashHistoryResultData() {
		return CashHistoryResultData;
	}

	public void setCashHistoryResultData(String cashHistoryResultData) {
		CashHistoryResultData = cashHistoryResultData;
	}
	

}
