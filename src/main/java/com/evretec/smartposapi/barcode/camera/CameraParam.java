/*
 * A plain holder of scan settings: each field has a getter and a setter that store and return the
 * value unchanged, with no checks, so any range rules are left to whoever reads them. Fields
 * without an initializer start at Java's zero values: no framing rectangle (null), start time 0,
 * decode type 0, and decode-time display and picture saving off.
 */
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
    /**
     * Null until set; the setter keeps the caller's Rect object itself, so changing that Rect
     * afterwards changes what getFramingRectInPreview returns.
     */
    private Rect framingRectInPreview;
    private long startTime;
    private int decodeType;
    private boolean showDecodeTime;
    private boolean savePicture;

    public int getCameraDirection() {
        return cameraDirection;
    }

    public void setCameraDirection(int cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public boolean isUseOneShotPreview() {
        return useOneShotPreview;
    }

    public void setUseOneShotPreview(boolean useOneShotPreview) {
        this.useOneShotPreview = useOneShotPreview;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public int getLightThreshold() {
        return lightThreshold;
    }

    /**
     * Any int is accepted, including zero or a negative value; since the default is 35, a lower
     * value lets fewer previews count as dark.
     */
    public void setLightThreshold(int lightThreshold) {
        this.lightThreshold = lightThreshold;
    }

    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }

    public void setFramingRectInPreview(Rect framingRectInPreview) {
        this.framingRectInPreview = framingRectInPreview;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(int decodeType) {
        this.decodeType = decodeType;
    }

    public boolean isShowDecodeTime() {
        return showDecodeTime;
    }

    public void setShowDecodeTime(boolean showDecodeTime) {
        this.showDecodeTime = showDecodeTime;
    }

    public boolean isSavePicture() {
        return savePicture;
    }

    public void setSavePicture(boolean savePicture) {
        this.savePicture = savePicture;
    }
}
