/*
 * Holds the screen size read at construction and the preview size chosen for the camera.
 * initFromCamera must run before setDesiredParameters, which reads cameraResolution to set the
 * preview size and turns on auto focus where the camera supports it. setTorch only edits the
 * parameters it is given; the caller must still apply them to the camera.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks the camera's preview size for the screen and sets the camera's focus and torch.
 */
final class CameraConfigManager {

    private final Point screenResolution;
    private Point cameraResolution;

    CameraConfigManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The supported preview size nearest the screen; the camera's long side lies along the screen's.
     */
    void initFromCamera(Camera camera) {
        // Compares in landscape terms: the long screen side against the preview width, the short
        // side against the preview height.
        int longSide = Math.max(screenResolution.x, screenResolution.y);
        int shortSide = Math.min(screenResolution.x, screenResolution.y);
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        // Starts from the camera's current preview size, which is kept when the supported list is
        // null or empty.
        Camera.Size best = camera.getParameters().getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // A sum of absolute differences. For a 1920x1080 screen, 1920x1088 scores 8 and
                // 1280x720 scores 1000, so the first wins. Only a strictly smaller score replaces
                // the best, so ties keep the earlier size.
                int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        cameraResolution = new Point(best.width, best.height);
    }

    void setDesiredParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus is set only when the camera lists it; otherwise the focus mode stays as it
        // was.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    void setTorch(Camera.Parameters parameters, boolean on) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // A mode the camera does not list leaves the flash setting unchanged.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
        }
    }
}
