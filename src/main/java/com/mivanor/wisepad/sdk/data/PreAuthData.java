package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class PreAuthData implements Serializable {
	public String trxDate = "";
	public String cardLastFourDigits = "";
	public String trxAmount = "";
	public String trxNotes = "";
	public String voucherNo = "";
	public String authNo = "";
	public String rrNo = "";
	public String stanNo = "";
	public String merchantInvoce = "";
	public String prismInvoiceNo = "";
}
