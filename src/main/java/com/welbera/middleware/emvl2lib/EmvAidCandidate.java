package com.welbera.middleware.emvl2lib;

/**
 * One application that the card and the terminal both support.
 */
public class EmvAidCandidate {
    public byte[] mAid;
    public byte[] mLabel;
    public byte[] mPreferredName;
}
