/*
 * Drives CameraManager on Robolectric's shadow camera. Before each test one back camera is
 * registered and the manager is initialised with the listener, opened and previewing; afterwards
 * the manager is released and registered cameras are cleared. Frames are built as NV21 bytes of
 * the preview size and pushed through the shadow's preview callback. feed then pumps the main
 * looper until the listener has text or a preview callback is installed again for the next frame.
 * The listener keeps the decoded text and the last dark-preview flag.
 */
package com.evretec.smartposapi.barcode.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.evretec.smartposapi.barcode.DecodeResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

/** Frames fed to the camera's preview callback, as the camera feeds them, reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    /**
     * feed's loop polls text; volatile makes a write from another thread visible to it.
     */
    private volatile String text;
    private Boolean dark;
    private Camera camera;

    private final SmartDecodeListener listener = new SmartDecodeListener() {
        @Override public void onSuccess(DecodeResult result) { }
        @Override public void onSuccess(String decoded) { text = decoded; }
        @Override public void isDarkPreview(boolean isDark) { dark = isDark; }
    };

    @Before
    public void openCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraManager.init(RuntimeEnvironment.getApplication(), null, null, listener);
        CameraManager.getInstance().openCamera();
        CameraManager.getInstance().startPreview();
        // The manager keeps its Camera in a private field named camera, read by reflection to
        // reach its shadow and preview size.
        camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
    }

    @After
    public void release() {
        // Tests that already released the manager leave getInstance returning null, hence the
        // check.
        if (CameraManager.getInstance() != null)
            CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    /** The surface recreated after stopPreview: one camera is opened again, and the old decoder ends. */
    @Test
    public void reopeningOpensOneCameraAndEndsThePreviousDecoder() throws Exception {
        // The decode thread is taken before stopPreview so the test can check afterwards that it
        // has ended.
        Thread decoder = ReflectionHelpers.getField(CameraManager.getInstance().getCaptureHandler(), "decodeThread");
        CameraManager.getInstance().stopPreview();
        Camera.CameraInfo second = new Camera.CameraInfo();
        second.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A second back camera under id 1 makes a wrong reopen visible; the last opened id must
        // stay 0.
        ShadowCamera.addCameraInfo(1, second);
        CameraManager.getInstance().openCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(decoder.isAlive());
    }

    @Test
    public void managerWhoseCameraNeverOpenedIsReleased() throws Exception {
        CameraManager.getInstance().release();
        CameraParam front = new CameraParam();
        // Direction 1 requests a front camera, but only the back camera from setup is registered,
        // so openCamera must throw IOException.
        front.setCameraDirection(1);
        CameraManager.init(RuntimeEnvironment.getApplication(), front, null, listener);
        try {
            CameraManager.getInstance().openCamera();
            fail("no front camera");
        } catch (IOException expected) {
        }
        // release must also work on a manager whose camera never opened, after which getInstance
        // returns null.
        CameraManager.getInstance().release();
        assertNull(CameraManager.getInstance());
    }

    @Test
    public void qrCodeFrameReachesListener() throws Exception {
        // A 180x180 QR code for PAY-0001 on a bright background of luma 235 must decode and must
        // not be reported dark.
        feed(frame(new MultiFormatWriter().encode("PAY-0001", BarcodeFormat.QR_CODE, 180, 180), 235));
        assertEquals("PAY-0001", text);
        assertEquals(Boolean.FALSE, dark);
    }

    @Test
    public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
        // Same bright luma with no code: no text, not dark, and feed returns once the next frame
        // is requested.
        feed(frame(null, 235));
        assertNull(text);
        assertEquals(Boolean.FALSE, dark);
    }

    @Test
    public void darkFrameIsReported() throws Exception {
        // A uniform luma of 10 must be reported as a dark preview.
        feed(frame(null, 10));
        assertEquals(Boolean.TRUE, dark);
    }

    /** An NV21 frame of the preview size: the code drawn black at its centre on a plain luma. */
    private byte[] frame(BitMatrix code, int luma) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes; for example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, 0, w * h, (byte) luma);
        // Chroma 128 is neutral, so the frame is plain grey-scale.
        Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        if (code != null) {
            // Top-left offset that centres the code. Set modules are written as luma 16, black in
            // video range; a code wider than the frame would index outside it.
            int x0 = (w - code.getWidth()) / 2, y0 = (h - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y)) yuv[(y0 + y) * w + x0 + x] = 16;
        }
        return yuv;
    }

    /** Hands the frame to the preview callback and runs the main looper until the decoder answered. */
    private void feed(byte[] frame) throws InterruptedException {
        ShadowCamera shadow = shadowOf(camera);
        // Right after delivery no preview callback is installed; one reappearing marks the decoder
        // asking for another frame.
        shadow.invokePreviewCallback(frame);
        assertNull(ReflectionHelpers.getField(shadow, "previewCallback"));
        // Waits up to 10 seconds, idling the main looper every 10 ms so posted messages run. The
        // loop stops on decoded text or a reinstalled callback; otherwise the assertion fails at
        // the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (text == null && ReflectionHelpers.getField(shadow, "previewCallback") == null) {
            assertTrue("no answer from the decoder", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
