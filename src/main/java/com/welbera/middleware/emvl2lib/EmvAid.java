/*
 * Mutable holder for one AID's kernel parameters. The constructor sets only the AID, the
 * application selection indicator and the version. Grouped setters then fill the limits, the three
 * TACs, the random-selection values, the terminal's abilities, the DDOL, the online-PIN flag and
 * the risk data. A field whose setter is never called stays null, or 0 for a byte. Setters keep
 * the arrays they are given and getters return those same arrays, so a change a caller makes to
 * one shows through both.
 */
package com.welbera.middleware.emvl2lib;

/**
 * One AID's parameters as the kernel keeps them (see AidParamConvert and AidParamPacket for the
 * tags).
 */
public class EmvAid {
    private byte[] mAid;
    private byte mAppSelIndicator;
    private byte[] mAppVer;
    private byte[] mFloorLimit;
    private byte[] mEcLimit;
    private byte[] mClLimit;
    private byte[] mClOfflineLimit;
    private byte[] mCvmLimit;
    private byte[] mTacDefault;
    private byte[] mTacOnline;
    private byte[] mTacDenial;
    private byte[] mThresholdValue;
    private byte mMaxTargetPercent;
    private byte mTargetPercent;
    private byte[] mTransCurrCode;
    private byte[] mTermCountryCode;
    private byte[] mCap;
    private byte[] mAddCap;
    private byte mType;
    private byte[] mTermTTQ;
    private byte[] mDDOL;
    private byte mIsSupportOnlinePin;
    private byte[] mRiskManaData;

    /**
     * The AID, the selection indicator and the version are the only values every instance is sure
     * to have.
     */
    public EmvAid(byte[] aid, byte appSelIndicator, byte[] appVer) {
        this.mAid = aid;
        this.mAppSelIndicator = appSelIndicator;
        this.mAppVer = appVer;
    }

    /**
     * Replaces all five limits together; passing null for one clears it.
     */
    public void setLimit(byte[] floorLimit, byte[] ecLimit, byte[] clLimit, byte[] clOfflineLimit, byte[] cvmLimit) {
        this.mFloorLimit = floorLimit;
        this.mEcLimit = ecLimit;
        this.mClLimit = clLimit;
        this.mClOfflineLimit = clOfflineLimit;
        this.mCvmLimit = cvmLimit;
    }

    /**
     * The three TACs are likewise set only as a group.
     */
    public void setTac(byte[] tacDefault, byte[] tacOnline, byte[] tacDenial) {
        this.mTacDefault = tacDefault;
        this.mTacOnline = tacOnline;
        this.mTacDenial = tacDenial;
    }

    /**
     * Stores the threshold and the two percentages read back by getThresholdValue,
     * getMaxTargetPercent and getTargetPerent.
     */
    public void setRandomTransactionParam(byte[] thresholdValue, byte maxTargetPercent, byte targetPercent) {
        this.mThresholdValue = thresholdValue;
        this.mMaxTargetPercent = maxTargetPercent;
        this.mTargetPercent = targetPercent;
    }

    /**
     * Stores six values at once; the one-byte type is read back by getType.
     */
    public void setTermAbilities(byte[] transCurrCode, byte[] termCountryCode, byte[] cap, byte[] addCap, byte type, byte[] termTTQ) {
        this.mTransCurrCode = transCurrCode;
        this.mTermCountryCode = termCountryCode;
        this.mCap = cap;
        this.mAddCap = addCap;
        this.mType = type;
        this.mTermTTQ = termTTQ;
    }

    /**
     * Read back through getDefaultDDOL.
     */
    public void setDDOL(byte[] ddol) {
        this.mDDOL = ddol;
    }

    public void setIsSupportOnlinePin(byte isSupportOnlinePin) {
        this.mIsSupportOnlinePin = isSupportOnlinePin;
    }

    public void setRiskManaData(byte[] riskManaData) {
        this.mRiskManaData = riskManaData;
    }

    public byte[] getAid() { return mAid; }
    public byte getAppSelIndicator() { return mAppSelIndicator; }
    public byte[] getAppVer() { return mAppVer; }
    public byte[] getFloorLimit() { return mFloorLimit; }
    public byte[] getEcLimit() { return mEcLimit; }
    public byte[] getClLimit() { return mClLimit; }
    public byte[] getClOfflineLimit() { return mClOfflineLimit; }
    public byte[] getCvmLimit() { return mCvmLimit; }
    public byte[] getTacDefault() { return mTacDefault; }
    public byte[] getTacOnline() { return mTacOnline; }
    public byte[] getTacDenial() { return mTacDenial; }
    public byte[] getThresholdValue() { return mThresholdValue; }
    public byte getMaxTargetPercent() { return mMaxTargetPercent; }
    /**
     * Getter names here do not always match their fields' spelling or case (getTargetPerent,
     * getTranscurrcode, gettermTTQ), and callers must use them as written.
     */
    public byte getTargetPerent() { return mTargetPercent; }
    public byte[] getTranscurrcode() { return mTransCurrCode; }
    public byte[] getTermcountrycode() { return mTermCountryCode; }
    public byte[] getCap() { return mCap; }
    public byte[] getAddcap() { return mAddCap; }
    public byte getType() { return mType; }
    public byte[] gettermTTQ() { return mTermTTQ; }
    public byte[] getDefaultDDOL() { return mDDOL; }
    public byte getIsSupportOnlinePin() { return mIsSupportOnlinePin; }
    public byte[] getRiskManaData() { return mRiskManaData; }
}
