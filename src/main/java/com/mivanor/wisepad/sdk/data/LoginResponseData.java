/*
 * Holds one login reply: session identifiers, merchant and bank identity strings, feature on/off
 * flags and two fee rates, on top of the status and error fields inherited from MSDataStore.
 * MSwipeData.saveLoginDetails reads a subset of these getters and copies them into AppPrefrences.
 * Every field starts at false, 0.0f or "", so getters return non-null strings unless a setter has
 * stored null. The accessors only read and write their field, with no checks or conversion.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Extending MSDataStore lets one object carry both the login payload and the response status and
 * error details, and both parts are serialized together. No serialVersionUID is declared, so Java
 * derives one from the class shape: adding or removing fields here stops earlier serialized
 * instances from deserializing.
 */
public class LoginResponseData extends MSDataStore implements Serializable {

    /**
     * The accessors for virtualPaymentAdd come before its field declaration further down; Java
     * field order does not affect this. saveLoginDetails does not copy this value.
     */
    public String getVirtualPaymentAdd() {
        return virtualPaymentAdd;
    }

    public void setVirtualPaymentAdd(String virtualPaymentAdd) {
        this.virtualPaymentAdd = virtualPaymentAdd;
    }

    /**
     * These three flags have accessors but are not read by saveLoginDetails, so they stay only on
     * this object.
     */
    private boolean MChargeEnabled = false;
    private boolean MCardEnabled = false;
    private boolean SodexoEnabled = false;
    public boolean isMChargeEnabled() {
        return MChargeEnabled;
    }

    /**
     * The parameter differs from the field only in letter case, and Java is case-sensitive, so no
     * this is needed; renaming the parameter to MChargeEnabled would make the line assign the
     * parameter to itself.
     */
    public void setMChargeEnabled(boolean mChargeEnabled) {
        MChargeEnabled = mChargeEnabled;
    }
    public boolean isMCardEnabled() {
        return MCardEnabled;
    }

    /**
     * Here the parameter has the same name as the field, so this is required to reach the field.
     */
    public void setMCardEnabled(boolean MCardEnabled) {
        this.MCardEnabled = MCardEnabled;
    }

    /**
     * Copied to AppPrefrences through setPinBypassEnabled, not a setter named after this field.
     */
    private boolean pinBypass = false;

    private boolean g2User = false;
    private boolean MvisaEnabled = false;
    /**
     * Not read by saveLoginDetails.
     */
    private boolean firstTimePasswordChanged = false;
    /**
     * referenceId, sessionTokeniser and imeiNo are copied as they are by saveLoginDetails.
     * firstName and currency are lowercased there, so a null stored in either makes that call
     * throw NullPointerException.
     */
    private String referenceId = "";
    private String sessionTokeniser = "";
    private String imeiNo = "";
    private String firstName = "";
    private String currency = "";

    /**
     * The flags from here to groupLoginUser are each copied one-to-one into AppPrefrences;
     * tipsRequired goes to setTipEnabled and receiptRequired to setReceiptEnabled.
     */
    private boolean adminUser = false;
    private boolean tipsRequired = false;
    private boolean receiptRequired = false;
    private boolean cashSaleEnabled = false;
    private boolean preauthEnabled = false;
    private boolean saleWithCashEnabled = false;
    private boolean emiEnabled = false;
    private boolean voidEnabled = false;
    private boolean refundEnabled = false;
    private boolean CAATEnabled = false;
    private boolean groupLoginUser = false;

