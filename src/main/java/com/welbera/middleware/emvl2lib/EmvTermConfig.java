/*
 * Mutable container for terminal and merchant settings, the type EmvApi.getTermConfig returns and
 * EmvApi.setTermConfig accepts. Each field has one getter and one setter with no validation,
 * defaults or conversion, so unset arrays stay null and unset numbers stay 0. Arrays are stored
 * and returned by reference, which means a caller changing an array after setting it, or after
 * getting it, changes this object too. toString builds a single-line text form for logging.
 */
package com.welbera.middleware.emvl2lib;

import java.util.Arrays;

public class EmvTermConfig {
    private byte[] capability;// 终端性能
    private byte[] countryCode;// 国家代码
    private byte[] extCapability;// 终端扩展
    private byte[] ics;// 应用版本：EMV、PBOC
    private byte[] merchCateCode;// 商户 MCC（行业）
    private byte[] merchId;// 商户id
    private byte[] merchName;// 商户名称
    private byte[] referCurrCode;// 参考货币代码
    /**
     * The conversion value is a long while both exponents are ints; this class checks none of them
     * for range.
     */
    private long referCurrCon;// 参考货币转换
    private int referCurrExp;// 参考货币指数
    private byte[] termId;// 终端设备id
    private int termType;// 终端类型
    private byte[] transCurrCode; //交易货币代码
    private int transCurrExp;// 交易指数

    /**
     * Getters hand back the stored arrays themselves, not copies.
     */
    public byte[] getCapability() {
        return this.capability;
    }

    public byte[] getCountryCode() {
        return this.countryCode;
    }

    public byte[] getExtCapability() {
        return this.extCapability;
    }

    public byte[] getIcs() {
        return this.ics;
    }

    public byte[] getMerchCateCode() {
        return this.merchCateCode;
    }

    public byte[] getMerchId() {
        return this.merchId;
    }

    public byte[] getMerchName() {
        return this.merchName;
    }

    public byte[] getReferCurrCode() {
        return this.referCurrCode;
    }

    public long getReferCurrCon() {
        return this.referCurrCon;
    }

    public int getReferCurrExp() {
        return this.referCurrExp;
    }

    public byte[] getTermId() {
        return this.termId;
    }

    public int getTermType() {
        return this.termType;
    }

    public byte[] getTransCurrCode() {
        return this.transCurrCode;
    }

    public int getTransCurrExp() {
        return this.transCurrExp;
    }

    /**
     * Setters store the reference as given; null is accepted and later prints as null in toString.
     */
    public void setCapability(byte[] capability) {
        this.capability = capability;
    }

    public void setCountryCode(byte[] countryCode) {
        this.countryCode = countryCode;
    }

    public void setExtCapability(byte[] extCapability) {
        this.extCapability = extCapability;
    }

    public void setIcs(byte[] ics) {
        this.ics = ics;
    }

    public void setMerchCateCode(byte[] merchCateCode) {
        this.merchCateCode = merchCateCode;
    }

    public void setMerchId(byte[] merchId) {
        this.merchId = merchId;
    }

    public void setMerchName(byte[] merchName) {
        this.merchName = merchName;
    }

    public void setReferCurrCode(byte[] referCurrCode) {
        this.referCurrCode = referCurrCode;
    }

    public void setReferCurrCon(long referCurrCon) {
        this.referCurrCon = referCurrCon;
    }

    public void setReferCurrExp(int referCurrExp) {
        this.referCurrExp = referCurrExp;
    }

    public void setTermId(byte[] termId) {
        this.termId = termId;
    }

    public void setTermType(int termType) {
        this.termType = termType;
    }

    public void setTransCurrCode(byte[] transCurrCode) {
        this.transCurrCode = transCurrCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    /**
     * Lists the fields in declaration order except ics, which the output leaves out. Arrays go
     * through Arrays.toString, which prints "null" for unset ones.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("EmvTermConfig{");
        stringBuilder.append("capability=");
        stringBuilder.append(Arrays.toString(this.capability));
        stringBuilder.append(", countryCode=");
        stringBuilder.append(Arrays.toString(this.countryCode));
        stringBuilder.append(", extCapability=");
        stringBuilder.append(Arrays.toString(this.extCapability));
        stringBuilder.append(", merchCateCode=");
        stringBuilder.append(Arrays.toString(this.merchCateCode));
        stringBuilder.append(", merchId=");
        stringBuilder.append(Arrays.toString(this.merchId));
        stringBuilder.append(", merchName=");
        stringBuilder.append(Arrays.toString(this.merchName));
        stringBuilder.append(", referCurrCode=");
        stringBuilder.append(Arrays.toString(this.referCurrCode));
        stringBuilder.append(", referCurrCon=");
        stringBuilder.append(this.referCurrCon);
        stringBuilder.append(", referCurrExp=");
        stringBuilder.append(this.referCurrExp);
        stringBuilder.append(", termId=");
        stringBuilder.append(Arrays.toString(this.termId));
        stringBuilder.append(", termType=");
        stringBuilder.append(this.termType);
        stringBuilder.append(", transCurrCode=");
        stringBuilder.append(Arrays.toString(this.transCurrCode));
        stringBuilder.append(", transCurrExp=");
        stringBuilder.append(this.transCurrExp);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
