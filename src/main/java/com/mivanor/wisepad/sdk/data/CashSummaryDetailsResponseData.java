/*
 * Holds a cash summary reply as four string fields, each empty until set, with plain getters and
 * setters and no validation.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>CashSummaryDetailsResponseData class</h1>
 * This class populates cash summary information response data
 * <br>
 */
public class CashSummaryDetailsResponseData extends MSDataStore implements Serializable {
	
	/**
	 * There is no void count here, unlike the card summary; totalAmount is stored independently
	 * and is never recomputed from CashSaleAmount or VoidSaleAmount.
	 */
	private String CashSaleAmount="", CashSaleCount = "", VoidSaleAmount = "", 
			       totalAmount = "";

	public String getCashSaleAmount() {
		return CashSaleAmount;
	}

	public void setCashSaleAmount(String cashSaleAmount) {
		CashSaleAmount = cashSaleAmount;
	}

	public String getCashSaleCount() {
		return CashSaleCount;
	}

	public void setCashSaleCount(String cashSaleCount) {
		CashSaleCount = cashSaleCount;
	}

	public String getVoidSaleAmount() {
		return VoidSaleAmount;
	}

	public void setVoidSaleAmount(String voidSaleAmount) {
		VoidSaleAmount = voidSaleAmount;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	

}
