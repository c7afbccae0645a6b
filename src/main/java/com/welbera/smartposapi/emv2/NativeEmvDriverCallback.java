package com.welbera.smartposapi.emv2;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.icc.Icc;

/**
 * What the EMV kernel (EmvApi's native library) calls to reach the card, on the transaction's
 * channel: 0 the contact card, 1 the contactless one.
 */
public class NativeEmvDriverCallback {

    /** Powers the card up; its answer to reset, or null when there is no card. */
    public byte[] iccPowerOn(int channel) {
        try {
            return Icc.getInstance().init(mode(channel));
        } catch (SDKException e) {
            return null;
        }
    }

    /** The card's answer with its status word; null when the card does not answer. */
    public byte[] iccCommand(int channel, byte[] apdu) {
        try {
            return Icc.getInstance().IsoCommand(mode(channel), apdu);
        } catch (SDKException e) {
            return null;
        }
    }

    private static byte mode(int channel) {
        return channel == 1 ? Icc.INIT_TYEP_RF : Icc.INIT_TYEP_IC;
    }
}
