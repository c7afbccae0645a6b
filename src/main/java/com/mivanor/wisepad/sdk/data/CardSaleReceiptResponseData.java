package com.mivanor.wisepad.sdk.data;

public class CardSaleReceiptResponseData extends MSDataStore {
}
