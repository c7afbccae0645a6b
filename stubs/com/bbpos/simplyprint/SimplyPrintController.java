/*
 * Stand-in for the BBPOS SimplyPrint SDK's SimplyPrintController (outside code, not served): a plain
 * Bluetooth receipt printer with no radio behind it. It connects to the paired device it is given
 * and keeps every receipt it is sent, appending the bytes to files/simplyprint-paper.bin in the
 * app's data folder. Events go back to the listener on the main thread.
 */
package com.bbpos.simplyprint;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

public class SimplyPrintController {
    public enum PrinterResult { SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT }
    public enum BatteryStatus { LOW, CRITICALLY_LOW }
    public enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID, CRC_ERROR,
        FAIL_TO_START_BTV2, COMM_LINK_UNINITIALIZED, BTV2_ALREADY_STARTED
    }

    public interface SimplyPrintControllerListener {
        void onBTv2Connected(BluetoothDevice device);

        void onBTv2Disconnected();

        void onRequestPrinterData(int index, boolean isReprint);

        void onReturnPrinterResult(PrinterResult printerResult);

        void onPrinterOperationEnd();

        void onError(Error error);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final SimplyPrintControllerListener mListener;
    private BluetoothDevice mDevice;
    private boolean mPrinting;

    public SimplyPrintController(Context context, SimplyPrintControllerListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void startBTv2(BluetoothDevice device) {
        if (mDevice != null) {
            mHandler.post(() -> mListener.onError(Error.BTV2_ALREADY_STARTED));
            return;
        }
        mDevice = device;
        mHandler.post(() -> mListener.onBTv2Connected(device));
    }

    public void stopBTv2() {
        mDevice = null;
        mHandler.post(() -> mListener.onBTv2Disconnected());
    }

    /** Asks for the receipt; the printer has paper and stays cool. */
    public void startPrinting() {
        if (mDevice == null) {
            mHandler.post(() -> mListener.onError(Error.COMM_LINK_UNINITIALIZED));
            return;
        }
        mPrinting = true;
        mHandler.post(() -> mListener.onRequestPrinterData(0, false));
    }

    public void sendPrinterData(byte[] data) {
        if (!mPrinting) {
            mHandler.post(() -> mListener.onError(Error.CMD_NOT_AVAILABLE));
            return;
        }
        mPrinting = false;
        try (FileOutputStream paper = new FileOutputStream(new File(mContext.getFilesDir(), "simplyprint-paper.bin"), true)) {
            paper.write(data);
        } catch (Exception e) {
            mHandler.post(() -> mListener.onError(Error.UNKNOWN));
            return;
        }
        mHandler.post(() -> mListener.onReturnPrinterResult(PrinterResult.SUCCESS));
        mHandler.post(() -> mListener.onPrinterOperationEnd());
    }
}
