/*
 * Serializable snapshot of one card read, extending MSDataStore. It holds card number parts,
 * holder name, expiry, EMV result strings such as TVR and TSI, a device id, PIN, signature and
 * fallback flags, and TLV, EPB and padding strings. Its fields mirror the static card fields in
 * ApplicationData, but each CardData object keeps its own references, so
 * ApplicationData.cleanCardData does not clear it. Strings start empty and the signature flag
 * starts true, matching ApplicationData's defaults, while the scheme result starts null rather
 * than ICC_CARD.
 */
package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import java.io.Serializable;

public class CardData extends MSDataStore implements Serializable {
    /**
     * Unlike ApplicationData.CardSchemeResults this has no initializer, so getCardSchemeResults
     * returns null until setCardSchemeResults is called.
     */
    private MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS mCardSchemeResults;

    private String CreditCardNo = "", CardHolderName = "", ExpiryDate = "", First4Digits = "",
            Last4Digits = "", ServiceCode = "", TVR = "", TSI = "", ApplicationName = "",
            AppIdentifier = "", Certif = "", DeviceId = "";

    /**
     * isSignatureRequired defaults to true, so a new object reports a signature as required until
     * setSignatureRequired(false) is called.
     */
    private boolean isPin = false, isSignatureRequired = true;
    // MSWisepad Related parameters
    private String TlvData = "";
    private String EPBKsn = "";
    private String EPB = "";
    private String PaddingInfo = "";
    /**
     * Defaults to false; it is a primitive, so unlike the Boolean flags in ApplicationData it can
     * never hold null.
     */
    private boolean AllowFallBack = false;

    /**
     * ApplicationData has no field named DeviceId, so this value must be set on each CardData
     * directly.
     */
    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResults() {
        return mCardSchemeResults;
    }

    public void setCardSchemeResults(
            MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS mCardSchemeResults) {
        this.mCardSchemeResults = mCardSchemeResults;
    }

    public String getCreditCardNo() {
        return CreditCardNo;
    }

    public void setCreditCardNo(String creditCardNo) {
        this.CreditCardNo = creditCardNo;
    }

    public String getCardHolderName() {
        return CardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.CardHolderName = cardHolderName;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.ExpiryDate = expiryDate;
    }

    public String getFirst4Digits() {
        return First4Digits;
    }

    public void setFirst4Digits(String first4Digits) {
        this.First4Digits = first4Digits;
    }

    public String getLast4Digits() {
        return Last4Digits;
    }

    public void setLast4Digits(String last4Digits) {
        this.Last4Digits = last4Digits;
    }

    public String getServiceCode() {
        return ServiceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.ServiceCode = serviceCode;
    }

    public String getAppIdentifier() {
        return AppIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.AppIdentifier = appIdentifier;
    }

    public String getTVR() {
        return TVR;
    }

    public void setTVR(String tVR) {
        this.TVR = tVR;
    }

    public String getTSI() {
        return TSI;
    }

    public void setTSI(String tSI) {
        this.TSI = tSI;
    }

    public String getApplicationName() {
        return ApplicationName;
    }

    public void setApplicationName(String applicationName) {
        this.ApplicationName = applicationName;
    }

    public String getCertif() {
        return Certif;
    }

    public void setCertif(String certif) {
        this.Certif = certif;
    }

    public boolean isPin() {
        return isPin;
    }

    public void setPin(boolean isPin) {
        this.isPin = isPin;
    }

    public boolean isSignatureRequired() {
        return isSignatureRequired;
    }

    public void setSignatureRequired(boolean isSignatureRequired) {
        this.isSignatureRequired = isSignatureRequired;
    }

    /**
     * A single TlvData string, whereas ApplicationData keeps mTlvDataCoAndC3 and mF055tag
     * separately; the setter stores whatever string the caller passes.
     */
    public String getTlvData() {
        return TlvData;
    }

    public void setTlvData(String tlvData) {
        this.TlvData = tlvData;
    }

    /**
     * EPBKsn is kept here, but this class has no separate Ksn or EncTrackData field like those in
     * ApplicationData.
     */
    public String getEPBKsn() {
        return EPBKsn;
    }

    public void setEPBKsn(String ePBKsn) {
        this.EPBKsn = ePBKsn;
    }

    public String getEPB() {
        return EPB;
    }

    public void setEPB(String ePB) {
        this.EPB = ePB;
    }

    public String getPaddingInfo() {
        return PaddingInfo;
    }

    public void setPaddingInfo(String paddingInfo) {
        this.PaddingInfo = paddingInfo;
    }

    /**
     * @return the allowFallBack
     */
    public boolean isAllowFallBack() {
        return AllowFallBack;
    }

    /**
     * @param allowFallBack
     *            the allowFallBack to set
     */
    public void setAllowFallBack(boolean allowFallBack) {
        AllowFallBack = allowFallBack;
    }
}
