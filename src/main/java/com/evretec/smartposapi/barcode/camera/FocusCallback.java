package com.evretec.smartposapi.barcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * When the camera has focused, tells the handler after a pause, so it can focus again.
 */
final class FocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;
    private Handler handler;
    private int message;

    void setCallback(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTOFOCUS_INTERVAL_MS);
            handler = null;
        }
    }
}
