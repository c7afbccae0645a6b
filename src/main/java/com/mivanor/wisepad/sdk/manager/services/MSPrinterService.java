/*
 * Drives the printer through one state field: printReceipt reads it and either starts a job,
 * reports why it is busy, or begins a connection, while the SimplyPrintController callbacks in
 * PrinterControllerListener move it between DISCONNECTED, WAITINGFORCONNECTION, CONNECTED and
 * PRINTING. For a Bluetooth print the receipt waits in mReceipt until the controller calls
 * onRequestPrinterData after startPrinting. A Printer2 print runs on a worker thread and restores
 * the earlier state when done. Results go to the one registered MSPrinterListner.
 */
package com.mivanor.wisepad.sdk.manager.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bbpos.simplyprint.SimplyPrintController;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterListner.PRINTER_CONNECTION_ERROR;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterListner.PRINTER_STATE;

import java.util.ArrayList;

/**
 * Bound service that prints receipts on the paired Bluetooth printer of the WisePad, or on the
 * WisePOS Plus terminal's own printer (Printer2). A receipt sent while no Bluetooth printer is
 * connected starts the connection instead; the screen sends it again once the CONNECTED state
 * arrives.
 */
public class MSPrinterService extends Service {

    public class LocalBinder extends Binder {
        public MSPrinterService getService() {
            return MSPrinterService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Starts as a do-nothing instance so callbacks before setPrinterListner, or after onUnbind,
     * never meet null.
     */
    private MSPrinterListner mPrinterListner = new MSPrinterListner();
    private SimplyPrintController mPrinter;
    private PRINTER_STATE mState = PRINTER_STATE.DISCONNECTED;
    private BluetoothDevice mDevice;
    private byte[] mReceipt;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrinter = new SimplyPrintController(this, new PrinterControllerListener());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returning false tells Android not to call onRebind when a client binds again; the departing
     * screen is told, then replaced by a do-nothing listener.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mPrinterListner.onUnRegisterd();
        mPrinterListner = new MSPrinterListner();
        return false;
    }

    /**
     * Any state but DISCONNECTED, a pending connection included, may leave the link open, so it is
     * stopped first.
     */
    @Override
    public void onDestroy() {
        if (mState != PRINTER_STATE.DISCONNECTED) {
            mPrinter.stopBTv2();
        }
        super.onDestroy();
    }

    /**
     * The new listener gets onRegisterd at once; the one it replaces gets no onUnRegisterd here,
     * only onUnbind sends that.
     */
    public void setPrinterListner(MSPrinterListner printerListner) {
        mPrinterListner = printerListner;
        mPrinterListner.onRegisterd();
    }

    private void setState(PRINTER_STATE state) {
        mState = state;
        mPrinterListner.onPrinterStateChanged(state);
    }

