/*
 * Holds the reply describing the last transaction as seventeen string fields, each starting empty,
 * with a getter and setter per field and no logic. It extends MSDataStore. Amounts and identifiers
 * alike are stored as the text passed in.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>LastTransactionResponseData class</h1>
 * This class populate last transaction information 
 * <br>
 */
public class LastTransactionResponseData extends MSDataStore implements Serializable {
	
	/**
	 * A field the reply never filled reads as "" rather than null, so callers test for emptiness,
	 * not null, unless a setter was given null.
	 */
	private String TrxDate="", CardHolderName="", CardLastFourDigits="", TrxAmount="", 
			       TrxType="", TrxNotes="", VoucherNo="", AuthNo="", RRNo="", StanNo="",
			       TrxStatus="", TerminalMessage="", MID="", TID="", BatchNo="", ReceiptNo="",
			       CardType="";

	public String getTrxDate() {
		return TrxDate;
	}

	public void setTrxDate(String trxDate) {
		TrxDate = trxDate;
	}

	public String getCardHolderName() {
		return CardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		CardHolderName = cardHolderName;
	}

	public String getCardLastFourDigits() {
		return CardLastFourDigits;
	}

	/**
	 * Stores whatever text is passed. No length or digit check limits it to four digits.
	 */
	public void setCardLastFourDigits(String cardLastFourDigits) {
		CardLastFourDigits = cardLastFourDigits;
	}

	public String getTrxAmount() {
		return TrxAmount;
	}

	/**
	 * The amount stays text, so its formatting, such as decimal places, is whatever the caller
	 * supplied.
	 */
	public void setTrxAmount(String trxAmount) {
		TrxAmount = trxAmount;
	}

	public String getTrxType() {
		return TrxType;
	}

	public void setTrxType(String trxType) {
		TrxType = trxType;
	}

	public String getTrxNotes() {
		return TrxNotes;
	}

	public void setTrxNotes(String trxNotes) {
		TrxNotes = trxNotes;
	}

	public String getVoucherNo() {
		return VoucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		VoucherNo = voucherNo;
	}

	public String getAuthNo() {
		return AuthNo;
	}

	public void setAuthNo(String authNo) {
		AuthNo = authNo;
	}

	public String getRRNo() {
		return RRNo;
	}

	/**
	 * This pair is named getRRNo/setRRNo with a lower-case o, so code shared with classes that use
	 * getRRNO must call each name separately.
	 */
	public void setRRNo(String rRNo) {
		RRNo = rRNo;
	}

	public String getStanNo() {
		return StanNo;
	}

	public void setStanNo(String stanNo) {
		StanNo = stanNo;
	}

	public String getTrxStatus() {
		return TrxStatus;
	}

	public void setTrxStatus(String trxStatus) {
		TrxStatus = trxStatus;
	}

	public String getTerminalMessage() {
		return TerminalMessage;
	}

	public void setTerminalMessage(String terminalMessage) {
		TerminalMessage = terminalMessage;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}

	public String getTID() {
		return TID;
	}

	public void setTID(String tID) {
		TID = tID;
	}

	public String getBatchNo() {
		return BatchNo;
	}

	public void setBatchNo(String batchNo) {
		BatchNo = batchNo;
	}

	public String getReceiptNo() {
		return ReceiptNo;
	}

	public void setReceiptNo(String receiptNo) {
		ReceiptNo = receiptNo;
	}

	public String getCardType() {
		return CardType;
	}

	public void setCardType(String cardType) {
		CardType = cardType;
	}

	
}
