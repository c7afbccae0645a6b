package com.mivanor.wisepad.sdk.data;

public class CashSaleReceiptResponseData extends MSDataStore {
}
