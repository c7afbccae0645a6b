/*
 * Describes one transaction as strings: date, card last four digits, amount, voucher,
 * authorization, RRNo, StanNo and invoice numbers, and notes. It also carries the inherited status
 * and error fields. Every field defaults to "" and no accessor checks or converts its value. The
 * amount is text too, so any arithmetic on it needs parsing first.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class TransactionDetailsResponseData   extends MSDataStore implements Serializable {

	/**
	 * All fields start empty rather than null, so callers can print them without null checks until
	 * a setter stores null.
	 */
	private String TrxDate = "";
	private String CardLastFourDigits = "";
	private String TrxAmount = "";
	private String VoucherNo = "";
	private String AuthNo = "";
	private String RRNo = "";
	private String StanNo = "";
	private String InvoiceNo = "";
	private String Notes = "";
	
	
	public String getTrxDate() {
		return TrxDate;
	}
	public void setTrxDate(String trxDate) {
		TrxDate = trxDate;
	}
	public String getCardLastFourDigits() {
		return CardLastFourDigits;
	}
	public void setCardLastFourDigits(String cardLastFourDigits) {
		CardLastFourDigits = cardLastFourDigits;
	}
	public String getTrxAmount() {
		return TrxAmount;
	}
	public void setTrxAmount(String trxAmount) {
		TrxAmount = trxAmount;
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
	public void setRRNo(String rRNo) {
		RRNo = rRNo;
	}
	public String getStanNo() {
		return StanNo;
	}
	public void setStanNo(String stanNo) {
		StanNo = stanNo;
	}
	public String getInvoiceNo() {
		return InvoiceNo;
	}
	public void setInvoiceNo(String invoiceNo) {
		InvoiceNo = invoiceNo;
	}
	public String getNotes() {
		return Notes;
	}
	public void setNotes(String notes) {
		Notes = notes;
	}
	
	

}
