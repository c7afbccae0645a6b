package com.mivanor.wisepad.sdk.data;

public class OTPResponseData extends MSDataStore {
}
