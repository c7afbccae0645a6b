/*
 * Serializable MSDataStore subclass holding one card history result string. The constructor, not a
 * field initializer, sets it to empty, so a new object returns "" from the getter.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CardHistoryDetailsResponseData extends MSDataStore implements Serializable {

    private String CardHistoryResultData;

    public CardHistoryDetailsResponseData() {
        CardHistoryResultData = "";
    }

    public String getCardHistoryResultData() {
        return CardHistoryResultData;
    }

    public void setCardHistoryResultData(String cardHistoryResultData) {
        this.CardHistoryResultData = cardHistoryResultData;
    }

}
