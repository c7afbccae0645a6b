/*
 * Groups one transaction's details as public string fields used directly, with no methods. No
 * field has an initializer, so each is null until assigned.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>HistoryData class</h1>
 * This class populate the last transaction information
 * <br>
 */
public class HistoryData implements Serializable {
	
	public String trxDate;
	public String trxType;
	public String chequeNo;
	public String voucherSale;
	public String merchantInvoce;
	public String trxNotes;
	public String stanSale;
	public String trxAmount;
	public String cardLastFourDigits;
	
	public String rrNo;
	public String authNo;
	public String TrxStatus;
	public String TerminalMessage;
	
	

}
