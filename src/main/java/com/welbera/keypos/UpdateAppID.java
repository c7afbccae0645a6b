package com.welbera.keypos;

/**
 * Loads one AID (p1 0) or CA public key (p1 1) into the PIN pad's kernel; p2 0x11 adds it. The
 * data are pojo.AID.toAddAnAIDData or pojo.PublicKey.toAddAPublicKeyData.
 */
public class UpdateAppID extends Command {
    public UpdateAppID(byte p1, byte p2, byte[] data) {
        cla = (byte) 0x7E;
        ins = (byte) 0x44;
        this.p1 = p1;
        this.p2 = p2;
        sendData = data;
        le = 0;
    }
}
