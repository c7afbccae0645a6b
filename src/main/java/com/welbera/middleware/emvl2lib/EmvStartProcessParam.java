package com.welbera.middleware.emvl2lib;

/**
 * What a transaction starts with. mChannelType: 0 contact, 1 contactless. mProcType: the
 * process the kernel runs (PROC_EC_BALANCE queries the electronic cash balance, any other value
 * runs a purchase).
 */
public class EmvStartProcessParam {
    public static final byte PROC_EC_BALANCE = 5;

    public long mTransAmt;
    public long mCashbackAmt;
    public int mChannelType;
    public byte mProcType;
    public byte mTransType;
    public byte mTag9CValue;
    public int mSeqNo;
    public byte[] mTransDate;
    public byte[] mTransTime;
    public boolean mIsSupportEC;
    public boolean mIsQpbocForceOnline;
    public boolean mIsPbocForceOnline;
    public byte mSupportSM;
    public byte[] mIfdSerialNum;
    public byte[] mTransCurrCode;
    public byte[] mTermCountryCode;
    public byte[] mCap;
    public byte[] mAddCap;
    public byte[] mType;
}
