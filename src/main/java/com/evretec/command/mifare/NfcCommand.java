/*
 * Drives the contactless reader as an NFC reader through E5-xx commands, each sent through the
 * shared serial command port with a 5-second timeout. A reply whose response code is not "00"
 * becomes an SDKException. The power, presence and APDU methods read the first reply byte as a
 * status, where 0 means success. searchRF hands the search to CmdMagcard's contactless status
 * query.
 */
package com.evretec.command.mifare;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.card.rf.NfcCommInfo;

/**
 * The contactless reader as an NFC reader (commands E5-xx): power, presence and APDU exchange.
 */
public class NfcCommand extends BaseCommand {
    private static NfcCommand instance;

    /**
     * Built lazily on the first call, then shared by every caller.
     */
    public static NfcCommand getInstance() {
        if (instance == null) {
            instance = new NfcCommand();
        }
        return instance;
    }

    private byte[] send(int cmd, byte[] param) throws SDKException {
        // The command is the two bytes 0xE5 and cmd.
        CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE5, (byte) cmd }, param, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            throw new SDKException(response.getRespCode());
        }
        return response.getParams();
    }

    /** The card in the field, or null when there is none. */
    public RFSearchResult searchRF(byte mode) throws SDKException {
        return CmdMagcard.getInstance().getRFCardStatus();
    }

    public boolean powerOn(byte cardType) throws SDKException {
        return send(0x01, new byte[] { cardType })[0] == 0x00;
    }

    public boolean powerOff(byte cardType) throws SDKException {
        return send(0x02, new byte[] { cardType })[0] == 0x00;
    }

    public boolean cardExist(byte cardType) throws SDKException {
        return send(0x03, new byte[] { cardType })[0] == 0x00;
    }

    /** Sends an APDU to the card: the status and the card's response. */
    public NfcCommInfo comm(byte cardType, byte[] data) throws SDKException {
        // The params are the card type, a 2-byte BCD length and the APDU, so the buffer is 3 bytes
        // longer than the data; a 5-byte APDU gives an 8-byte buffer.
        byte[] param = new byte[data.length + 3];
        param[0] = cardType;
        appendLLVARBuffer(param, 1, data);
        byte[] params = send(0x04, param);
        NfcCommInfo info = new NfcCommInfo();
        info.setStatus(params[0]);
        // The card's response is read only when the status is 0; otherwise the info carries only
        // the status and no data is set.
        if (params[0] == 0x00) {
            info.setData(getLLVARBuffer(params, 1).data);
        }
        return info;
    }
}
