/*
 * Builds a data-less command with CLA 0x80 and INS 0x18, setting P2 to 0x00 for flag 0 and to 0x10
 * for any other flag.
 */
package com.welbera.keypos;

public class GetPin extends Command {
    /**
     * @param flag 0-明文输入；1-密文输入
     */
    public GetPin(byte flag) {
        cla = (byte) 0x80;
        ins = (byte) 0x18;
        p1 = (byte) 0x00;
        if (flag == 0)
            p2 = (byte) 0x00;
        else
            p2 = (byte) 0x10;
        le = 0;
        sendData = null;
    }
}
