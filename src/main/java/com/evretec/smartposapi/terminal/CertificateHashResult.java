package com.evretec.smartposapi.terminal;

/**
 * The agency certificate hash the co-processor keeps (command 7F-01): its status byte and value.
 */
public class CertificateHashResult {
    private byte status;
    private byte[] hashValue;

    public byte getStatus() { return status; }
    public void setStatus(byte status) { this.status = status; }
    public byte[] getHashValue() { return hashValue; }
    public void setHashValue(byte[] hashValue) { this.hashValue = hashValue; }
}
