package com.mivanor.wisepad.sdk.device;

/**
 * Receives the barcode reader events that MswipeWiseposBarcodeController forwards.
 */
public interface MswipeWiseposBarcodeListener {

    /**
     * Mirrors BBDeviceController.Error constant for constant, in the same order.
     */
    enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, FAIL_TO_START_AUDIO, COMM_LINK_UNINITIALIZED
    }

    void onBarcodeReaderConnected();

    void onBarcodeReaderDisconnected();

    void onReturnBarcode(String barcode);

    void onError(Error error, String message);
}
