package com.welbera.keypos;

/**
 * Starts the PIN pad afresh: it drops the data of an earlier transaction.
 */
public class DeviceInit extends Command {
    public DeviceInit() {
        cla = (byte) 0x7E;
        ins = (byte) 0x01;
        p1 = (byte) 0x00;
        p2 = (byte) 0x00;
        le = 0;
        sendData = null;
    }
}
