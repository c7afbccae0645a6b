/*
 * Serializable MSDataStore subclass carrying a bank sale count and sale amount as strings, both
 * empty until set. Neither value is parsed or checked here, so callers get back exactly the text
 * passed to the setters.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BankSummaryDetailsResponseData extends MSDataStore implements Serializable {

    /**
     * This Field indicates total sale count
     */
    private String BankSaleCount = "";

    /**
     * This field indicates total sale amount
     */
    private String BankSaleAmount = "";

    public String getBankSaleCount() {
        return BankSaleCount;
    }

    public void setBankSaleCount(String bankSaleCount) {
        this.BankSaleCount = bankSaleCount;
    }

    public String getBankSaleAmount() {
        return BankSaleAmount;
    }

    public void setBankSaleAmount(String bankSaleAmount) {
        this.BankSaleAmount = bankSaleAmount;
    }

}