    /**
     * When DISCONNECTED the receipt is not kept and connect() only starts the link; when CONNECTED
     * it is stored before startPrinting so onRequestPrinterData can send it.
     */
    public void printReceipt(byte[] receipt) {
        if (mState == PRINTER_STATE.PRINTING) {
            mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.PRINTING_IN_PROGRESS, null);
        } else if (mState == PRINTER_STATE.WAITINGFORCONNECTION) {
            mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.CONNECTING, null);
        } else if (mState == PRINTER_STATE.CONNECTED) {
            mReceipt = receipt;
            setState(PRINTER_STATE.PRINTING);
            mPrinter.startPrinting();
        } else {
            connect();
        }
    }

    /** Prints on the terminal's own printer, off the main thread; the result comes back on it. */
    public void printReceipt(final Printer2 printer) {
        if (mState == PRINTER_STATE.PRINTING) {
            mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.PRINTING_IN_PROGRESS, null);
            return;
        }
        // Saved so a Bluetooth state survives a terminal print: CONNECTED goes to PRINTING, then
        // back to CONNECTED with no state callback.
        final PRINTER_STATE state = mState;
        setState(PRINTER_STATE.PRINTING);
        new Thread() {
            public void run() {
                final PrintRespCode code = printer.startPrint();
                // Posted to the main looper so this state update and the listener calls run on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        mState = state;
                        // Print_Success maps to SUCCESS, paper lack to NO_PAPER, overheating to
                        // OVERHEAT, and any other code to WRONG_CMD.
                        mPrinterListner.onReturnPrinterResult(code == PrintRespCode.Print_Success ? SimplyPrintController.PrinterResult.SUCCESS
                                : code == PrintRespCode.Printer_PaperLack ? SimplyPrintController.PrinterResult.NO_PAPER
                                : code == PrintRespCode.Printre_TooHot ? SimplyPrintController.PrinterResult.OVERHEAT
                                : SimplyPrintController.PrinterResult.WRONG_CMD);
                        mPrinterListner.onPrinterOperationEnd();
                    }
                });
            }
        }.start();
    }

    /** Connects to the one paired WisePad; with none or several it says so and waits for connectToWisePad. */
    private void connect() {
        // getDefaultAdapter returns null on hardware without Bluetooth, reported here as UNKNOWN.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.UNKNOWN, null);
        } else if (!adapter.isEnabled()) {
            mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.BLUETOOTH_OFF, null);
        } else {
            ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Matches paired devices whose name starts with WISEPAD in any case, for example
                // wisepad-01; devices with no name are skipped.
                if (device.getName() != null && device.getName().toUpperCase().startsWith("WISEPAD")) {
                    devices.add(device);
                }
            }
            // Both error cases pass the list, empty or holding the candidates, so the screen can
            // offer a choice and call connectToWisePad.
            if (devices.isEmpty()) {
                mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.NO_PAIRED_DEVICE_FOUND, devices);
            } else if (devices.size() > 1) {
                mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.MULTIPLE_PAIRED_DEVICE, devices);
            } else {
                connectToWisePad(devices.get(0));
            }
        }
    }

    public void connectToWisePad(BluetoothDevice device) {
        // Already connected: it only re-announces CONNECTED so a waiting screen can send its
        // receipt, without restarting Bluetooth.
        if (mState == PRINTER_STATE.CONNECTED) {
            setState(PRINTER_STATE.CONNECTED);
            return;
        }
        mDevice = device;
        setState(PRINTER_STATE.WAITINGFORCONNECTION);
        mPrinter.startBTv2(device);
    }

    public void reconnectToDevice() {
        if (mDevice != null) {
            connectToWisePad(mDevice);
        } else {
            connect();
        }
    }

    class PrinterControllerListener implements SimplyPrintController.SimplyPrintControllerListener {
        @Override
        public void onBTv2Connected(BluetoothDevice device) {
            setState(PRINTER_STATE.CONNECTED);
        }

        @Override
        public void onBTv2Disconnected() {
            setState(PRINTER_STATE.DISCONNECTED);
        }

        /**
         * Sends the same stored receipt whatever index or reprint flag the controller gives.
         */
        @Override
        public void onRequestPrinterData(int index, boolean isReprint) {
            mPrinter.sendPrinterData(mReceipt);
        }

        @Override
        public void onReturnPrinterResult(SimplyPrintController.PrinterResult printerResult) {
            mPrinterListner.onReturnPrinterResult(printerResult);
        }

        @Override
        public void onPrinterOperationEnd() {
            // Set directly so the next printReceipt goes straight to startPrinting.
            mState = PRINTER_STATE.CONNECTED;
            mPrinterListner.onPrinterOperationEnd();
        }

        @Override
        public void onError(SimplyPrintController.Error error) {
            // An error while connecting is taken as the reader being off and drops to
            // DISCONNECTED, so the next print connects again; during a print it drops to CONNECTED
            // so later prints are not refused as in progress.
            if (mState == PRINTER_STATE.WAITINGFORCONNECTION) {
                mState = PRINTER_STATE.DISCONNECTED;
                mPrinterListner.onPrinterConnectionError(PRINTER_CONNECTION_ERROR.WISEPAD_SWITCHED_OFF, null);
            } else {
                if (mState == PRINTER_STATE.PRINTING) {
                    mState = PRINTER_STATE.CONNECTED;
                }
                mPrinterListner.onError(error);
            }
        }
    }
}
