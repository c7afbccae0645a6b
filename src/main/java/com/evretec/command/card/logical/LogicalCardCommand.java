package com.evretec.command.card.logical;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;

/**
 * Memory cards (commands E6-xx): search, power, and the read, write and password operations.
 */
public class LogicalCardCommand extends BaseCommand {
	private static LogicalCardCommand instance;

	public static LogicalCardCommand getInstance() {
		if (instance == null) {
			instance = new LogicalCardCommand();
		}
		return instance;
	}

	private byte[] send(int cmd, byte[] param) throws SDKException {
		CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE6, (byte) cmd }, param, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			throw new SDKException(response.getRespCode());
		}
		return response.getParams();
	}

	/** The type of the card found in the slot (2, 4 or 6), or 0xFF with none. */
	public int searchCard(byte slot) throws SDKException {
		return send(0x01, new byte[] { slot })[0] & 0xFF;
	}

	/** Powers the card up (1) or down (2): 0 on success. */
	public int setPower(byte slot, byte mode) throws SDKException {
		return send(0x02, new byte[] { slot, mode })[0] & 0xFF;
	}

	/** The status byte and an LLVAR of the data read. */
	public byte[] communicate(byte slot, byte operation, byte cardType, byte[] address, byte[] length, byte[] data)
			throws SDKException {
		byte[] param = new byte[7 + 2 + (data == null ? 0 : data.length)];
		param[0] = slot;
		param[1] = operation;
		param[2] = cardType;
		int pos = appandFIXEDBuffer(param, 3, address);
		pos = appandFIXEDBuffer(param, pos, length);
		appendLLVARBuffer(param, pos, data == null ? new byte[0] : data);
		return send(0x03, param);
	}
}
