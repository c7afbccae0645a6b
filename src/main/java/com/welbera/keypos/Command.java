/*
 * Serializes header bytes, optional data and an expected-length field into an outgoing frame, and
 * checks a reply frame that ends in two status bytes. Subclasses fill the protected fields in
 * their constructors; onSend reads all of them, while onReceive uses only le to check the reply
 * length. parseInfo separately decodes tag-length-value records from a reply payload into three
 * strings.
 */
package com.welbera.keypos;

import com.welbera.keypos.Util.LogUtil;
import com.welbera.keypos.Util.Util;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.InvalidFrameException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.UnsupportedEncodingException;

public class Command {


    public final int FRAME_INVALID = -1;
    /**
     * Compared with the value Util.getInteger builds from the two trailing reply bytes. Any other
     * status raises MyCommandException, except one whose first status byte is 0x61.
     */
    public final int STA_SUCCESS = 0x9000;
    protected static final LogUtil mLog = new LogUtil(Command.class.getSimpleName(), true);

    protected byte cla;
    protected byte ins;
    protected byte p1;
    protected byte p2;
    /**
     * A negative le leaves the two trailing length bytes out of onSend. A value of 0 sends them.
     * Above 0, replies must also be exactly le + 2 bytes long.
     */
    protected int le;
    /**
     * Null leaves both the data-length bytes and the data out of the frame.
     */
    protected byte[] sendData;

    /**
     * With le 16 a valid reply is exactly 18 bytes. With le 0 or below, any reply of 2 or more
     * bytes passes.
     */
    private boolean validateFrame(byte[] f) {
        if (f.length < 2) {
            return false;
        }
        if (le <= 0) {
            return true;
        }
        return f.length == le + 2;
    }

    /**
     * Returns the bytes before the status, or null when the reply is only the two status bytes. A
     * frame that fails validateFrame raises InvalidFrameException before the status is looked at.
     */
    public byte[] onReceive(byte[] f)
            throws ContinueException, MyCommandException {
        mLog.i("onReceive frame " + Util.BytesToString(f));
        if (!validateFrame(f))
            throw new InvalidFrameException();
        int status = Util.getInteger(f[f.length - 2], f[f.length - 1]);
        // This is tested before the success check. For example, the reply 01 02 61 10 raises
        // ContinueException with payload 01 02 and byte 0x10, and never MyCommandException.
        if (f[f.length - 2] == 0x61) {
            byte[] payload = new byte[f.length - 2];
            System.arraycopy(f, 0, payload, 0, payload.length);
            throw new ContinueException(payload, f[f.length - 1]);
        }
        if (status != STA_SUCCESS) {
            throw new MyCommandException(status);
        }
        if (f.length - 2 == 0) {
            return null;
        } else {
            byte[] payload = new byte[f.length - 2];
            System.arraycopy(f, 0, payload, 0, payload.length);
            return payload;
        }
    }

    /**
     * The layout is CLA INS P1 P2, then two length bytes and sendData if it is set, then two le
     * bytes when le is 0 or more. For example, 3 data bytes with le 0 give 4 + 2 + 3 + 2 = 11
     * bytes.
     */
    public byte[] onSend() {
        byte[] sendFrame;
        if (sendData != null) {
            sendFrame = new byte[sendData.length + 2 + 4];
        } else {
            sendFrame = new byte[4];
        }
        if (le >= 0) {
            sendFrame = new byte[sendFrame.length + 2];
        }
        sendFrame[0] = cla;
        sendFrame[1] = ins;
        sendFrame[2] = p1;
        sendFrame[3] = p2;

        if (sendData != null) {
            sendFrame[4] = Util.getNumHigh(sendData.length);
            sendFrame[5] = Util.getNumLow(sendData.length);
            System.arraycopy(sendData, 0, sendFrame, 6, sendData.length);
        }

        if (le >= 0) {
            sendFrame[sendFrame.length - 2] = Util.getNumHigh(le);
            sendFrame[sendFrame.length - 1] = Util.getNumLow(le);
        }
        mLog.i("onSend frame " + Util.BytesToString(sendFrame));
        return sendFrame;
    }