    /**
     * saveLoginDetails does not read this flag; it always stores true for pin-based login whatever
     * value is held here.
     */
    private boolean pinBasedLogin = false;
    /**
     * Both rates are plain floats with no range check. saveLoginDetails passes serviceTax to
     * setServicePercentageOnConvenience, not to a setter named after this field. The
     * convenienceFeesEnabled flag below is not copied.
     */
    private float conveniencePercentage = 0.0f;
    private float serviceTax = 0.0f;
    private boolean convenienceFeesEnabled = false;
    /**
     * merchantName, merchantAddress, merchantAccNo, merchantBankName, visaId, city, state, MID,
     * TID and MCC are copied by saveLoginDetails. masterId, amexId, npciId, postalCode, OTP, the
     * dealer and financing fields, WalletDetails, IFSCCode, BankAccountNumber, CountryCode and
     * virtualPaymentAdd are not.
     */
    private String merchantName = "";
    private String MID = "";
    private String TID = "";
    private String merchantAddress = "";
    private String merchantAccNo = "";
    private String merchantBankName = "";
    private String visaId = "";
    private String masterId = "";
    private String amexId = "";
    private String npciId = "";
    private String MCC = "";
    private String city = "";
    private String state = "";
    private String postalCode = "";
    private String OTP = "";
    private String mDealerCode = "";
    private String mDealerName = "";
    private String mTypeFinancing = "";
    private String mBusinessProductCode = "";
    private String WalletDetails = "";
    private String IFSCCode = "";
    private String BankAccountNumber = "";
    private String CountryCode = "";
    private String virtualPaymentAdd = "";



    public boolean isPinBypass() {
        return pinBypass;
    }

    public void setPinBypass(boolean pinBypass) {
        this.pinBypass = pinBypass;
    }



    public boolean isG2User() {
        return g2User;
    }

    public void setG2User(boolean g2User) {
        this.g2User = g2User;
    }

    public boolean isMvisaEnabled() {
        return MvisaEnabled;
    }

    /**
     * The parameter name differs from the field only in the case of its first letter, so the bare
     * assignment reaches the field.
     */
    public void setMvisaEnabled(boolean mvisaEnabled) {
        MvisaEnabled = mvisaEnabled;
    }

    public boolean isFirstTimePasswordChanged() {
        return firstTimePasswordChanged;
    }

