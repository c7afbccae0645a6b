package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>InvoiceTrxData class</h1>
 * This class populate based on the invoice information
 * <br>
 */
public class InvoiceTrxData extends MSDataStore implements Serializable {

	/**
	 * These are the same fields and defaults as InvoiceTransactionDetailsResponseData, but the two
	 * are distinct classes. Neither converts to the other.
	 */
	private String InvoiceNO="", ReferenceNo="", TxnDate="", Amount="", ResponseMsg="",
			       Merchant="", CardHolder="", TransactionNo="", AuthCode="",
			       RRNO="", CardHolderMobile="", MerchantMobile="", BatchNo="",
			       Card_Last_Digits="";
	

	/**
	 * Separate from InvoiceTransactionDetailsResponseData.TRX_TYPE, so constants of one cannot be
	 * passed where the other is expected. Enums serialize by name, so renaming a constant breaks
	 * previously serialized values.
	 */
	public enum TRX_TYPE {VOID,SALE};
	

	/**
	 * @return the invoiceNO
	 */
	public String getInvoiceNO() {
		return InvoiceNO;
	}
	/**
	 * @param invoiceNO the invoiceNO to set
	 */
	public void setInvoiceNO(String invoiceNO) {
		InvoiceNO = invoiceNO;
	}
	/**
	 * @return the referenceNo
	 */
	public String getReferenceNo() {
		return ReferenceNo;
	}
	/**
	 * @param referenceNo the referenceNo to set
	 */
	public void setReferenceNo(String referenceNo) {
		ReferenceNo = referenceNo;
	}
	/**
	 * @return the txnDate
	 */
	public String getTxnDate() {
		return TxnDate;
	}
	/**
	 * @param txnDate the txnDate to set
	 */
	public void setTxnDate(String txnDate) {
		TxnDate = txnDate;
	}
	/**
	 * @return the amount
	 */
	public String getAmount() {
		return Amount;
	}
	/**
	 * @param amount the amount to set
	 */
	public void setAmount(String amount) {
		Amount = amount;
	}
	/**
	 * @return the responseMsg
	 */
	public String getResponseMsg() {
		return ResponseMsg;
	}
	/**
	 * @param responseMsg the responseMsg to set
	 */
	public void setResponseMsg(String responseMsg) {
		ResponseMsg = responseMsg;
	}
	/**
	 * @return the merchant
	 */
	public String getMerchant() {
		return Merchant;
	}
	/**
	 * @param merchant the merchant to set
	 */
	public void setMerchant(String merchant) {
		Merchant = merchant;
	}
	/**
	 * @return the cardHolder
	 */
	public String getCardHolder() {
		return CardHolder;
	}
	/**
	 * @param cardHolder the cardHolder to set
	 */
	public void setCardHolder(String cardHolder) {
		CardHolder = cardHolder;
	}
	/**
	 * @return the transactionNo
	 */
	public String getTransactionNo() {
		return TransactionNo;
	}
	/**
	 * @param transactionNo the transactionNo to set
	 */
	public void setTransactionNo(String transactionNo) {
		TransactionNo = transactionNo;
	}
	/**
	 * @return the authCode
	 */
	public String getAuthCode() {
		return AuthCode;
	}
	/**
	 * @param authCode the authCode to set
	 */
	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}
	/**
	 * @return the rRNO
	 */
	public String getRRNO() {
		return RRNO;
	}
	/**
	 * @param rRNO the rRNO to set
	 */
	public void setRRNO(String rRNO) {
		// Stored as a String, so leading zeros and the exact width are kept.
		RRNO = rRNO;
	}
	/**
	 * @return the cardHolderMobile
	 */
	public String getCardHolderMobile() {
		return CardHolderMobile;
	}
	/**
	 * @param cardHolderMobile the cardHolderMobile to set
	 */
	public void setCardHolderMobile(String cardHolderMobile) {
		CardHolderMobile = cardHolderMobile;
	}
	/**
	 * @return the merchantMobile
	 */
	public String getMerchantMobile() {
		return MerchantMobile;
	}
	/**
	 * @param merchantMobile the merchantMobile to set
	 */
	public void setMerchantMobile(String merchantMobile) {
		MerchantMobile = merchantMobile;
	}
	/**
	 * @return the batchNo
	 */
	public String getBatchNo() {
		return BatchNo;
	}
	/**
	 * @param batchNo the batchNo to set
	 */
	public void setBatchNo(String batchNo) {
		BatchNo = batchNo;
	}
	/**
	 * @return the card_Last_Digits
	 */
	public String getCard_Last_Digits() {
		return Card_Last_Digits;
	}
	/**
	 * @param card_Last_Digits the card_Last_Digits to set
	 */
	public void setCard_Last_Digits(String card_Last_Digits) {
		Card_Last_Digits = card_Last_Digits;
	}
	

}
