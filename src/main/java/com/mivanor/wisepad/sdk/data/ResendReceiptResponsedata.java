package com.mivanor.wisepad.sdk.data;

public class ResendReceiptResponsedata extends MSDataStore {
}
