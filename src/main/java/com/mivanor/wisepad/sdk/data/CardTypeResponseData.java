package com.mivanor.wisepad.sdk.data;

public class CardTypeResponseData extends MSDataStore {
	private String cardType = "";
	private String cardScheme = "";

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public void setCardScheme(String cardScheme) {
		this.cardScheme = cardScheme;
	}
}
