/*
 * Drives a device-side exchange over the shared Transfer channel. The check and send methods each
 * issue one 0x2b-prefixed command and turn any non-OK response code into an SDKException.
 * dispatchResponse instead waits for messages the device pushes and routes them to the registered
 * callback, replying to the device where a case sends a reply. Result messages end the dispatch,
 * while the data requests 0x09 and 0x0a loop back into another wait. setCallback must be called
 * before dispatching, because with no callback every pushed message is read and dropped without a
 * reply.
 */
package com.evretec.command.device;

import com.evretec.command.CommandBase;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.GMSSLK21MainModeCallback;
import com.evretec.utils.StringUtil;

public class MainModeController extends CommandBase {

    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static MainModeController instance;

    /**
     * Receives the pushed messages in dispatchResponse; while null, messages are read but ignored.
     */
    private GMSSLK21MainModeCallback callback;

    private MainModeController() {

    }

    public static MainModeController getInstance() {
        if (MainModeController.instance == null) {
            instance = new MainModeController();
        }

        return instance;
    }

    public void dispatchResponse() throws SDKException {
        // Passes no command or payload, so this call only waits for the next message from the
        // device.
        CommandResponse resp = Transfer.getInstance().translate(null, null, 30 * 1000, 2);

        switch (resp.getRespCmd()) {
            case 0x03: {
                if (callback != null) {
                    // A first parameter byte of 0 means initialisation succeeded; any other value
                    // reports failure.
                    boolean isSuccess = resp.getParams()[0] == 0;

                    // Replies before notifying, whereas the 0x05 and 0x07 cases notify first and
                    // then reply with their own command bytes echoed.
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                    callback.onInitResultCallback(isSuccess);
                }
            }
            return;

            case 0x05: {
                if (callback != null) {
                    // The parameters start with a length-prefixed field, and only its data reaches
                    // the callback.
                    Buffer bufResp = getLLVARBuffer(resp.getParams(), 0);

                    callback.onSendResultCallback(bufResp.data);
                    Transfer.getInstance().translate(new byte[]{0x2b, 0x05}, null, 30, 1);
                }
            }
            return;

            case 0x07: {
                if (callback != null) {
                    Buffer bufResp = getLLVARBuffer(resp.getParams(), 0);

                    callback.onReceiveResultCallback(bufResp.data);
                    Transfer.getInstance().translate(new byte[]{0x2b, 0x07}, null, 30, 1);
                }
            }
            return;

            case 0x09: {
                if (callback != null) {
                    Buffer bufResp = getLLVARBuffer(resp.getParams(), 0);

                    callback.onSendCallback(bufResp.data);
                    Transfer.getInstance().translate(new byte[]{}, null, 30, 1);
                    // break leaves the switch and reaches the recursive wait below, so the
                    // exchange goes on; with no callback the case returns instead.
                    break;
                }
            }
            return;

            case 0x0a: {
                if (callback != null) {
                    // A 4-byte fixed field holds the requested length, which is parsed as a
                    // decimal number; text that is not a number makes Integer.valueOf throw
                    // NumberFormatException.
                    Buffer bufResp = getFIXBuffer(resp.getParams(), 4, 0);

                    int length = Integer.valueOf(StringUtil.byteToStr(bufResp.data));
                    if (length < 0) {
                        throw new SDKException(resp.getRespCode());
                    }
                    byte[] data = new byte[length];
                    byte[] sendData = new byte[data.length + 2];

                    // The empty buffer is handed to the callback to fill, then packed behind a
                    // length prefix; a length of 16 gives an 18-byte reply.
                    callback.onReceiveCallback(length, data);

                    appendLLVARBuffer(sendData, 0, data);

                    Transfer.getInstance().translate(new byte[]{0x2b, 0x0a}, sendData, 30, 1);
                    break;
                }
            }
            return;

            default:
                return;
        }

        // Data requests from the device are followed by further messages, so keep listening
        dispatchResponse();
    }

    public void setCallback(GMSSLK21MainModeCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true only for an OK response whose first parameter byte is 0, false for an OK
     * response with missing or other parameters, and throws for any other response code.
     */
    public boolean checkReady() throws SDKException {
        byte[] cmd = new byte[]{0x2b, 0x02};

        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] params = resp.getParams();

            return params != null && params.length > 0 && params[0] == 0;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * The payload is the given command byte followed by the length-prefixed data, so 5 data bytes
     * make an 8-byte payload. The method throws on a non-OK response code, so it never returns
     * false.
     */
    public boolean sendPrefixed(byte command, byte[] data) throws SDKException {
        byte[] cmd = new byte[]{0x2b, 0x01};
        byte[] sendData = new byte[data.length + 3];

        sendData[0] = command;
        appendLLVARBuffer(sendData, 1, data);

        CommandResponse resp = Transfer.getInstance().translate(cmd, sendData, 10 * 1000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * Sends the data length-prefixed with no leading command byte; as with the other senders, a
     * non-OK response code throws.
     */
    public boolean sendPayload(byte[] data) throws SDKException {
        byte[] cmd = new byte[]{0x2b, 0x04};
        byte[] sendData = new byte[data.length + 2];

        appendLLVARBuffer(sendData, 0, data);

        CommandResponse resp = Transfer.getInstance().translate(cmd, sendData, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * Carries no payload and shares its command bytes with the reply to a pushed 0x05 result.
     */
    public boolean sendFinish() throws SDKException {
        byte[] cmd = new byte[]{0x2b, 0x05};

        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * Carries no payload; a non-OK response code throws instead of returning false.
     */
    public boolean sendCancel() throws SDKException {
        byte[] cmd = new byte[]{0x2b, 0x08};

        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }
}
