/*
 * Thread with its own Looper that hosts the DecodeHandler, so decoding runs off the caller's
 * thread.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private Handler handler;

    private final CountDownLatch handlerLatch;
    private final Context context;

    DecodeThread(Context context) {
        this.context = context;
        handlerLatch = new CountDownLatch(1);
    }

    /**
     * Blocks until run has created the handler on this thread's looper, so callers never post to a
     * handler that is not yet there.
     */
    Handler getHandler() {
        try {
            handlerLatch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(context);
        // The handler is created before the latch opens, so getHandler sees it; loop returns only
        // after code 6 quits the looper.
        handlerLatch.countDown();
        Looper.loop();
    }
}
