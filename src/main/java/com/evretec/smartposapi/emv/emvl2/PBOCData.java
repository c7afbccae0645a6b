/*
 * Holds a transaction's start-up values as a mutable bean: amounts, the entry type, the flow,
 * process and transaction type bytes, a serial number, date and time strings, option flags and
 * terminal byte arrays. Each getter and setter passes its value through unchanged. The byte arrays
 * are stored as given, so a caller that edits an array after setting it also changes this object.
 * Booleans start false, numbers at 0, and the strings and arrays at null.
 */
package com.evretec.smartposapi.emv.emvl2;

/**
 * What EMVL2.beginExecuteProcess starts a transaction with. inputType 2 (a card inserted) runs
 * it on the contact channel, any other value on the contactless one; amounts are in cents, date YYMMDD and
 * time HHMMSS in hex digits.
 */
public class PBOCData {
    /**
     * A long in cents, so for example 1250 stands for 12.50; nothing here rejects a negative
     * value.
     */
    private long amount;
    /**
     * In cents like amount and independent of it; nothing here adds the two or compares them.
     */
    private long otherAmount;
    /**
     * Only the value 2 is the contact case, so 0, the default when unset, selects contactless.
     */
    private int inputType;
    private byte transFlow;
    private byte processType;
    private byte transType;
    /**
     * An int with no range check; a negative or wrapped value is stored as given.
     */
    private int serialNumber;
    /**
     * Kept as a String; nothing here checks its length or digits, so a malformed date or time
     * reaches the transaction exactly as it was set.
     */
    private String tradeDate;
    private String tradeTime;
    /**
     * These six switches are independent and all false by default; nothing here ties one to
     * another, so for instance mandatoryOnline and pbocForceOnline can both be set.
     */
    private boolean supportEC;
    private boolean mandatoryOnline;
    private boolean pbocForceOnline;
    private boolean supportGM;
    private boolean callbackEC;
    private boolean callbackConfirmTransType;
    private byte[] ifdSerialNum;
    private byte[] mTransCurrCode;
    private byte[] mTermCountryCode;
    private byte[] mCap;
    private byte[] mAddCap;
    private byte[] mType;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(long otherAmount) {
        this.otherAmount = otherAmount;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public byte getTransFlow() {
        return transFlow;
    }

    public void setTransFlow(byte transFlow) {
        this.transFlow = transFlow;
    }

    public byte getProcessType() {
        return processType;
    }

    public void setProcessType(byte processType) {
        this.processType = processType;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public void setSupportEC(boolean supportEC) {
        this.supportEC = supportEC;
    }

    public boolean isMandatoryOnline() {
        return mandatoryOnline;
    }

    public void setMandatoryOnline(boolean mandatoryOnline) {
        this.mandatoryOnline = mandatoryOnline;
    }

    public boolean isPbocForceOnline() {
        return pbocForceOnline;
    }

    public void setPbocForceOnline(boolean pbocForceOnline) {
        this.pbocForceOnline = pbocForceOnline;
    }

    public boolean isSupportGM() {
        return supportGM;
    }

    public void setSupportGM(boolean supportGM) {
        this.supportGM = supportGM;
    }

    public boolean isCallbackEC() {
        return callbackEC;
    }

    public void setCallbackEC(boolean callbackEC) {
        this.callbackEC = callbackEC;
    }

    public boolean isCallbackConfirmTransType() {
        return callbackConfirmTransType;
    }

    public void setCallbackConfirmTransType(boolean callbackConfirmTransType) {
        this.callbackConfirmTransType = callbackConfirmTransType;
    }

    public byte[] getIfdSerialNum() {
        return ifdSerialNum;
    }

    public void setIfdSerialNum(byte[] ifdSerialNum) {
        this.ifdSerialNum = ifdSerialNum;
    }

    public byte[] getmTransCurrCode() {
        return mTransCurrCode;
    }

    public void setmTransCurrCode(byte[] mTransCurrCode) {
        this.mTransCurrCode = mTransCurrCode;
    }

    public byte[] getmTermCountryCode() {
        return mTermCountryCode;
    }

    public void setmTermCountryCode(byte[] mTermCountryCode) {
        this.mTermCountryCode = mTermCountryCode;
    }

    public byte[] getmCap() {
        return mCap;
    }

    public void setmCap(byte[] mCap) {
        this.mCap = mCap;
    }

    public byte[] getmAddCap() {
        return mAddCap;
    }

    public void setmAddCap(byte[] mAddCap) {
        this.mAddCap = mAddCap;
    }

    public byte[] getmType() {
        return mType;
    }

    public void setmType(byte[] mType) {
        this.mType = mType;
    }
}
