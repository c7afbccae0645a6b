package com.evretec.smartposapi.systemupdate;

/**
 * What downloadAndUpdate reports while it downloads and installs the update tasks.
 */
public interface OnSysUpdateCallback {
    void onProgressMessage(String message);

    void onError(String code, String message);

    void onEndUpdate(boolean success);
}
