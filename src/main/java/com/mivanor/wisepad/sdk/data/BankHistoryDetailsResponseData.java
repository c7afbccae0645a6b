/*
 * Serializable MSDataStore subclass holding one bank history result string, which starts empty so
 * the getter returns "" rather than null until set.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BankHistoryDetailsResponseData extends MSDataStore implements Serializable {

    private String BankHistoryResultData = "";

    public String getBankHistoryResultData() {
        return BankHistoryResultData;
    }

    public void setBankHistoryResultData(String bankHistoryResultData) {
        this.BankHistoryResultData = bankHistoryResultData;
    }

}
