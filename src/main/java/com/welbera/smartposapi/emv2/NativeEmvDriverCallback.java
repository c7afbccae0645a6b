package com.welbera.smartposapi.emv2;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.icc.Icc;

/**
 * What the EMV kernel (EmvApi's native library) calls to reach the card: one APDU at a time, on
 * the transaction's channel (1 contact, 0 contactless).
 */
public class NativeEmvDriverCallback {

    /** The card's answer with its status word; null when the card does not answer. */
    public byte[] iccCommand(int channel, byte[] apdu) {
        try {
            return Icc.getInstance().IsoCommand(channel == 1 ? Icc.IC_CARD : Icc.RFID_CARD, apdu);
        } catch (SDKException e) {
            return null;
        }
    }
}
