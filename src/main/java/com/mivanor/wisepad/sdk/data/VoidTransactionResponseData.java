/*
 * Result of a void request. It holds the transaction date, the card type and a ReceiptData, plus
 * the inherited status fields. The constructor creates an empty ReceiptData, so getReceiptData is
 * non-null until setReceiptData(null).
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class VoidTransactionResponseData  extends MSDataStore implements Serializable{
	private String TrxDate = "";
	private String CardType = "";
	private ReceiptData receiptData =  null;
	
	public VoidTransactionResponseData(){
		receiptData = new ReceiptData();
	}
	
	public String getTrxDate() {
		return TrxDate;
	}
	public void setTrxDate(String trxDate) {
		TrxDate = trxDate;
	}
	public ReceiptData getReceiptData() {
		return receiptData;
	}
	public void setReceiptData(ReceiptData receiptData) {
		this.receiptData = receiptData;
	}

	public String getCardType() {
		return CardType;
	}

	public void setCardType(String cardType) {
		CardType = cardType;
	}
}
