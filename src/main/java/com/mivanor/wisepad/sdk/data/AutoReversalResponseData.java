package com.mivanor.wisepad.sdk.data;

public class AutoReversalResponseData extends MSDataStore {
}
