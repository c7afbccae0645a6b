/*
 * Opens and drives the Android camera used for barcode scanning, through a single shared instance
 * built by init. The preview target is either the SurfaceView's holder or a SurfaceTexture. When
 * the surface is created, openCamera and then startPreview run, and startPreview has the
 * CaptureHandler request a preview frame. PreviewFrameHandler sends each frame to the decode
 * thread and also to CaptureHandler, which calls checkDarkPreview and asks for further frames. The
 * static cameraParam and CaptureHandler.state are read by all these classes, so init must run
 * before any handler does.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evretec.utils.Log;
import com.evretec.utils.Utils;

import java.io.IOException;

public final class CameraManager {

    /**
     * Set by init and cleared by release; the handlers reach the camera through getInstance, so
     * they need a live instance.
     */
    private static CameraManager instance;


    private static final String TAG      = "c";
    /**
     * Static so that CaptureHandler, DecodeHandler and PreviewFrameHandler can read the scan
     * options without holding a reference to the manager.
     */
    public static CameraParam   cameraParam;
    private Rect    framingRectInPreview;


    private static final int       MIN_FRAME_SIDE         = 240;
    private final static int       MAX_FRAME_SIDE        = 1080;
    private final static int       MIN_FRAME_SIZE         = 240;
    private final static int       MAX_FRAME_SIZE        = 1080;

    private Context                context;
    private Camera                 camera;
    private final FocusCallback    autoFocusCallback;
    private SurfaceView            surfaceView;
    private CameraConfigManager    cameraConfigManager;
    private PreviewFrameHandler    previewFrameHandler;
    private Rect                   framingRect;
    private CaptureHandler         captureHandler;
    private SurfaceHolder          surfaceHolder;
    private SurfaceTexture         surfaceTexture;
    private SurfaceCallback        surfaceCallback;
    private SmartDecodeListener decodeListener;


    /**
     * A null cameraparam is replaced by a default CameraParam, so cameraParam is never null once
     * the constructor finishes. The one-shot flag is copied into PreviewFrameHandler here, so
     * changing it later does not change how frames are delivered.
     */
    private CameraManager(Context context, CameraParam cameraparam, SurfaceView m_svCapture, SmartDecodeListener decodeListener) {
        this.context = context;
        this.surfaceView = m_svCapture;
        this.cameraConfigManager = new CameraConfigManager(context);
        this.decodeListener = decodeListener;
        cameraParam = cameraparam;
        if (cameraParam == null)
            cameraParam = new CameraParam();
        previewFrameHandler = new PreviewFrameHandler(cameraConfigManager, cameraParam.isUseOneShotPreview());
        // With a SurfaceView, the camera is opened by SurfaceCallback when the surface exists;
        // without one, a SurfaceTexture is created as the preview target instead.
        if (surfaceView != null) {
            surfaceCallback = new SurfaceCallback();
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } else {
            surfaceTexture = new SurfaceTexture(10);
        }
        autoFocusCallback = new FocusCallback();
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect until release sets instance back to null; arguments to
     * later calls are ignored.
     */
    public static void init(Context context, CameraParam cameraParam, SurfaceView m_svCapture, SmartDecodeListener decodeListener) {
        if (instance == null) {
            instance = new CameraManager(context, cameraParam, m_svCapture, decodeListener);
        }
    }

    public Rect getFramingRect() {
        Point screenResolution = cameraConfigManager.getScreenResolution();
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }

            // The frame is a centred square, three quarters of the screen width and clamped to
            // 240..1080. For a 1080x1920 screen, the side is 810 and the rect is (135, 555, 945,
            // 1365).
            int width = 3 * (screenResolution.x) / 4;
            int height = screenResolution.x;
            if (width < MIN_FRAME_SIZE) {
                width = MIN_FRAME_SIZE;
            } else if (width > MAX_FRAME_SIZE) {
                width = MAX_FRAME_SIZE;
            }
            if (width < MIN_FRAME_SIDE) {
                height = MIN_FRAME_SIDE;
            } else if (width > MAX_FRAME_SIDE) {
                height = MAX_FRAME_SIDE;
            } else {
                height = width;
            }
            int leftOffset = (screenResolution.x - width) / 2;
            int topOffset = (screenResolution.y - height) / 2;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return framingRect;
    }

    public CaptureHandler getCaptureHandler() {

        return captureHandler;
    }

    /**
     * Opening sets the preview target and creates a new CaptureHandler, starting a new decode
     * thread after quitting the previous one. If a camera is already open, only the preview target
     * is set again.
     */
    public void openCamera() throws IOException {
        // The first camera facing the requested way is used: direction 0 means back-facing and any
        // other value means front-facing. If none matches, an IOException is thrown with no
        // message.
        if (camera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            if (cameraParam.getCameraDirection() == 0) {
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        camera = Camera.open(i);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < numCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        break;
                    }
                }
            }
            if (camera == null) {

                throw new IOException();
            }
            // The camera is configured before its preview target is set. The old CaptureHandler is
            // quit first, which joins its decode thread, so only one decode thread is running.
            cameraConfigManager.initFromCamera(camera);
            cameraConfigManager.setDesiredParameters(camera);
            if (surfaceHolder != null)
                camera.setPreviewDisplay(surfaceHolder);
            else
                camera.setPreviewTexture(surfaceTexture);
            if (captureHandler != null)
                captureHandler.quit();
            captureHandler = new CaptureHandler(context, decodeListener);
        } else {
            if (surfaceHolder != null)
                camera.setPreviewDisplay(surfaceHolder);
            else
                camera.setPreviewTexture(surfaceTexture);
        }

    }

    /**
     * Starts a focus run and points the focus callback at the current CaptureHandler with the
     * given message code; nothing happens while the camera is closed.
     */
    public void autoFocus(int message) {
        if (camera != null) {
            camera.autoFocus(autoFocusCallback);
            autoFocusCallback.setCallback(captureHandler, message);
        }
    }

    /**
     * Each call delivers at most one frame to handler, because PreviewFrameHandler drops the
     * handler after using it. One-shot mode uses the camera's one-shot callback, and the other
     * mode uses the continuous callback.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null) {
            previewFrameHandler.setCallback(handler, message);
            if (cameraParam.isUseOneShotPreview()) {
                camera.setOneShotPreviewCallback(previewFrameHandler);
            } else {
                camera.setPreviewCallback(previewFrameHandler);
            }

        }
    }

    /**
     * Requires an open camera. The parameters are read, changed and written back in one
     * synchronized step.
     */
    public synchronized void setTorch(boolean on) {
        Camera.Parameters parameters = camera.getParameters();

        cameraConfigManager.setTorch(parameters, on);

        camera.setParameters(parameters);
    }

    /**
     * Runs only while CaptureHandler.state is PREVIEW and the screen is portrait. The first
     * width*height bytes are treated as luminance and averaged. For example, an average of 30 with
     * a threshold of 50 reports dark; an average of 0 reports not dark. Any exception is printed
     * and the listener is not called.
     */
    public void checkDarkPreview(byte[] srcData, int width, int height) {
        try {

            if (CaptureHandler.state == CaptureHandler.State.PREVIEW
                    && Utils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // rotate the frame to portrait while summing its luminance
                byte[] rotatedData = new byte[srcData.length];
                int graysum = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int grey = srcData[x + y * width] & 0xff;
                        rotatedData[x * height + height - y - 1] = srcData[x + y * width];
                        graysum += grey;
                    }
                }
                // Integer division, so the average is truncated; a zero width or height throws and
                // is caught below.
                int ave = graysum / width / height;
                Log.i(TAG, "graylevel = " + ave);
                if (ave < cameraParam.getLightThreshold() && ave > 0) {
                    Log.i(TAG, "darkPreviewImg");
                    decodeListener.isDarkPreview(true);
                } else {
                    decodeListener.isDarkPreview(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the full screen and caches it in the same framingRect field that getFramingRect uses,
     * so whichever of the two runs first fixes the rect both return.
     */
    public Rect getPreviewRect() {
        Point screenResolution = cameraConfigManager.getScreenResolution();
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            int width = screenResolution.x;
            int height = screenResolution.y;
            int leftOffset = (screenResolution.x - width) / 2;
            int topOffset = (screenResolution.y - height) / 2;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return framingRect;
    }

    /**
     * Besides freeing the camera, it stops the decode thread and clears the singleton, so init
     * must be called again before further use.
     */
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (captureHandler != null)
            captureHandler.quit();
        instance = null;
    }

    /**
     * Converts the configured screen rect into camera-frame coordinates once and caches it. For a
     * 1080x1920 screen and a 1280x720 camera, left 270 becomes 270*720/1080 = 180, and top 480
     * becomes 480*1280/1920 = 320.
     */
    public Rect getFramingRectInPreview() {
        if (this.framingRectInPreview == null) {
            Point screenResolution = cameraConfigManager.getScreenResolution();
            Rect rect = cameraParam.getFramingRectInPreview();
            Point cameraResolution = this.cameraConfigManager.getCameraResolution();
            // scale from screen to camera coordinates; the camera axes are swapped
            rect.left = rect.left * cameraResolution.y / screenResolution.x;
            rect.right = rect.right * cameraResolution.y / screenResolution.x;
            rect.top = rect.top * cameraResolution.x / screenResolution.y;
            rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * Calling restartPreviewAndDecode sets state to PREVIEW and requests the first frame and a
     * focus run. It needs the CaptureHandler that openCamera creates.
     */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
            captureHandler.restartPreviewAndDecode();
        }
    }


    /**
     * Frame and focus callbacks are cleared before the camera is released, so late callbacks do
     * not reach the old handlers. The camera is set to null, so the next openCamera opens it again
     * and builds a new CaptureHandler.
     */
    public void stopPreview() {
        if (camera != null) {
            if(!cameraParam.isUseOneShotPreview()){
                camera.setPreviewCallback(null);
            }
            cameraConfigManager.setTorch(camera.getParameters(), false);
            previewFrameHandler.setCallback(null, 0);
            autoFocusCallback.setCallback(null, 0);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    /**
     * Steps the zoom down by one, stopping at 0.
     */
    public void zoomOut() {
        if (camera != null) {
            if (camera.getParameters().isZoomSupported()) {

                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getZoom() <= 0)
                    return;
                parameters.setZoom(parameters.getZoom() - 1);
                camera.setParameters(parameters);

            }
        }
    }

    /**
     * Steps the zoom up by one, stopping at the camera's maximum zoom.
     */
    public void zoomIn() {
        if (camera != null) {
            if (camera.getParameters().isZoomSupported()) {

                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getZoom() >= parameters.getMaxZoom())
                    return;
                parameters.setZoom(parameters.getZoom() + 1);
                camera.setParameters(parameters);

            }
        }
    }
}
