package com.evretec.smartposapi.driveupdate;

/**
 * What DriveUpdateManager.updateDriver reports: progress messages, then the result.
 */
public interface OnUpdateCallback {
    void onProgress(String message);

    void onResult(boolean success, String message);
}
