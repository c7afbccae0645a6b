package com.evretec.smartposapi.barcode.camera;

import android.graphics.Rect;

/**
 * The caller's camera scan settings, handed to CameraManager.init; null there means these defaults.
 */
public class CameraParam {

    /** 0 back-facing camera, any other value front-facing. */
    private int cameraDirection = 0;
    private boolean useOneShotPreview = false;
    private boolean autoFocus = true;
    /** A preview whose average luminance lies under this is reported dark. */
    private int lightThreshold = 35;
    private Rect framingRectInPreview;
    private long startTime;
    private int decodeType;
    private boolean showDecodeTime;
    private boolean savePicture;

    public int getCameraDirection() {
        return cameraDirection;
    }

    public boolean isUseOneShotPreview() {
        return useOneShotPreview;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public int getLightThreshold() {
        return lightThreshold;
    }

    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDecodeType() {
        return decodeType;
    }

    public boolean isShowDecodeTime() {
        return showDecodeTime;
    }

    public boolean isSavePicture() {
        return savePicture;
    }
}
