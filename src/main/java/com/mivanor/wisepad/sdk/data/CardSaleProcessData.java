/*
 * Serializable set of inputs for one card sale: amount, tip, receipt contact details, notes, fee
 * and tax percentages, and flags for pre-auth, sale with cash and EMI sales with their period and
 * bank code. The constructor sets every string to empty, every flag to false and both percentages
 * to zero, leaving only NetworkSource null. Amounts stay as strings and percentages as doubles.
 * Nothing here parses, checks or relates them, so SaleCashAmount, for example, can be set while
 * IsSaleWithCash is false. Unlike CardData, this class does not extend MSDataStore.
 */
package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.MSWisepadController;

import java.io.Serializable;

public class CardSaleProcessData implements Serializable {

    /**
     * The Receipt No to update in the transaction log
     */
    private String ReceiptNo;

    /**
     * Transaction Amount
     */
    private String Amount;

    /**
     * The tip amount e.g. $50
     */
    private String TipAmount;

    /**
     * Mobile Number for the receipt
     */
    private String MobileNo;

    /**
     * Email address for the receipt
     */
    private String Email;

    /**
     * Any transaction related notes
     */
    private String Notes;

    /**
     * User IsTipEnabled - True or False
     */
    private Boolean IsTipEnabled;

    /**
     * Enable or disable receipt
     */
    private Boolean IsReceiptEnabled;

    /**
     * The 4-digit CVV code found on the front of American Express credit cards
     */
    private String AmexSecurityCode;

    /**
     * The convenience fee percentage
     */
    private double ConveniencefeePercentage;

    /**
     * The service tax percentage
     */
    private double ServiceTaxPercentage;

    /**
     * IsPreAuth True or False Default is False
     */
    private Boolean IsPreAuth;

    /**
     * Sale With Cash IsSaleWithCash True or False Default is False
     */
    private Boolean IsSaleWithCash;

    /**
     * Sale With CashAmount CashAmount e.g. $50
     */
    private String SaleCashAmount;

    /**
     * EMI Sale
     */
    private Boolean IsEmiSale;

    /**
     * EMI Period
     */
    private String EmiPeriod;

    /**
     * EMI Bank Code
     */
    private String EmiBankCode;

    /**
     * Network source of the sale
     */
    private MSWisepadController.NETWORK_SOURCE NetworkSource;

    public CardSaleProcessData() {

        ReceiptNo = "";
        Amount = "";
        TipAmount = "";
        MobileNo = "";
        Email = "";
        Notes = "";
        // The Boolean wrappers are set to false here, so their getters return false rather than
        // null on a new object; a setter can still store null.
        IsTipEnabled = false;
        IsReceiptEnabled = false;
        AmexSecurityCode = "";
        // Both percentages start at 0.0 and are stored exactly as given, with no check on their
        // range.
        ConveniencefeePercentage = 0;
        ServiceTaxPercentage = 0;
        IsPreAuth = false;
        IsSaleWithCash = false;
        SaleCashAmount = "";
        IsEmiSale = false;
        EmiPeriod = "";
        EmiBankCode = "";
        // The only field left null, so getNetworkSource returns null until setNetworkSource runs.
        NetworkSource = null;

    }

    /**
     * @return the isReceiptEnabled
     */
    public Boolean getIsReceiptEnabled() {
        return IsReceiptEnabled;
    }

    /**
     * @param isReceiptEnabled
     *            the isReceiptEnabled to set
     */
    public void setIsReceiptEnabled(Boolean isReceiptEnabled) {
        IsReceiptEnabled = isReceiptEnabled;
    }

    public String getReceiptNo() {
        return ReceiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.ReceiptNo = receiptNo;
    }

    /**
     * Reads the Amount field written by setAmount; the class has no method named getAmount.
     */
    public String getaAmount() {
        return Amount;
    }

    public void setAmount(String Amount) {
        this.Amount = Amount;
    }

    public String getTipAmount() {
        return TipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.TipAmount = tipAmount;
    }

    public String getMobileNo() {
        return MobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.MobileNo = mobileNo;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        this.Notes = notes;
    }

    public Boolean getIsTipEnabled() {
        return IsTipEnabled;
    }

    public void setIsTipEnabled(Boolean isTipEnabled) {
        this.IsTipEnabled = isTipEnabled;
    }

    /**
     * The setter stores any string; the four-digit length described in the field's comment is not
     * checked here.
     */
    public String getAmexSecurityCode() {
        return AmexSecurityCode;
    }

    public void setAmexSecurityCode(String amexSecurityCode) {
        this.AmexSecurityCode = amexSecurityCode;
    }

    public double getConveniencefeePercentage() {
        return ConveniencefeePercentage;
    }

    public void setConveniencefeePercentage(double conveniencefeePercentage) {
        this.ConveniencefeePercentage = conveniencefeePercentage;
    }

    public double getServiceTaxPercentage() {
        return ServiceTaxPercentage;
    }

    public void setServiceTaxPercentage(double serviceTaxPercentage) {
        this.ServiceTaxPercentage = serviceTaxPercentage;
    }

    public MSWisepadController.NETWORK_SOURCE getNetworkSource() {
        return NetworkSource;
    }

    public void setNetworkSource(MSWisepadController.NETWORK_SOURCE networkSource) {
        this.NetworkSource = networkSource;
    }

    public String getEmiBankCode() {
        return EmiBankCode;
    }

    public void setEmiBankCode(String emiBankCode) {
        this.EmiBankCode = emiBankCode;
    }

    public String getEmiPeriod() {
        return EmiPeriod;
    }

    public void setEmiPeriod(String emiPeriod) {
        this.EmiPeriod = emiPeriod;
    }

    /**
     * Sale with cash and EMI sale are separate flags, and nothing here stops both, or pre-auth as
     * well, from being true at once.
     */
    public Boolean getIsEmiSale() {
        return IsEmiSale;
    }

    public void setIsEmiSale(Boolean isEmiSale) {
        this.IsEmiSale = isEmiSale;
    }

    public String getSaleCashAmount() {
        return SaleCashAmount;
    }

    /**
     * Kept as text like Amount and TipAmount, so a value such as "50" is never parsed or checked
     * against Amount here.
     */
    public void setSaleCashAmount(String saleCashAmount) {
        this.SaleCashAmount = saleCashAmount;
    }

    public Boolean getIsSaleWithCash() {
        return IsSaleWithCash;
    }

    public void setIsSaleWithCash(Boolean isSaleWithCash) {
        this.IsSaleWithCash = isSaleWithCash;
    }

    public Boolean getIsPreAuth() {
        return IsPreAuth;
    }

    public void setIsPreAuth(Boolean isPreAuth) {
        this.IsPreAuth = isPreAuth;
    }

}
