package com.evretec.command.card;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.command.scanner.ScannerCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * The contact card readers (commands E3-xx): the chip card (mode 0), the PSAM slots (1 to 3) and
 * the contactless card as a chip card (4), and the ID card reader.
 */
public class CmdCard extends BaseCommand {
	private static CmdCard instance;

	public static CmdCard getInstance() {
		if (instance == null) {
			instance = new CmdCard();
		}
		return instance;
	}

	private byte[] send(int cmd, byte[] param, int timeout) throws SDKException {
		CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE3, (byte) cmd }, param, timeout, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			throw new SDKException(response.getRespCode());
		}
		return response.getParams();
	}

	/** Powers the card up; its answer to reset. With no card the terminal answers "ff". */
	public byte[] initCard(byte cardMode) throws SDKException {
		return getLLVARBuffer(send(0x01, new byte[] { cardMode }, 5000), 0).data;
	}

	public boolean closeCard(byte cardMode) throws SDKException {
		send(0x02, new byte[] { cardMode }, 2000);
		return true;
	}

	/** {0} no card, {1} a card, {2} a card powered up. */
	public byte[] detectCard(byte cardMode, byte detectTime) throws SDKException {
		return send(0x03, new byte[] { cardMode, detectTime }, 2000 + detectTime * 1000);
	}

	/** The card's response APDU, status word included. */
	public byte[] sendIsoCommand(byte cardMode, byte[] apdu) throws SDKException {
		byte[] param = new byte[apdu.length + 3];
		param[0] = cardMode;
		appendLLVARBuffer(param, 1, apdu);
		return response(send(0x04, param, 10000));
	}

	public byte[] sendSamCommand(byte slot, byte cardType, byte[] apdu) throws SDKException {
		byte[] param = new byte[apdu.length + 4];
		param[0] = slot;
		param[1] = cardType;
		appendLLVARBuffer(param, 2, apdu);
		return response(send(0x05, param, 10000));
	}

	private byte[] response(byte[] params) throws SDKException {
		if (params[0] != 0x00) {
			throw new SDKException(StringUtil.byte2HexStr(params[0]));
		}
		return getLLVARBuffer(params, 1).data;
	}

	public byte[] readQrCode(byte cardMode) throws SDKException {
		return ScannerCommand.getInstance().readQRCode(cardMode);
	}

	public byte[] checkCard(byte cardMode, byte exitCardTime) throws SDKException {
		return detectCard(cardMode, exitCardTime);
	}

	public boolean iccPowerDown(byte cardMode) throws SDKException {
		return closeCard(cardMode);
	}

	public byte[] iccPowerUp(byte cardMode) throws SDKException {
		return initCard(cardMode);
	}

	public byte[] isoCommand(byte cardMode, byte[] apdu) throws SDKException {
		return sendIsoCommand(cardMode, apdu);
	}

	public byte[] samCommand(byte slot, byte cardType, byte[] apdu) throws SDKException {
		return sendSamCommand(slot, cardType, apdu);
	}

	public boolean isIDCardPoweredUp() throws SDKException {
		return send(0x07, null, 2000)[0] == 0x00;
	}

	/** True when an ID card lies on the reader. */
	public boolean isIDCardReady() throws SDKException {
		return send(0x08, null, 2000)[0] == 0x00;
	}

	public boolean idCardPowerOff() throws SDKException {
		send(0x09, new byte[] { 0 }, 2000);
		return true;
	}

	public boolean idCardPowerOn() throws SDKException {
		send(0x09, new byte[] { 1 }, 2000);
		return true;
	}

	/** The ID card's fields; with no card within time seconds the terminal answers a timeout. */
	public IDCardInfo readIDCard(int time) throws SDKException {
		return idCardInfo(send(0x0A, new byte[] { (byte) time }, time * 1000 + 2000));
	}

	/** The ID card's fields, or null when none lies on the reader. */
	public IDCardInfo searchIDCard() throws SDKException {
		return idCardInfo(send(0x0B, null, 2000));
	}

	private IDCardInfo idCardInfo(byte[] params) {
		if (params[0] != 0x00) {
			return null;
		}
		String[] fields = new String[6];
		for (int i = 0, offset = 1; i < fields.length; i++) {
			LLVARBufferQueue field = getLLVARBuffer(params, offset);
			fields[i] = StringUtil.byteToGBK(field.data);
			offset = field.offset;
		}
		return new IDCardInfo(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
	}
}
