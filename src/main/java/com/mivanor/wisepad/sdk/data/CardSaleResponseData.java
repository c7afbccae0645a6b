package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>CardSaleResponseData class</h1>
 * This class populates card sale information response data
 * <br>
 */
public class CardSaleResponseData extends CardData implements Serializable {
	
	/**
	 * Every String field starts as "", so getters return empty text rather than null unless a
	 * setter was given null. No setter here validates, trims or parses its input.
	 */
	private String CardSaleApprovedMessage = "", EmvCardExpdate = "", SwitchCardType = "", StandId = "",
                   AuthCode = "", RRNO = "", Date = "", TID = "", MID = "", BatchNo = "",
                   VoucherNo = "", CardType = "", FO39Tag = "", ReceiptEnabledForAutoVoid = "",
                   TrxAmount = "";
	
    /**
     * Both flags default to false. setISAutoVoid writes isAutoVoid, and getIsAutoVoid reads it
     * back.
     */
    private boolean isAutoVoid = false, isPreAuthSale = false;
    private String StrReceiptData = "", mCardTicketNo = "", mCardBalanceAmount = "";
    /**
     * Starts as an empty ReceiptData, so getReceiptData is non-null until setReceiptData(null) is
     * called. Because this class is Serializable, the ReceiptData it holds must also be
     * serializable, or writing this object throws NotSerializableException.
     */
    private ReceiptData receiptData = new ReceiptData();

	
	public String getFO39Tag() {
		return FO39Tag;
	}
	public void setFO39Tag(String fO39Tag) {
		FO39Tag = fO39Tag;
	}

	public String getmCardTicketNo() {
		return mCardTicketNo;
	}

	public void setmCardTicketNo(String mCardTicketNo) {
		this.mCardTicketNo = mCardTicketNo;
	}

	public String getmCardBalanceAmount() {
		return mCardBalanceAmount;
	}

	public void setmCardBalanceAmount(String mCardBalanceAmount) {
		this.mCardBalanceAmount = mCardBalanceAmount;
	}

	public String getStrReceiptData() {
		return StrReceiptData;
	}
	public void setStrReceiptData(String strReceiptData) {
		StrReceiptData = strReceiptData;
	}


	
	
	/**
	 * @return the receiptData
	 */
	public ReceiptData getReceiptData() {
		return receiptData;
	}
	/**
	 * @param receiptData the receiptData to set
	 */
	public void setReceiptData(ReceiptData receiptData) {
		// Keeps the caller's instance, not a copy, so later changes made through that reference
		// show up here.
		this.receiptData = receiptData;
	}
	

	public boolean getIsAutoVoid() {
		return isAutoVoid;
	}
	public void setISAutoVoid(boolean autoVoid) 
	{
		this.isAutoVoid = autoVoid;
	}
	
	
	public boolean getIsPreAuthSale() {
		return isPreAuthSale;
	}
	public void setIsPreAuthSale(boolean preAuthSale) 
	{
		this.isPreAuthSale = preAuthSale;
	}
	/**
	 * @return the trxAmount
	 */
	public String getTrxAmount() {
		return TrxAmount;
	}
	/**
	 * @param trxAmount the trxAmount to set
	 */
	public void setTrxAmount(String trxAmount) {
		// The amount stays a String exactly as given, so "100.00" and "100" are kept distinct.
		// Nothing here parses or rounds it.
		TrxAmount = trxAmount;
	}
	
	/**
	 * @return the cardSaleApprovedMessage
	 */
	public String getCardSaleApprovedMessage() {
		return CardSaleApprovedMessage;
	}
	/**
	 * @param cardSaleApprovedMessage the cardSaleApprovedMessage to set
	 */
	public void setCardSaleApprovedMessage(String cardSaleApprovedMessage) {
		CardSaleApprovedMessage = cardSaleApprovedMessage;
	}
	/**
	 * @return the tID
	 */
	public String getTID() {
		return TID;
	}
	/**
	 * @param tID the tID to set
	 */
	public void setTID(String tID) {
		TID = tID;
	}
	/**
	 * @return the mID
	 */
	public String getMID() {
		return MID;
	}
	/**
	 * @param mID the mID to set
	 */
	public void setMID(String mID) {
		MID = mID;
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
	 * @return the voucherNo
	 */
	public String getVoucherNo() {
		return VoucherNo;
	}
	/**
	 * @param voucherNo the voucherNo to set
	 */
	public void setVoucherNo(String voucherNo) {
		VoucherNo = voucherNo;
	}
	/**
	 * @return the receiptEnabledForAutoVoid
	 */
	public String getReceiptEnabledForAutoVoid() {
		return ReceiptEnabledForAutoVoid;
	}
	/**
	 * @param receiptEnabledForAutoVoid the receiptEnabledForAutoVoid to set
	 */
	public void setReceiptEnabledForAutoVoid(String receiptEnabledForAutoVoid) {
		ReceiptEnabledForAutoVoid = receiptEnabledForAutoVoid;
	}
	/**
	 * @return the emvCardExpdate
	 */
	public String getEmvCardExpdate() {
		return EmvCardExpdate;
	}
	/**
	 * @param emvCardExpdate the emvCardExpdate to set
	 */
	public void setEmvCardExpdate(String emvCardExpdate) {
		EmvCardExpdate = emvCardExpdate;
	}
	/**
	 * @return the switchCardType
	 */
	public String getSwitchCardType() {
		return SwitchCardType;
	}
	/**
	 * @param switchCardType the switchCardType to set
	 */
	public void setSwitchCardType(String switchCardType) {
		SwitchCardType = switchCardType;
	}
	/**
	 * @return the standId
	 */
	public String getStandId() {
		return StandId;
	}
	/**
	 * @param standId the standId to set
	 */
	public void setStandId(String standId) {
		StandId = standId;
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
	 * @return the date
	 */
	public String getDate() {
		return Date;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		Date = date;
	}
	/**
	 * @return the cardType
	 */
	public String getCardType() {
		return CardType;
	}
	/**
	 * @param cardType the cardType to set
	 */
	public void setCardType(String cardType) {
		CardType = cardType;
	}
	
	
	

}
