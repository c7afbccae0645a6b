/*
 * Runs on the thread that creates it and coordinates the scan loop with a DecodeThread that it
 * owns. Message codes: 1 repeats autofocus; 4 delivers a decode result; 5 asks for another frame
 * after a failed decode; 2 restarts preview and decoding; 7 runs the dark-preview check. The
 * static state is shared with CameraManager.checkDarkPreview and controls whether autofocus and
 * the dark check run.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evretec.smartposapi.barcode.DecodeResult;

public final class CaptureHandler extends Handler {

    private static final String                TAG;

    private final        Context               context;
    private final        DecodeThread          decodeThread;
    public static        State                 state;
    private              SmartDecodeListener decodeListener;

    /**
     * Starts the decode thread right away. State stays SUCCESS until restartPreviewAndDecode sets
     * it to PREVIEW.
     */
    public CaptureHandler(Context context, SmartDecodeListener decodeListener) {
        this.decodeListener = decodeListener;
        this.context = context;
        decodeThread = new DecodeThread(context);
        decodeThread.start();
        state = State.SUCCESS;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {

            case 1:
                if (state == State.PREVIEW && CameraManager.cameraParam.isAutoFocus()) {
                    CameraManager.getInstance().autoFocus(1);
                }
                break;
            // The listener gets both the result and its text. In one-shot mode scanning stops
            // here; otherwise control falls through to case 5 and the next frame is requested.
            case 4:
                state = State.SUCCESS;
                DecodeResult decodeResult = (DecodeResult) message.obj;
                decodeListener.onSuccess(decodeResult);
                decodeListener.onSuccess(decodeResult.getText());
                state = State.PREVIEW;
                if (CameraManager.cameraParam.isUseOneShotPreview())
                    break;
            case 5:
                state = State.PREVIEW;
                CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 3);
                break;
            case 2:
                restartPreviewAndDecode();
                break;
            case 7:
                CameraManager.getInstance().checkDarkPreview((byte[]) message.obj, message.arg1, message.arg2);

                break;
            default:
                break;
        }
    }

    /**
     * Sends code 6 so the decode looper quits, and waits for the thread to end. Pending 4 and 5
     * messages are then removed, so no stale result or frame request runs after quitting.
     */
    public void quit() {
        state = State.DONE;
        Message quit = Message.obtain(decodeThread.getHandler(), 6);
        quit.sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeMessages(4);
        removeMessages(5);
    }

    public void restartPreviewAndDecode() {
        state = State.PREVIEW;
        CameraManager.getInstance().requestPreviewFrame(
                decodeThread.getHandler(), 3);
        CameraManager.getInstance().autoFocus(1);
    }

    public static enum State {
        PREVIEW,
        SUCCESS,
        DONE;

        public static State fromName(String name) {
            return Enum.valueOf(State.class, name);
        }

        public static State[] getAll() {
            return State.values().clone();
        }

    }

    static {
        TAG = "d";
    }
}
