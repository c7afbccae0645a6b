package com.evretec.command.magcard;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.utils.StringUtil;

/**
 * The card readers' search and the magnetic stripe reader (commands E1-xx): open and close the
 * reader, swipe, chip and contactless presence, track data plain or encrypted with a PIN pad key,
 * and the search for a card of the given kinds (1 stripe, 2 chip, 4 contactless).
 */
public class CmdMagcard extends BaseCommand {
	private static CmdMagcard instance;

	public static CmdMagcard getInstance() {
		if (instance == null) {
			instance = new CmdMagcard();
		}
		return instance;
	}

	private byte[] send(int cmd, byte[] param, int timeout) throws SDKException {
		CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE1, (byte) cmd }, param, timeout, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			throw new SDKException(response.getRespCode());
		}
		return response.getParams();
	}

	public void openMagCardReader() throws SDKException {
		send(0x01, null, 2000);
	}

	public void colsedMagCardReader() throws SDKException {
		send(0x02, null, 2000);
	}

	/** 0 when a card was swiped, 1 while none was. */
	public int getSwipingCardStatus() throws SDKException {
		return send(0x03, null, 2000)[0];
	}

	/** The tracks as read; con is kept for the callers, the reader keeps the swipe either way. */
	public CardInfo readTrackUnEncrypt(boolean con) throws SDKException {
		byte[] params = send(0x04, null, 2000);
		if (params[0] != 0x00) {
			throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		CardInfo info = new CardInfo();
		LLVARBufferQueue tk1 = getLLVARBuffer(params, 1);
		LLVARBufferQueue tk2 = getLLVARBuffer(params, tk1.offset);
		info.setTk1(StringUtil.byteToStr(tk1.data));
		info.setTk2(StringUtil.byteToStr(tk2.data));
		info.setTk3(StringUtil.byteToStr(getLLVARBuffer(params, tk2.offset).data));
		return info;
	}

	/** The tracks of readMode (bits 1, 2, 4) encrypted by the PIN pad key keyIndex, as hex. */
	public CardInfo readTrackDataWithEncrypted(byte keyMode, byte readMode, byte[] randomNumber, byte encryAlg,
			byte keyIndex, byte[] interfaceEquipmentSerialNo, byte[] ksn, byte pinPadMode, byte[] passwordLimit,
			boolean isCheckLrc) throws SDKException {
		byte[] param = new byte[8 + randomNumber.length + interfaceEquipmentSerialNo.length + ksn.length
				+ (passwordLimit == null ? 0 : passwordLimit.length) + 6];
		param[0] = keyMode;
		param[1] = readMode;
		int pos = appendLLVARBuffer(param, 2, randomNumber);
		param[pos++] = encryAlg;
		param[pos++] = keyIndex;
		pos = appendLLVARBuffer(param, pos, interfaceEquipmentSerialNo);
		pos = appendLLVARBuffer(param, pos, ksn);
		param[pos++] = pinPadMode;
		pos = appendLLVARBuffer(param, pos, passwordLimit == null ? new byte[0] : passwordLimit);
		param[pos] = (byte) (isCheckLrc ? 1 : 0);
		byte[] params = send(0x05, param, 5000);
		if (params[0] != 0x00) {
			throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		CardInfo info = new CardInfo();
		LLVARBufferQueue tk1 = getLLVARBuffer(params, 1);
		LLVARBufferQueue tk2 = getLLVARBuffer(params, tk1.offset);
		info.setEncryptedTk1(StringUtil.byte2HexStr(tk1.data));
		info.setEncryptedTk2(StringUtil.byte2HexStr(tk2.data));
		info.setEncryptedTk3(StringUtil.byte2HexStr(getLLVARBuffer(params, tk2.offset).data));
		return info;
	}

	/**
	 * Searches for a card of the kinds in cardMode: {1, 1} a swipe, {2, 1} a chip card, {4, type,
	 * LLVAR serial number} a contactless card. With none there, the terminal answers a timeout.
	 */
	public byte[] searchCard(byte cardMode, int timeout) throws SDKException {
		byte[] param = new byte[] { cardMode, (byte) (timeout >> 24), (byte) (timeout >> 16), (byte) (timeout >> 8), (byte) timeout };
		return send(0x06, param, timeout + 2000);
	}

	public boolean stopSearch() throws SDKException {
		send(0x07, null, 2000);
		return true;
	}

	public void setCheckLrc(boolean isNeedCheckLrc) throws SDKException {
		send(0x08, new byte[] { (byte) (isNeedCheckLrc ? 1 : 0) }, 2000);
	}

	/** 2 when a chip card is inserted, 0 when none is. */
	public int getInsertCardStatus() throws SDKException {
		return send(0x09, null, 2000)[0];
	}

	/** The contactless card in the field, or null when there is none. */
	public RFSearchResult getRFCardStatus() throws SDKException {
		byte[] params = send(0x0A, null, 2000);
		if (params[0] != 0x00) {
			return null;
		}
		RFSearchResult result = new RFSearchResult();
		result.setCaryType(params[1]);
		LLVARBufferQueue snr = getLLVARBuffer(params, 2);
		LLVARBufferQueue atqa = getLLVARBuffer(params, snr.offset);
		result.setSNR(snr.data);
		result.setATQA(atqa.data);
		result.setInfo(getLLVARBuffer(params, atqa.offset).data);
		return result;
	}
}
