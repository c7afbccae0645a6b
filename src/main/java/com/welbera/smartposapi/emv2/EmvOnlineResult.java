package com.welbera.smartposapi.emv2;

/**
 * The host's answer to an online request: 0 when it approved, and its field 55 (issuer data and
 * scripts as TLV).
 */
public class EmvOnlineResult {
    private int resultCode;
    private byte[] field55;

    public EmvOnlineResult(int resultCode, byte[] field55) {
        this.resultCode = resultCode;
        this.field55 = field55;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getField55() {
        return field55;
    }
}
