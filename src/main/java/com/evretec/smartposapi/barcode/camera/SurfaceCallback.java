/*
 * Ties the camera to the SurfaceView's lifetime: surfaceCreated opens the camera and starts
 * preview, and surfaceDestroyed stops it. Both do nothing until CameraManager.init has created the
 * instance.
 */
package com.evretec.smartposapi.barcode.camera;

import android.view.SurfaceHolder;

import java.io.IOException;

public class SurfaceCallback implements SurfaceHolder.Callback {


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (CameraManager.getInstance() != null)

            try {

                // openCamera must come first, because startPreview needs the camera and the
                // CaptureHandler it creates. A failed open is printed and preview is not started.
                CameraManager.getInstance().openCamera();
                CameraManager.getInstance().startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (CameraManager.getInstance() != null)
            CameraManager.getInstance().stopPreview();
    }


}
