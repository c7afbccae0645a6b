/*
 * An RSA CA key. It keeps the modulus and exponent arrays as given, and the constructor fixes its
 * type to EMV_PK_RSA.
 */
package com.welbera.middleware.emvl2lib;

public class EmvRsaPubkey extends EmvPubkey {
    private byte[] mModulus;
    private byte[] mExp;

    public EmvRsaPubkey(byte[] modulus, byte[] exp) {
        super(EmvPubkeyType.EMV_PK_RSA);
        this.mModulus = modulus;
        this.mExp = exp;
    }

    public byte[] getPubkeyModulus() {
        return mModulus;
    }

    public byte[] getPubkeyExp() {
        return mExp;
    }
}
