/*
 * Declares the hooks EmvApi stores through set218ModeCallback: an encryption-mode lookup, PIN
 * retrieval, a card read returning CardInfo, and DES CBC and ECB operations.
 */
package com.welbera.middleware.emvl2lib;

import com.evretec.smartposapi.magcard.CardInfo;

public interface Vi218ModeCallBack {
    int getEncryptionMode(byte[] id);

    byte[] getPin(byte type, byte[] pinBuff);

    CardInfo readMC();

    byte[] Crypt_DESCBC(byte[] mode, byte[] data);

    byte[] Crypt_DESECB(byte[] mode, byte[] data);

}
