package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>InvoiceTransactionDetailsResponseData class</h1>
 * This class populates invoice transaction information response data
 * <br>
 */
public class InvoiceTransactionDetailsResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Fields default to "", and setters store values unchecked. Getters therefore return "" rather
	 * than null unless null was set.
	 */
	private String InvoiceNO = "", ReferenceNo = "", TxnDate = "", Amount = "", ResponseMsg = "",
                   Merchant = "", CardHolder = "", TransactionNo = "", AuthCode = "",
                   RRNO = "", CardHolderMobile = "", MerchantMobile = "", BatchNo = "",
                   Card_Last_Digits = "";

	/**
	 * Referenced as InvoiceTransactionDetailsResponseData.TRX_TYPE. It is a separate type from
	 * InvoiceTrxData.TRX_TYPE, so their constants are not interchangeable even though both are
	 * VOID and SALE. VOID has ordinal 0 and SALE has 1; reordering the constants changes ordinal()
	 * and EnumSet order.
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
		// Amount is kept as the text received and is not parsed here.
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
		// Holds whatever is set. Nothing here checks the length or that the value contains only
		// digits.
		Card_Last_Digits = card_Last_Digits;
	}
	


}
