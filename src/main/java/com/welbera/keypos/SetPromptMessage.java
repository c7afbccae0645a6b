/*
 * Packs up to 20 code-message pairs into the data of a command with CLA 0x7E, INS 0x44 and P1
 * 0x07. Each pair is a code byte, a length byte and the message's GB2312 bytes.
 */
package com.welbera.keypos;

import com.welbera.keypos.Util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class SetPromptMessage extends Command {
    /**
     * @param messages 提示信息哈希表，最多取20组，值按GB2312编码
     */
    public SetPromptMessage(Hashtable<Integer, String> messages) throws UnsupportedEncodingException {
        cla = (byte) 0x7E;
        ins = (byte) 0x44;
        p1 = (byte) 0x07;
        p2 = (byte) 0x00;
        sendData = null;
        // A null or empty map leaves sendData null, so the frame has no data part.
        if (messages != null) {
            byte[] value;
            byte[] data = null;
            int count = 0;
            // Hashtable key order is unspecified, so with more than 20 entries the ones that get
            // sent are not fixed.
            for (int code : messages.keySet()) {
                value = messages.get(code).getBytes("GB2312");
                byte[] temp = new byte[2 + value.length];
                temp[0] = (byte) (code & ~0);
                temp[1] = Util.getNumLow(value.length);
                System.arraycopy(value, 0, temp, 2, value.length);
                data = Util.concat(data, temp);
                if (++count >= 20)
                    break;
            }
            sendData = data;
        }
        le = 0;
    }
}
