package com.welbera.middleware.emvl2lib;

/**
 * The answer to EmvCallback.termRiskManage: the amount of earlier transactions with the same card,
 * and 1 when the card is on the black list.
 */
public class EmvRiskManageResult {
    private long mAmount;
    private int mInBlack;

    public EmvRiskManageResult(long amount, int inBlack) {
        this.mAmount = amount;
        this.mInBlack = inBlack;
    }
}
