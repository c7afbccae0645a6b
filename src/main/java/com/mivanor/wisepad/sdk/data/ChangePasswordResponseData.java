/*
 * Holds the reply to a change-password call as eighteen string fields, each empty until set, with
 * one getter and setter pair per field. It carries no password. Besides the session value, it
 * keeps fields named for rates, charges, a billing date and transaction limits, exactly as
 * received.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * <h1>ChangePasswordResponseData.java</h1>
 * This class populates change password information response data
 * <br>
 */
public class ChangePasswordResponseData extends MSDataStore implements Serializable {
	
	/**
	 * Every value is kept as text, including the numeric ones and AmexActivated. Callers must
	 * parse each value and handle the empty-string default. A null passed to a setter is stored as
	 * is.
	 */
	private String SessionTokeniser = "", IntlMDRRate = "", CreditPremium = "", CreditNormal="",
                   CustNetDL2 = "", CustNetDG2 = "",DLCorporate = "", DGCorporate = "", 
                   DLPremium ="" , DGPremium = "", AmexMDRPer = "", AdvanceRent = "", 
                   ServiceCharge = "", BillingDate = "", AmexActivated = "", 
                   MaxValPerTxn = "", TxnCountLimit = "",MaxValPerDayTxn = "";
	

	/**
	 * Returns the session value from the reply, or an empty string if no setter call supplied one.
	 */
	public String getSessionTokeniser() {
		return SessionTokeniser;
	}
	public void setSessionTokeniser(String sessionTokeniser) {
		SessionTokeniser = sessionTokeniser;
	}
	
	public String getIntlMDRRate() {
		return IntlMDRRate;
	}
	public void setIntlMDRRate(String intlMDRRate) {
		IntlMDRRate = intlMDRRate;
	}
	public String getCreditPremium() {
		return CreditPremium;
	}
	public void setCreditPremium(String creditPremium) {
		CreditPremium = creditPremium;
	}
	public String getCreditNormal() {
		return CreditNormal;
	}
	public void setCreditNormal(String creditNormal) {
		CreditNormal = creditNormal;
	}
	public String getCustNetDL2() {
		return CustNetDL2;
	}
	public void setCustNetDL2(String custNetDL2) {
		CustNetDL2 = custNetDL2;
	}
	public String getCustNetDG2() {
		return CustNetDG2;
	}
	public void setCustNetDG2(String custNetDG2) {
		CustNetDG2 = custNetDG2;
	}
	public String getDLCorporate() {
		return DLCorporate;
	}
	public void setDLCorporate(String dLCorporate) {
		DLCorporate = dLCorporate;
	}
	public String getDGCorporate() {
		return DGCorporate;
	}
	public void setDGCorporate(String dGCorporate) {
		DGCorporate = dGCorporate;
	}
	public String getDLPremium() {
		return DLPremium;
	}
	public void setDLPremium(String dLPremium) {
		DLPremium = dLPremium;
	}
	public String getDGPremium() {
		return DGPremium;
	}
	public void setDGPremium(String dGPremium) {
		DGPremium = dGPremium;
	}
	public String getAmexMDRPer() {
		return AmexMDRPer;
	}
	public void setAmexMDRPer(String amexMDRPer) {
		AmexMDRPer = amexMDRPer;
	}
	public String getAdvanceRent() {
		return AdvanceRent;
	}
	public void setAdvanceRent(String advanceRent) {
		AdvanceRent = advanceRent;
	}
	public String getServiceCharge() {
		return ServiceCharge;
	}
	public void setServiceCharge(String serviceCharge) {
		ServiceCharge = serviceCharge;
	}
	public String getBillingDate() {
		return BillingDate;
	}
	public void setBillingDate(String billingDate) {
		BillingDate = billingDate;
	}
	public String getAmexActivated() {
		return AmexActivated;
	}
	public void setAmexActivated(String amexActivated) {
		AmexActivated = amexActivated;
	}
	/**
	 * The three limit fields are independent strings. Nothing here checks that the per-transaction
	 * value fits under the per-day value, or that TxnCountLimit is numeric.
	 */
	public String getMaxValPerTxn() {
		return MaxValPerTxn;
	}
	public void setMaxValPerTxn(String maxValPerTxn) {
		MaxValPerTxn = maxValPerTxn;
	}
	public String getTxnCountLimit() {
		return TxnCountLimit;
	}
	public void setTxnCountLimit(String txnCountLimit) {
		TxnCountLimit = txnCountLimit;
	}
	public String getMaxValPerDayTxn() {
		return MaxValPerDayTxn;
	}
	/**
	 * This is the last accessor pair. A new field needs its own declaration above plus a
	 * hand-written getter and setter, because nothing is generated.
	 */
	public void setMaxValPerDayTxn(String maxValPerDayTxn) {
		MaxValPerDayTxn = maxValPerDayTxn;
	}

}