    public void setFirstTimePasswordChanged(boolean firstTimePasswordChanged) {
        this.firstTimePasswordChanged = firstTimePasswordChanged;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getSessionTokeniser() {
        return sessionTokeniser;
    }

    public void setSessionTokeniser(String sessionTokeniser) {
        this.sessionTokeniser = sessionTokeniser;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    public boolean isCAATEnabled() {
        return CAATEnabled;
    }

    public void setCAATEnabled(boolean CAATEnabled) {
        this.CAATEnabled = CAATEnabled;
    }

    public boolean isTipsRequired() {
        return tipsRequired;
    }

    public void setTipsRequired(boolean tipsRequired) {
        this.tipsRequired = tipsRequired;
    }

    public boolean isReceiptRequired() {
        return receiptRequired;
    }

    public void setReceiptRequired(boolean receiptRequired) {
        this.receiptRequired = receiptRequired;
    }

    public boolean isCashSaleEnabled() {
        return cashSaleEnabled;
    }

    public void setCashSaleEnabled(boolean cashSaleEnabled) {
        this.cashSaleEnabled = cashSaleEnabled;
    }

    public boolean isPreauthEnabled() {
        return preauthEnabled;
    }

    public void setPreauthEnabled(boolean preauthEnabled) {
        this.preauthEnabled = preauthEnabled;
    }

    public boolean isSaleWithCashEnabled() {
        return saleWithCashEnabled;
    }

    public void setSaleWithCashEnabled(boolean saleWithCashEnabled) {
        this.saleWithCashEnabled = saleWithCashEnabled;
    }

    public boolean isEmiEnabled() {
        return emiEnabled;
    }

    public void setEmiEnabled(boolean emiEnabled) {
        this.emiEnabled = emiEnabled;
    }

    public boolean isVoidEnabled() {
        return voidEnabled;
    }

    public void setVoidEnabled(boolean voidEnabled) {
        this.voidEnabled = voidEnabled;
    }

    public boolean isRefundEnabled() {
        return refundEnabled;
    }

    public void setRefundEnabled(boolean refundEnabled) {
        this.refundEnabled = refundEnabled;
    }

    /**
     * Returns the raw float as stored. saveLoginDetails passes it unchanged to
     * setConveniencePercentage.
     */
    public float getConveniencePercentage() {
        return conveniencePercentage;
    }

    public void setConveniencePercentage(float conveniencePercentage) {
        this.conveniencePercentage = conveniencePercentage;
    }

    /**
     * saveLoginDetails passes this value to setServicePercentageOnConvenience.
     */
    public float getServiceTax() {
        return serviceTax;
    }

    public void setServiceTax(float serviceTax) {
        this.serviceTax = serviceTax;
    }

    public boolean isConvenienceFeesEnabled() {
        return convenienceFeesEnabled;
    }

    public void setConvenienceFeesEnabled(boolean convenienceFeesEnabled) {
        this.convenienceFeesEnabled = convenienceFeesEnabled;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMID() {
        return MID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public String getTID() {
        return TID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantAccNo() {
        return merchantAccNo;
    }

    public void setMerchantAccNo(String merchantAccNo) {
        this.merchantAccNo = merchantAccNo;
    }

    public String getVisaId() {
        return visaId;
    }

    public void setVisaId(String visaId) {
        this.visaId = visaId;
    }

    public String getMCC() {
        return MCC;
    }

    public void setMCC(String MCC) {
        this.MCC = MCC;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOTP() {
        return OTP;
    }

    public void setOTP(String OTP) {
        this.OTP = OTP;
    }

    /**
     * The accessors for the m-prefixed fields keep the lowercase m after get and set, so tools
     * that derive property names from accessors see mDealerCode, mDealerName, mTypeFinancing and
     * mBusinessProductCode.
     */
    public String getmDealerCode() {
        return mDealerCode;
    }

    public void setmDealerCode(String mDealerCode) {
        this.mDealerCode = mDealerCode;
    }

    public String getmDealerName() {
        return mDealerName;
    }

    public void setmDealerName(String mDealerName) {
        this.mDealerName = mDealerName;
    }

    public String getmTypeFinancing() {
        return mTypeFinancing;
    }

    public void setmTypeFinancing(String mTypeFinancing) {
        this.mTypeFinancing = mTypeFinancing;
    }

    public String getMerchantBankName() {
        return merchantBankName;
    }

    public void setMerchantBankName(String merchantBankName) {
        this.merchantBankName = merchantBankName;
    }

    public boolean isGroupLoginUser() {
        return groupLoginUser;
    }

    public void setGroupLoginUser(boolean groupLoginUser) {
        this.groupLoginUser = groupLoginUser;
    }

    public boolean isPinBasedLogin() {
        return pinBasedLogin;
    }

    public void setPinBasedLogin(boolean pinBasedLogin) {
        this.pinBasedLogin = pinBasedLogin;
    }

    public String getmBusinessProductCode() {
        return mBusinessProductCode;
    }

    public void setmBusinessProductCode(String mBusinessProductCode) {
        this.mBusinessProductCode = mBusinessProductCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getWalletDetails() {
        return WalletDetails;
    }

    /**
     * The field starts with a capital letter and the parameter does not, so no this is needed. The
     * same holds for the bank account, country code and Sodexo setters below.
     */
    public void setWalletDetails(String walletDetails) {
        WalletDetails = walletDetails;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getAmexId() {
        return amexId;
    }

    public void setAmexId(String amexId) {
        this.amexId = amexId;
    }

    public String getNpciId() {
        return npciId;
    }

    public void setNpciId(String npciId) {
        this.npciId = npciId;
    }

    public String getIFSCCode() {
        return IFSCCode;
    }

    public void setIFSCCode(String IFSCCode) {
        this.IFSCCode = IFSCCode;
    }

    public String getBankAccountNumber() {
        return BankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        BankAccountNumber = bankAccountNumber;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public boolean isSodexoEnabled() {
        return SodexoEnabled;
    }

    public void setSodexoEnabled(boolean sodexoEnabled) {
        SodexoEnabled = sodexoEnabled;
    }
}
