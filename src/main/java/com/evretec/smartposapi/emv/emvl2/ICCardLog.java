package com.evretec.smartposapi.emv.emvl2;

import java.io.Serializable;

/**
 * One record of a card's transaction log, as EMVL2 reads it.
 */
public class ICCardLog implements Serializable {
    private String transAmount;
    private String otherAmount;
    private String transDate;
    private String transTime;
    private String termCountryCode;
    private String transCurrencyCode;
    private String transCount;
    private int transTypeInt;
    private String merchantName;

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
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

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setTermCountryCode(String termCountryCode) {
        this.termCountryCode = termCountryCode;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransCount(String transCount) {
        this.transCount = transCount;
    }

    public void setTransTypeInt(int transTypeInt) {
        this.transTypeInt = transTypeInt;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