    /**
     * Tags 1, 3 and 4 fill infos[0], infos[1] and infos[2] as GB2312 text, and absent tags stay
     * null. temp is changed in place: each record is shifted off the front so the next one starts
     * at index 0, while endIndex counts consumed bytes. Example: 01 02 41 42 03 01 43 fills
     * infos[0] with endIndex 4, then infos[1] with endIndex 7, which ends the loop.
     */
    public String[] parseInfo(byte[] temp) {
        String[] infos = new String[3];
        int endIndex = 0;
        int length = temp.length;

        while (endIndex < length) {
            int curIndex = 0;
            int remaining = length - endIndex;
            // Stops on a truncated record, meaning fewer than 2 bytes are left or the unsigned
            // length byte asks for more value bytes than remain.
            if (remaining < 2 || (temp[1] & 0xFF) + 2 > remaining) {
                mLog.i("parseInfo malformed data at " + endIndex);
                break;
            }
            switch (temp[curIndex]) {
                case 1://商户号
                    int lengthAPP = temp[++curIndex] & 0xFF;//长度
                    mLog.i("parseInfo " + lengthAPP);
                    curIndex++;
                    endIndex += (lengthAPP + 2);
                    mLog.i("parseInfo " + endIndex);
                    mLog.i("parseInfo " + length);
                    byte[] bufferAPP = new byte[lengthAPP];
                    System.arraycopy(temp, curIndex, bufferAPP, 0, lengthAPP);
                    curIndex += lengthAPP;
                    // If GB2312 is unavailable, the stack trace is printed, that entry stays null
                    // and parsing goes on.
                    try {
                        infos[0] = new String(bufferAPP, "GB2312");
                        mLog.i("parseInfo " + infos[0]);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    System.arraycopy(temp, curIndex, temp, 0, temp.length - curIndex);
                    mLog.i("parseInfo " + Util.BytesToString(temp));
                    break;
                case 3://终端号
                    int lengthApp = temp[++curIndex] & 0xFF;
                    mLog.i("parseInfo " + lengthApp);
                    curIndex++;
                    endIndex += (lengthApp + 2);
                    mLog.i("parseInfo " + endIndex);

                    byte[] bufferApp = new byte[lengthApp];
                    System.arraycopy(temp, curIndex, bufferApp, 0, lengthApp);
                    curIndex += lengthApp;
                    try {
                        infos[1] = new String(bufferApp, "GB2312");
                        mLog.i("parseInfo " + infos[1]);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    System.arraycopy(temp, curIndex, temp, 0, temp.length - curIndex);
                    mLog.i("parseInfo " + Util.BytesToString(temp));
                    break;
                case 4://公司名称
                    int lengthApps = temp[++curIndex] & 0xFF;
                    mLog.i("parseInfo " + lengthApps);
                    curIndex++;
                    endIndex += (lengthApps + 2);
                    mLog.i("parseInfo " + endIndex);

                    byte[] bufferApps = new byte[lengthApps];
                    System.arraycopy(temp, curIndex, bufferApps, 0, lengthApps);
                    curIndex += lengthApps;
                    try {
                        infos[2] = new String(bufferApps, "GB2312");
                        mLog.i("parseInfo " + infos[2]);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    System.arraycopy(temp, curIndex, temp, 0, temp.length - curIndex);
                    mLog.i("parseInfo " + Util.BytesToString(temp));
                    break;
                // Records with other tags are skipped by their length, so they do not stop
                // parsing.
                default:
                    int lengthApps1 = temp[++curIndex] & 0xFF;
                    mLog.i("parseInfo " + lengthApps1);
                    curIndex++;
                    endIndex += (lengthApps1 + 2);
                    curIndex += lengthApps1;
                    mLog.i("parseInfo " + endIndex);
                    System.arraycopy(temp, curIndex, temp, 0, temp.length - curIndex);
                    mLog.i("parseInfo " + Util.BytesToString(temp));
                    break;
            }

        }

        return infos;
    }
}
