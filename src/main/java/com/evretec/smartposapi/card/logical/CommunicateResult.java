package com.evretec.smartposapi.card.logical;

/**
 * A memory card operation's status (0 success) and the data it read.
 */
public class CommunicateResult {
    private byte code = -1;
    private byte[] result;

    public byte getCode() { return code; }
    public void setCode(byte code) { this.code = code; }
    public byte[] getResult() { return result; }
    public void setResult(byte[] result) { this.result = result; }
}
