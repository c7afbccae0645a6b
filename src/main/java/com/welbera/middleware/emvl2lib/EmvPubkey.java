package com.welbera.middleware.emvl2lib;

/**
 * A CA public key of either kind: EmvRsaPubkey or EmvSm2Pubkey.
 */
public abstract class EmvPubkey {
    private final EmvPubkeyType mType;

    protected EmvPubkey(EmvPubkeyType type) {
        this.mType = type;
    }

    public EmvPubkeyType getEmvType() {
        return mType;
    }
}
