/*
 * Describes one certification-authority public key entry: RID, index, expiry, hash value and the
 * key itself. The key is an EmvPubkey whose type tag decides the two algorithm bytes. The pubkey
 * constructors derive those bytes from the tag. The typed getters for RSA and SM2 use the same
 * tag: each checks it, casts to the matching subclass, and returns null when the key is of the
 * other kind. Arrays passed in are kept as given, without copying, so later changes by the caller
 * show through the getters. toString joins every field for logging.
 */
package com.welbera.middleware.emvl2lib;

import java.util.Arrays;

public class EmvCapk {
    /**
     * The constructors write these values as literals: 1 and 1 for RSA keys, 4 and 7 for any other
     * type.
     */
    public static final int CAPK_HASH_ALGORITHM_SHA1 = 1;
    public static final int CAPK_HASH_ALGORITHM_SM3 = 7;
    public static final int CAPK_PK_ALGORITHM_RSA = 1;
    public static final int CAPK_PK_ALGORITHM_SM2 = 4;
    private byte mDisable;
    private byte[] mExpiredDate = null;
    private byte mHashAlgorithm;
    private byte[] mHashValue;
    private byte mIndex;
    private EmvPubkey mPubkey;
    private byte mPkAlgorithm;
    private byte[] mRid = null;

    /**
     * Leaves rid, index, expiry and hash null or 0. A null pubkey throws NullPointerException at
     * the type check.
     */
    public EmvCapk(EmvPubkey pubkey) {
        this.mPubkey = pubkey;

        if (this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            this.mPkAlgorithm = 1;
            this.mHashAlgorithm = 1;
        } else {
            this.mPkAlgorithm = 4;
            this.mHashAlgorithm = 7;
        }
    }

    public EmvCapk(byte[] expiredDate, byte[] rid, byte index, EmvPubkey pubkey, byte[] hashValue) {
        this.mExpiredDate = expiredDate;
        this.mRid = rid;
        this.mIndex = index;
        this.mPubkey = pubkey;
        this.mHashValue = hashValue;
        if (this.mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA)) {
            this.mPkAlgorithm = 1;                 //EMV CA public key encryption algorithm identifier  1
            this.mHashAlgorithm = 1;
        } else {
            this.mPkAlgorithm = 4;
            this.mHashAlgorithm = 7;
        }
    }

    /**
     * Leaves mPubkey null and both algorithm bytes 0. Each getRsa... and getSm2... method then
     * throws NullPointerException, since each calls mPubkey.getEmvType() first.
     */
    public EmvCapk(byte[] expiredDate, byte[] rid, byte index, byte[] hashValue) {
        this.mExpiredDate = expiredDate;
        this.mRid = rid;
        this.mIndex = index;
        this.mHashValue = hashValue;
    }

    public byte getDisable() {
        return mDisable;
    }

    public byte[] getExpiredDate() {
        return mExpiredDate;
    }

    public byte getHashAlgorithm() {
        return mHashAlgorithm;
    }

    public byte[] getHashValue() {
        return mHashValue;
    }

    public byte getIndex() {
        return mIndex;
    }

    public byte getPkAlgorithm() {
        return mPkAlgorithm;
    }

    public EmvPubkey getPubkey() {
        return mPubkey;
    }

    public byte[] getRid() {
        return mRid;
    }

    /**
     * Each typed getter returns null for a non-matching type and otherwise casts, relying on the
     * type tag matching the object's actual subclass.
     */
    public byte[] getRsaExp() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? ((EmvRsaPubkey) mPubkey).getPubkeyExp() : null;
    }

    public EmvRsaPubkey getRsaKey() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? ((EmvRsaPubkey) mPubkey) : null;
    }

    public byte[] getRsaModulus() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_RSA) ? ((EmvRsaPubkey) mPubkey).getPubkeyModulus() : null;
    }

    public byte[] getSm2EccParamFlag() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) mPubkey).getEccParamFlag() : null;
    }

    public EmvSm2Pubkey getSm2Key() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) mPubkey) : null;
    }

    public byte[] getSm2KeyX() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) mPubkey).getX() : null;
    }

    public byte[] getSm2KeyXY() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) mPubkey).getXY() : null;
    }

    public byte[] getSm2KeyY() {
        return mPubkey.getEmvType().equals(EmvPubkeyType.EMV_PK_SM2) ? ((EmvSm2Pubkey) mPubkey).getY() : null;
    }

    /**
     * Arrays print through Arrays.toString, so unset ones show as null; mPubkey prints through its
     * own toString.
     */
    @Override
    public String toString() {
        return "EmvCapk{mExpiredDate=" + Arrays.toString(this.mExpiredDate) + ", mRid=" + Arrays.toString(this.mRid) + ", mIndex=" + this.mIndex + ", mPkAlgorithm=" + this.mPkAlgorithm + ", mHashAlgorithm=" + this.mHashAlgorithm + ", mDisable=" + this.mDisable + ", mHashValue=" + Arrays.toString(this.mHashValue) + ", mPubkey=" + this.mPubkey + '}';
    }
}
