package com.evretec.smartposapi.terminal;

/**
 * Reports a co-processor firmware update or file download.
 */
public interface OnUpdateCallback {
    void onProgress(int percent);

    void onEndUpdate(boolean result);

    void onError(String code, String errorMsg);
}
