package com.evretec.smartposapi;

/**
 * 硬件状态: the device type code of DeviceMaster, a two-digit state code ("00" is OK) and its message.
 */
public class DeviceState {
    private int stateType;
    private String stateCode;
    private String stateMsg;

    public int getStateType() {
        return stateType;
    }

    public DeviceState setStateType(int stateType) {
        this.stateType = stateType;
        return this;
    }

    public String getStateCode() {
        return stateCode;
    }

    public DeviceState setStateCode(String stateCode) {
        this.stateCode = stateCode;
        return this;
    }

    public String getStateMsg() {
        return stateMsg;
    }

    public DeviceState setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
        return this;
    }
}
