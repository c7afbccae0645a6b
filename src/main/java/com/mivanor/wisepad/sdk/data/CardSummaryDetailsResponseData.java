/*
 * Holds a card summary reply as six string fields, each an empty string until set, with one getter
 * and setter per field. It extends MSDataStore and adds no logic, so every value is stored exactly
 * as given.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>CardSummaryDetailsResponseData class</h1>
 * This class populates card summary transaction information response data
 * <br>
 */
public class CardSummaryDetailsResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Amounts and counts are text, so nothing here checks or adds them up; totalAmount is set on
	 * its own and is never derived from the sale and void fields.
	 */
	private String CardSaleAmount="", VoidSaleAmount = "", CardSaleCount = "", 
			       VoidSaleCount = "", totalAmount = "", totalSwipesAndVoids = "";
	public String getCardSaleAmount() {
		return CardSaleAmount;
	}
	public void setCardSaleAmount(String cardSaleAmount) {
		CardSaleAmount = cardSaleAmount;
	}
	public String getVoidSaleAmount() {
		return VoidSaleAmount;
	}
	public void setVoidSaleAmount(String voidSaleAmount) {
		VoidSaleAmount = voidSaleAmount;
	}
	public String getCardSaleCount() {
		return CardSaleCount;
	}
	public void setCardSaleCount(String cardSaleCount) {
		CardSaleCount = cardSaleCount;
	}
	public String getVoidSaleCount() {
		return VoidSaleCount;
	}
	public void setVoidSaleCount(String voidSaleCount) {
		VoidSaleCount = voidSaleCount;
	}
	public String getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}
	public String getTotalSwipesAndVoids() {
		return totalSwipesAndVoids;
	}
	public void setTotalSwipesAndVoids(String totalSwipesAndVoids) {
		this.totalSwipesAndVoids = totalSwipesAndVoids;
	}


}
