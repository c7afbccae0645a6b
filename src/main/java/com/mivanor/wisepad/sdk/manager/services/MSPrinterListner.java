/*
 * Declares the printer service's event callbacks as overridable methods with empty bodies, plus
 * the printer state and connection-error enums they carry. MSPrinterService keeps a plain instance
 * as its listener until setPrinterListner and again after each unbind, so events in those periods
 * are dropped.
 */
package com.mivanor.wisepad.sdk.manager.services;

import android.bluetooth.BluetoothDevice;

import com.bbpos.simplyprint.SimplyPrintController;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives MSPrinterService's events on the main thread. Screens extend it and override what they
 * show; every callback does nothing here.
 */
public class MSPrinterListner {

    public enum PRINTER_STATE {
        WAITINGFORCONNECTION, CONNECTED, DISCONNECTED, PRINTING
    }

    /**
     * PRINTING_IN_PROGRESS and CONNECTING turn away a print while busy; WISEPAD_SWITCHED_OFF marks
     * an error during connecting.
     */
    public enum PRINTER_CONNECTION_ERROR {
        NO_PAIRED_DEVICE_FOUND, MULTIPLE_PAIRED_DEVICE, BLUETOOTH_OFF, UNKNOWN, CONNECTING, WISEPAD_SWITCHED_OFF,
        PRINTING_IN_PROGRESS
    }

    public void onRegisterd() {
    }

    public void onUnRegisterd() {
    }

    public void onPrinterStateChanged(PRINTER_STATE printerState) {
    }

    public void onPrinterConnectionError(PRINTER_CONNECTION_ERROR printerConnectionError, ArrayList<BluetoothDevice> pairedDevices) {
    }

    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
    }

    public void onReturnPrinterResult(SimplyPrintController.PrinterResult printerResult) {
    }

    public void onPrinterOperationEnd() {
    }

    public void onError(SimplyPrintController.Error error) {
    }

    public void onBatteryLow(SimplyPrintController.BatteryStatus batteryStatus) {
    }
}
