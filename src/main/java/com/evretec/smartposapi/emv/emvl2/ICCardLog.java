/*
 * Carries one log record as separate fields, with the amounts, date, time, codes and count all
 * kept as Strings and only the transaction type as an int. Each getter and setter passes its value
 * straight through. Because the class is Serializable, a whole record can be written to a stream
 * or put into an Android Bundle or Intent.
 */
package com.evretec.smartposapi.emv.emvl2;

import java.io.Serializable;

/**
 * One record of a card's transaction log, as EMVL2 reads it.
 */
public class ICCardLog implements Serializable {
    /**
     * Kept as the text it was set with; nothing here parses or checks it.
     */
    private String transAmount;
    private String otherAmount;
    private String transDate;
    private String transTime;
    private String termCountryCode;
    private String transCurrencyCode;
    private String transCount;
    /**
     * Unlike the other fields this is an int, so it starts at 0 rather than null when never set.
     */
    private int transTypeInt;
    private String merchantName;

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTermCountryCode() {
        return termCountryCode;
    }

    public void setTermCountryCode(String termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public String getTransCurrencyCode() {
        return transCurrencyCode;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public String getTransCount() {
        return transCount;
    }

    public void setTransCount(String transCount) {
        this.transCount = transCount;
    }

    public int getTransTypeInt() {
        return transTypeInt;
    }

    public void setTransTypeInt(int transTypeInt) {
        this.transTypeInt = transTypeInt;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
