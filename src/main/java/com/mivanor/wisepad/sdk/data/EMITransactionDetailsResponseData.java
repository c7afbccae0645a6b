/*
 * Holds an EMI reply as a list of EMIData entries and one result string.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <h1>EMITransactionDetailsResponseData class</h1>
 * This class populates EMI transaction information response data
 * <br>
 */
public class EMITransactionDetailsResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Starts as an empty list. The getter returns this same list, so callers that add to it change
	 * this object.
	 */
	private ArrayList<EMIData> EmiTxtArrayListData = new ArrayList<EMIData>();
	
	/**
	 * Has no initializer, so it stays null, not empty, until set.
	 */
	private String EmiTxtResultData;

	public String getEmiTxtResultData() {
		return EmiTxtResultData;
	}

	public void setEmiTxtResultData(String emiTxtResultData) {
		EmiTxtResultData = emiTxtResultData;
	}

	public ArrayList<EMIData> getEmiTxtArrayListData() {
		return EmiTxtArrayListData;
	}

	public void setEmiTxtArrayListData(ArrayList<EMIData> emiTxtArrayListData) {
		EmiTxtArrayListData = emiTxtArrayListData;
	}
	


}
