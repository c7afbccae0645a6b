/*
 * Holds an SM2 public key either as one joined XY array or as separate X and Y arrays, plus an ECC
 * parameter flag. Whichever form was not given is derived on demand. getX and getY split XY into
 * equal halves and cache the results. getXY joins X then Y whenever no joined form is stored.
 */
package com.welbera.middleware.emvl2lib;

public class EmvSm2Pubkey extends EmvPubkey {
    private byte[] mEccParamFlag;
    private byte[] mX = null;
    private byte[] mXY;
    private byte[] mY = null;

    /**
     * Keeps the joined form only; X and Y stay null until getX or getY splits it.
     */
    public EmvSm2Pubkey(byte[] XY, byte[] eccFlag) {
        super(EmvPubkeyType.EMV_PK_SM2);
        this.mEccParamFlag = eccFlag;
        this.mXY = XY;
    }

    /**
     * mXY is still null when getXY runs here, so it builds X followed by Y; a null x or y throws
     * NullPointerException.
     */
    public EmvSm2Pubkey(byte[] x, byte[] y, byte[] eccFlag) {
        super(EmvPubkeyType.EMV_PK_SM2);
        this.mX = x;
        this.mY = y;
        this.mEccParamFlag = eccFlag;
        this.mXY = getXY();
    }

    public byte[] getEccParamFlag() {
        return this.mEccParamFlag;
    }

    /**
     * Takes and caches the first half of XY, so a 64-byte XY gives X as bytes 0-31. An odd length
     * returns null without caching, and so does a missing XY when no X was given.
     */
    public byte[] getX() {
        if (this.mX == null && this.mXY != null) {
            if (!(this.mXY.length % 2 == 0)) {
                return this.mX;
            }
            byte[] data = new byte[(this.mXY.length / 2)];
            for (int i = 0; i < this.mXY.length / 2; i++) {
                data[i] = this.mXY[i];
            }
            this.mX = data;
        }
        return this.mX;
    }

    /**
     * Returns the stored joined array when present; otherwise builds a new array on each call
     * without caching it.
     */
    public byte[] getXY() {
        if (this.mXY != null) {
            return this.mXY;
        }
        byte[] xy = new byte[(this.mX.length + this.mY.length)];
        int i = 0;
        while (true) {
            if (i >= this.mX.length) {
                break;
            }
            xy[i] = this.mX[i];
            i++;
        }
        while (true) {
            if (i >= this.mY.length + this.mX.length) {
                break;
            }
            xy[i] = this.mY[i - this.mX.length];
            i++;
        }
        return xy;
    }

    /**
     * Mirror of getX for the second half: bytes 32-63 of a 64-byte XY, with the same null results
     * for odd or missing XY.
     */
    public byte[] getY() {
        if (this.mY == null && this.mXY != null) {
            if (!(this.mXY.length % 2 == 0)) {
                return this.mY;
            }
            byte[] data = new byte[(this.mXY.length / 2)];
            for (int i = 0; i < this.mXY.length / 2; i++) {
                data[i] = this.mXY[(this.mXY.length / 2) + i];
            }
            this.mY = data;
        }
        return this.mY;
    }
}
