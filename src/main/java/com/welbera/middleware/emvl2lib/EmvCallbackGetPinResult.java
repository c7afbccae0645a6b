package com.welbera.middleware.emvl2lib;

/**
 * The answer to EmvCallback.getPin: 0 with the PIN, -2 to bypass, any other negative to cancel.
 */
public class EmvCallbackGetPinResult {
    private int mResult;
    private byte[] mPin;

    public EmvCallbackGetPinResult(int result, byte[] pin) {
        this.mResult = result;
        this.mPin = pin;
    }
}
