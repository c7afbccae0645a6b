package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>CashSaleResponseData class</h1>
 * This class populates cash sale response information data
 * <br>
 */
public class CashSaleResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Fields default to "" and are stored as given, unparsed.
	 */
	private String InvoiceNo ="", VoucherNo ="", Date = "", TID = "", MID = "",
	 		   TrxAmount = "";

	
	 /**
	  * Starts as an empty ReceiptData, so the getter is non-null until setReceiptData(null). As
	  * this class is Serializable, the held ReceiptData must be serializable too.
	  */
	 private ReceiptData receiptData = new ReceiptData();

	public String getInvoiceNo() {
		return InvoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		InvoiceNo = invoiceNo;
	}

	public String getVoucherNo() {
		return VoucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		VoucherNo = voucherNo;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getTID() {
		return TID;
	}

	public void setTID(String tID) {
		TID = tID;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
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
		// Keeps the given reference and makes no copy.
		this.receiptData = receiptData;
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
		TrxAmount = trxAmount;
	}
	 
	 

}
