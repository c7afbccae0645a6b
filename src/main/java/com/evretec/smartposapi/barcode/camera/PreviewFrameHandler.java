/*
 * Camera preview callback that passes each frame on. Every frame goes to the current
 * CaptureHandler as code 7 for the dark check. It is also sent once to the handler registered by
 * setCallback, which is then cleared. As a result, each CameraManager.requestPreviewFrame call
 * produces at most one decode.
 */
package com.evretec.smartposapi.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.evretec.utils.Log;

final class PreviewFrameHandler implements Camera.PreviewCallback {

    private static final String TAG;
    private final CameraConfigManager cameraConfig;
    private final boolean oneShotPreview;
    private Handler callbackHandler;
    private int messageWhat;

    PreviewFrameHandler(CameraConfigManager configManager, boolean oneShotPreview) {
        this.cameraConfig = configManager;
        this.oneShotPreview = oneShotPreview;
    }

    /**
     * Called by requestPreviewFrame before each frame, and with null by stopPreview so that late
     * frames are dropped.
     */
    void setCallback(Handler handler, int message) {
        this.callbackHandler = handler;
        this.messageWhat = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = this.cameraConfig.getCameraResolution();
        CaptureHandler captureHandler = CameraManager.getInstance().getCaptureHandler();
        captureHandler.obtainMessage(7, cameraResolution.x, cameraResolution.y, data).sendToTarget();
        // A continuous callback is removed after one frame, so every frame must be requested
        // again; a one-shot callback is removed by the camera itself.
        if (!oneShotPreview)
            camera.setPreviewCallback(null);
        Handler btrhandler = this.callbackHandler;
        if (btrhandler != null) {
            btrhandler.obtainMessage(this.messageWhat, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            // Cleared so that a second frame arriving before the next request is logged and not
            // decoded.
            this.callbackHandler = null;
        } else {
            Log.d(TAG, "Got preview callback, but no handler for it");
        }
    }

    static {
        TAG = "h";
    }
}
