package com.welbera.middleware.emvl2lib;

/**
 * What the EMV kernel asks the application during a transaction; the kernel calls these through
 * EmvApi's mCallBack on the thread that runs startProcess.
 */
public interface EmvCallback {
    int panConfirm(byte[] pan);

    EmvCallbackGetPinResult getPin(int getPinType, int offlinePinRetryCount);

    /**
     * aids: each candidate's AID in hex, then a space and its label when the card gives one;
     * returns the chosen index, negative to cancel.
     */
    int aidSelect(String[] aids);

    EmvRiskManageResult termRiskManage(byte[] pan, int panSn);

    int issuerReference(byte[] referParam);

    int accountTypeSelect();

    int certConfirm(byte[] type, byte[] number);

    int lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout);

    int confirmEC();

    int deleteOfflineFailRec(byte[] rec);
}
