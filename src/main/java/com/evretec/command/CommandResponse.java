/*
 * Holds one decoded reply from the serial channel: executeId is the status that SerialCommandPort
 * checks, with 0 meaning success, while respCode, respCmd and params carry the rest of the reply.
 */
package com.evretec.command;

import java.util.Arrays;

public class CommandResponse {
    /**
     * Starts at -9999, a nonzero value, so a response whose id is never set fails the caller's
     * nonzero check and maps to the generic error.
     */
    private int executeId = -9999;
    private String respCode = "";
    private byte respCmd;
    /**
     * The array is stored and returned by reference, not copied, and toString prints null while it
     * is unset.
     */
    private byte[] params = null;

    public int getExecuteId() {
        return executeId;
    }

    public CommandResponse setExecuteId(int executeId) {
        this.executeId = executeId;
        return this;
    }

    public CommandResponse setRespCode(String code) {
        this.respCode = code;
        return this;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCmd(byte cmd) {
        this.respCmd = cmd;
    }

    public byte getRespCmd() {
        return respCmd;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public byte[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "RespResult [execute_id=" + executeId
                + ", respCode=" + respCode
                + ", respCmd=" + respCmd + ", params="
                + Arrays.toString(params) + "]";
    }

}
