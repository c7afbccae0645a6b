package com.evretec.command.mifare;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.rf.MifarePlusCommInfo;

/**
 * Mifare Plus cards (commands E4-xx). Most replies are a status byte (0 success, 1 failure) and
 * an LLVAR of data.
 */
public class MifarePlusCommand extends BaseCommand {
    private static MifarePlusCommand instance;

    public static MifarePlusCommand getInstance() {
        if (instance == null) {
            instance = new MifarePlusCommand();
        }
        return instance;
    }

    private byte[] send(int cmd, byte[] param) throws SDKException {
        CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE4, (byte) cmd }, param, 5000, 0);
        if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            throw new SDKException(response.getRespCode());
        }
        return response.getParams();
    }

    private MifarePlusCommInfo info(byte[] params) {
        MifarePlusCommInfo info = new MifarePlusCommInfo();
        info.setRespCode(params[0]);
        info.setData(getLLVARBuffer(params, 1).data);
        return info;
    }

    private byte[] concat(byte[] head, byte[]... fields) {
        int length = head.length;
        for (byte[] field : fields) length += 2 + (field == null ? 0 : field.length);
        byte[] out = new byte[length];
        System.arraycopy(head, 0, out, 0, head.length);
        int pos = head.length;
        for (byte[] field : fields) pos = appendLLVARBuffer(out, pos, field == null ? new byte[0] : field);
        return out;
    }

    public byte init() throws SDKException {
        return send(0x01, null)[0];
    }

    /** The card in the field: status 0 and its serial number, else status 1. */
    public MifarePlusCommInfo checkCard() throws SDKException {
        return info(send(0x02, null));
    }

    /** Activates the card (ISO 14443-4): its ATS. */
    public MifarePlusCommInfo activate() throws SDKException {
        return info(send(0x03, null));
    }

    /** The card's security level as data. */
    public MifarePlusCommInfo getCardState() throws SDKException {
        return info(send(0x04, null));
    }

    /** Sets the sector's AES keys A and B (16 bytes each). */
    public byte writeKey(byte sector, byte[] keyA, byte[] keyB) throws SDKException {
        return send(0x05, concat(new byte[] { sector }, keyA, keyB))[0];
    }

    /** Commits the sector's keys. */
    public byte finishWriteKey(byte sector) throws SDKException {
        return send(0x06, new byte[] { sector })[0];
    }

    /** Authenticates with key data for the key at pskID (sector, key type). */
    public MifarePlusCommInfo authenticate(byte authType, byte level, byte keyType, byte[] pskID, byte[] data, byte[] ks,
            byte[] kt) throws SDKException {
        return info(send(0x07, concat(new byte[] { authType, level, keyType }, pskID, data, ks, kt)));
    }

    /** Reads (operType 0) or writes (1) a 16-byte block with the key of keyType of its sector. */
    public MifarePlusCommInfo operateBlock(byte operType, byte authType, byte block, byte needMAC, byte[] key, byte keyType,
            byte[] data) throws SDKException {
        byte[] head = new byte[] { operType, authType, block, needMAC };
        byte[] param = concat(head, key);
        byte[] tail = concat(new byte[] { keyType }, data);
        byte[] all = new byte[param.length + tail.length];
        System.arraycopy(param, 0, all, 0, param.length);
        System.arraycopy(tail, 0, all, param.length, tail.length);
        return info(send(0x08, all));
    }

    /** Adds (operType 0) to or takes (1) from a value block: data is the block and a 4-byte value. */
    public byte operateData(byte operType, byte authType, byte[] key, byte[] data) throws SDKException {
        return send(0x09, concat(new byte[] { operType, authType }, key, data))[0];
    }

    public byte powerOff() throws SDKException {
        return send(0x0A, null)[0];
    }
}
