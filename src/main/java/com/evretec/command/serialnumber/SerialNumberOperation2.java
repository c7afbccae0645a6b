/*
 * Sends the 2D-group key commands to the terminal and reads their replies. Methods pack fixed
 * bytes and, where needed, length-prefixed fields with appendLLVARBuffer, and send them through
 * Transfer.translate with the arguments 2000 and 0. Any response code other than
 * TERMINAL_CMD_RSP_CODE_OK[0] becomes an SDKException carrying that code. Most boolean results are
 * true only when the first reply byte is 0x00; sendKeyData instead returns true for any accepted
 * code.
 */
package com.evretec.command.serialnumber;

import android.util.Log;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;

public class SerialNumberOperation2 extends BaseCommand {
    private static SerialNumberOperation2 instance;

    private SerialNumberOperation2() {}

    public static SerialNumberOperation2 getInstance() {
        // Checked both before and after taking the class lock, so only the first calls
        // synchronize.
        if (instance == null) {
            synchronized (SerialNumberOperation2.class) {
                if (instance == null) {
                    instance = new SerialNumberOperation2();
                }
            }
        }
        return instance;
    }

    /**
     * @cmd 2D-06
     */
    public boolean isEncryptKeyExist() throws SDKException {
        Log.d("SerialNumberOperation",  "isEncryptKeyExist run");
        byte cmd[] = new byte[]{0x2D, 0x06};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        // Null or empty params count as false, as does any status byte other than 0x00.
        return response.getParams() != null
                && response.getParams().length > 0
                && response.getParams()[0] == 0x00;
    }

    /**
     * @cmd 2D-02
     */
    public boolean writeEncryptKey(byte n2, byte n3, byte[] n4) throws SDKException {
        if (n4 == null) {
            return false;
        }
        byte cmd[] = new byte[]{0x2D, 0x02};
        // Two fixed bytes, plus n4 with two extra bytes for its length-prefixed field; for
        // example, a 16-byte n4 gives 20.
        byte[] sendBuffer = new byte[4 + n4.length];
        sendBuffer[0] = n2;
        sendBuffer[1] = n3;
        appendLLVARBuffer(sendBuffer,2,n4);
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        return response.getParams() != null
                && response.getParams().length > 0
                && response.getParams()[0] == 0x00;
    }

    /**
     * @cmd 2D-03
     */
    public boolean writeKeyBlock(byte n1, byte n2, byte[] n3, byte[] n4, byte[] n5) throws SDKException {
        // A null n3 or n4 returns false with nothing sent; n5 may be null, and its field is then
        // sized with zero data bytes.
        if (n3 == null ||n4 == null ) {
            return false;
        }
        byte cmd[] = new byte[]{0x2D, 0x03};
        // n5 is optional
        int n5Length = n5 == null ? 0 : n5.length;
        // Two fixed bytes, then three length-prefixed fields of two extra bytes each. Example: n3
        // of 16 bytes, n4 of 8 and a null n5 give 16+4+2+8+2+0 = 32.
        byte[] sendBuffer = new byte[n3.length + 4 + 2 + n4.length + 2 + n5Length];
        sendBuffer[0] = n1;
        sendBuffer[1] = n2;
        // Each appendLLVARBuffer result becomes the offset for the next call, so n3, n4 and n5
        // follow in that order from offset 2.
        appendLLVARBuffer(sendBuffer, appendLLVARBuffer(sendBuffer, appendLLVARBuffer(sendBuffer, 2,n3),n4),n5);
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        return response.getParams() != null
                && response.getParams().length > 0
                && response.getParams()[0] == 0x00;
    }

    /**
     * @cmd 2D-05
     */
    public boolean writeKeyData(byte n1, byte[] n2, byte[] n3) throws SDKException {
        if (n2 == null ||n3 == null ) {
            return false;
        }
        byte cmd[] = new byte[]{0x2D, 0x05};
        // One fixed byte plus two length-prefixed fields; for example, n2 of 3 bytes and n3 of 4
        // give 3+4+5 = 12.
        byte[] sendBuffer = new byte[ n2.length+n3.length + 5];
        sendBuffer[0] = n1;
        appendLLVARBuffer(sendBuffer, appendLLVARBuffer(sendBuffer, 1,n2),n3);
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        return response.getParams() != null
                && response.getParams().length > 0
                && response.getParams()[0] == 0x00;
    }

    /**
     * @cmd 2D-01
     */
    public byte[] readKeyData(byte n1, byte n2) throws SDKException {

        byte cmd[] = new byte[]{0x2D, 0x01};
        byte[] sendBuffer = new byte[]{n1, n2};
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        // Returns the reply parameters unchanged, which may be null; no status byte is checked.
        return response.getParams();
    }

    /**
     * @cmd 2D-04
     */
    public byte[] readEncryptedKey(byte n1, byte n2, byte[] n3) throws SDKException {
        if (n3 == null) {
            return null;
        }
        byte cmd[] = new byte[]{0x2D, 0x04};
        byte[] sendBuffer = new byte[4 + n3.length];
        sendBuffer[0] = n1;
        sendBuffer[1] = n2;
        appendLLVARBuffer(sendBuffer, 2,n3);
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        byte[] buf = response.getParams();
        // The key is read as a length-prefixed field at offset 1, after the status byte. Null is
        // returned for a null n3, a status other than 0x00, or a reply of one byte or less.
        if (buf != null
                && buf.length > 1
                && buf[0] == 0x00) {
            return getLLVARBuffer(buf, 1).data;
        }
        return null;
    }

    /**
     * 发送密钥数据，只检查响应码
     * @cmd 2D-05
     */
    public boolean sendKeyData(byte n1, byte[] n2, byte[] n3) throws SDKException {
        byte cmd[] = new byte[]{0x2D, 0x05};
        // Unlike writeKeyData, null arrays are not rejected here, so a null n2 or n3 throws
        // NullPointerException, and the reply's status byte is ignored.
        byte[] sendBuffer = new byte[ n2.length+n3.length + 5];
        sendBuffer[0] = n1;
        appendLLVARBuffer(sendBuffer, appendLLVARBuffer(sendBuffer, 1,n2),n3);
        CommandResponse response = Transfer.getInstance().translate(cmd, sendBuffer, 2000, 0);

        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            throw new SDKException(response.getRespCode());
        }
        return true;
    }

}
