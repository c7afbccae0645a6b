/*
 * Runs on the DecodeThread's looper and decodes preview frames that arrive as code 3. The frame
 * bytes come in message.obj and the width and height in arg1 and arg2. A null result sends code 5
 * to the CaptureHandler, which requests the next frame; a decoded result is sent as code 4. Code 6
 * quits the looper, which ends DecodeThread.run.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evretec.smartposapi.barcode.DecodeResult;
import com.evretec.smartposapi.barcode.Decoder;
import com.evretec.utils.Log;
import com.evretec.utils.Utils;

final class DecodeHandler extends Handler {

    private static final String TAG;
    private final Context context;

    DecodeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {

            case 3:
                long startTime;
                // In one-shot mode the time is measured from cameraParam's start time; otherwise
                // it covers only this decode.
                if (CameraManager.cameraParam.isUseOneShotPreview())
                    startTime = CameraManager.cameraParam.getStartTime();
                else
                    startTime = System.currentTimeMillis();
                DecodeResult rawResult = Decoder.decodeResult((byte[]) message.obj, message.arg1, message.arg2);
                long endTime = System.currentTimeMillis();
                Log.d(TAG, "Decoder Type:" + CameraManager.cameraParam.getDecodeType()
                        + " width:" + message.arg1
                        + " height:" + message.arg2
                        + "Found barcode (" + (endTime - startTime)
                        + " ms):" + (rawResult == null ? null : rawResult.getText()));

                // If there is no current CaptureHandler, the outcome is dropped, but the frame may
                // still be saved below.
                CaptureHandler captureHandler = CameraManager.getInstance().getCaptureHandler();
                if (rawResult == null) {
                    if (captureHandler != null) {
                        Message m = Message.obtain(captureHandler, 5);
                        m.sendToTarget();
                    }
                } else {

                    if (captureHandler != null) {
                        if (CameraManager.cameraParam.isShowDecodeTime())
                            rawResult.setTimeInfo((endTime - startTime) + " ms");
                        Message message1 = Message.obtain(captureHandler, 4, rawResult);
                        message1.sendToTarget();
                    }
                }
                if (CameraManager.cameraParam.isSavePicture())
                    Utils.savaPicture((byte[]) message.obj, message.arg1, message.arg2,
                            CameraManager.cameraParam.getDecodeType(), rawResult != null);
                break;
            case 6:
                Looper.myLooper().quit();
                break;


        }
    }

    static {
        TAG = "f";
    }
}
