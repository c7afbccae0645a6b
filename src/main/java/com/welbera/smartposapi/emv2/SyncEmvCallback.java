/*
 * Adapts the kernel's raw request forms to the typed abstract callbacks, so a subclass implements
 * only the abstract methods. Callers answer each request through the return value.
 */
package com.welbera.smartposapi.emv2;

import com.evretec.utils.StringUtil;
import com.welbera.middleware.emvl2lib.EmvAidCandidate;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;

/**
 * The application's side of an EmvL2 transaction run on the caller's thread: each request is
 * answered by the return value. aidSelect(String[]) and certConfirm(byte[], byte[]) take the
 * kernel's form of the request (see AsyncEmvCallback).
 */
public abstract class SyncEmvCallback {
    public abstract void processResult(int result);

    public abstract int panCofirm(byte[] pan);

    public abstract EmvCallbackGetPinResult getPin(int pinType, int offlinePinRetryCount);

    public abstract int aidSelect(EmvAidCandidate[] aids, int times);

    public abstract EmvRiskManageResult termRiskManager(byte[] pan, int panSn);

    public abstract int issuerReference(byte[] referParam);

    public abstract int accountTypeSelect();

    public abstract int certConfirm(int type, byte[] number);

    public abstract int lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout);

    public abstract int confirmEC();

    public abstract EmvOnlineResult onOnlineProc();

    public abstract int onVerifyOfflinePin(byte pinType, int offlinePinRetryCount);

    public int aidSelect(String[] aids) {
        // The String form always reports times as 0. Each string becomes one candidate, in the
        // same order as the input array.
        return aidSelect(candidates(aids), 0);
    }

    public int certConfirm(byte[] type, byte[] number) {
        // A null or empty type array becomes 0; otherwise only the first byte is used,
        // sign-extended to int, so a byte 0x81 arrives as -127.
        return certConfirm(type == null || type.length == 0 ? 0 : type[0], number);
    }

    /**
     * Each entry is hex AID text, optionally followed by one space and a label. For example
     * "A000000333010101 PBOC DEBIT" gives an 8-byte mAid and the label "PBOC DEBIT". Split limit 2
     * keeps any later spaces inside the label, whose bytes use the platform default charset. A
     * null array throws NullPointerException at aids.length, and an entry with no label leaves
     * mLabel unset.
     */
    static EmvAidCandidate[] candidates(String[] aids) {
        EmvAidCandidate[] candidates = new EmvAidCandidate[aids.length];
        for (int i = 0; i < aids.length; i++) {
            candidates[i] = new EmvAidCandidate();
            String[] aid = aids[i].split(" ", 2);
            candidates[i].mAid = StringUtil.hexStr2Bytes(aid[0]);
            if (aid.length > 1) candidates[i].mLabel = aid[1].getBytes();
        }
        return candidates;
    }
}
