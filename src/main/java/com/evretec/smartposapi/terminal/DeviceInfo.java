/*
 * Holds the parsed fields of the co-processor's device information response, as strings plus one
 * status byte. Only the serial number, application version, firmware version, boot version and CSN
 * have getters. CommonHelper.getFixAppVersion trims appVersion and firmwareVersion to report
 * K21APP and K21SYS.
 */
package com.evretec.smartposapi.terminal;

/**
 * The co-processor's device information (command F1-01), as TerminalCommand parses it.
 */
public class DeviceInfo {
    /**
     * Every field stays null until TerminalCommand's parser sets it. getFixAppVersion calls trim
     * on two of these values, and if either is null the resulting exception is caught there and
     * both versions are reported as "".
     */
    private String termSN, privatize, appVersion, retain, firmwareVersion, CSN, KSN, productID,
            manufacturerID, produceSN, bootVersion, spliceVersion, deviceBlueName, deviceBlueAddress,
            hardwareVersion;
    /**
     * Kept as the raw status byte, with no getter.
     */
    private byte deviceStatus;

    public String getTermSN() { return termSN; }
    public void setTermSN(String termSN) { this.termSN = termSN; }
    public void setPrivatize(String privatize) { this.privatize = privatize; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setRetain(String retain) { this.retain = retain; }
    public void setDeviceStatus(byte deviceStatus) { this.deviceStatus = deviceStatus; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getCSN() { return CSN; }
    public void setCSN(String CSN) { this.CSN = CSN; }
    public void setKSN(String KSN) { this.KSN = KSN; }
    public void setProductID(String productID) { this.productID = productID; }
    public void setManufacturerID(String manufacturerID) { this.manufacturerID = manufacturerID; }
    public void setProduceSN(String produceSN) { this.produceSN = produceSN; }
    public String getBootVersion() { return bootVersion; }
    public void setBootVersion(String bootVersion) { this.bootVersion = bootVersion; }
    public void setSpliceVersion(String spliceVersion) { this.spliceVersion = spliceVersion; }
    public void setDeviceBlueName(String deviceBlueName) { this.deviceBlueName = deviceBlueName; }
    public void setDeviceBlueAddress(String deviceBlueAddress) { this.deviceBlueAddress = deviceBlueAddress; }
    public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }
}
