/*
 * Gives one shared entry point for contact IC cards, contactless (RF) cards and SAM slots, passing
 * each request to the card and magnetic-card command singletons. Status checks, APDU exchange,
 * card detection, init and close are thin wrappers, and `checkCardOn` turns the raw replies into
 * this class's status constants. `checkRfc` and `detection` first wait for the shared
 * `CommandState.busy` flag to clear so they do not overlap a running command. `IsoCommand` starts
 * the card timer, and `close` stops it.
 */
package com.evretec.smartposapi.icc;

import com.evretec.command.b.a.CommandState;
import com.evretec.command.card.CmdCard;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.CardTimerTask;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.emv.emvflow.EMVL2;

public class Icc {
	public final static byte TYPE_ERROR = (byte) 0x99;
	public final static byte IC_CARD_OFF = 0;
	public final static byte IC_CARD_ON = 1;
	public final static byte IC_CARD_POWER_ON = 2;
	public final static byte RFID_CARD_OFF = 16;
	public final static byte RFID_CARD_ON = 17;

	public static final byte IC_CARD = 0x00;// 插入式IC卡
	public static final byte RFID_CARD = 0x01;// 非接触式IC卡

	public static final byte INIT_TYEP_IC = 0;
	public static final byte INIT_TYEP_PSAM1 = 1;
	public static final byte INIT_TYEP_PSAM2 = 2;
	public static final byte INIT_TYEP_PSAM3 = 3;
	public static final byte INIT_TYEP_RF = 4;

	public final static byte ICC_CARD_0 = 0;
	public final static byte ICC_CARD_1 = 1;
	public final static byte ICC_CARD_2 = 2;

	private static Icc self;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static Icc getInstance() {
		if (self == null) {
			self = new Icc();
		}
		return self;
	}

	public int Icc_Ready() throws SDKException {
		return CmdMagcard.getInstance().getInsertCardStatus();
	}

	public byte[] IsoCommand(byte cardMode, byte[] apdu) throws SDKException {
		// The card timer is started before every APDU is sent, and only `close` stops it again.
		CardTimerTask.start(CardTimerTask.TIME, cardMode);
		return CmdCard.getInstance().sendIsoCommand(cardMode, apdu);
	}

	public byte[] QRCode(byte cardMode) throws SDKException {
		return CmdCard.getInstance().readQrCode(cardMode);
	}

	public RFSearchResult RF_Ready() throws SDKException {
		return CmdMagcard.getInstance().getRFCardStatus();
	}

	public byte[] SAMCommond(byte slot, byte cardType, byte[] apdu) throws SDKException {
		return CmdCard.getInstance().sendSamCommand(slot, cardType, apdu);
	}

	/**
	 * 判断IC卡或者非接触卡是否在位
	 * 
	 * @param cardMode
	 *            IC_CARD或RFID_CARD
	 * @return IC_CARD：IC_CARD_OFF、IC_CARD_ON或IC_CARD_POWER_ON。RFID_CARD：RFID_CARD_OFF或RFID_CARD_ON。其他类型或出错：TYPE_ERROR
	 */
	public byte checkCardOn(byte cardMode) {
		// Any `SDKException` thrown by the checks below is printed and falls through to
		// `TYPE_ERROR`, so a failed check looks the same as an unknown card mode.
		try {
			switch (cardMode) {
			case RFID_CARD:
				// `checkRfc` yields 4 or -1. Only -1 maps to `RFID_CARD_OFF`; any other value
				// counts as a card present.
				int status = checkRfc();
				if (status == -1) {
					return RFID_CARD_OFF;
				} else {
					return RFID_CARD_ON;
				}
			case IC_CARD:
				// Always probes slot `ICC_CARD_0`. A first reply byte of 0 means no card, 1 means
				// a card is inserted, and any other value is reported as `IC_CARD_POWER_ON`.
				byte[] bytes = detection(ICC_CARD_0);
				if (bytes[0] == 0) {
					return IC_CARD_OFF;
				} else {
					if (bytes[0] == 1) {
						return IC_CARD_ON;
					} else {
						return IC_CARD_POWER_ON;
					}
				}
			default:
				return TYPE_ERROR;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return TYPE_ERROR;
	}

	/**
	 * 判断RF卡是否在感应区，在则返回4，不在则返回-1
	 */
	public byte checkRfc() throws SDKException {
		// While the EMV flow reports it is in process, a card is reported as present without
		// sending any command to the reader.
		if (EMVL2.getInstance().getProcessState()) {
			return INIT_TYEP_RF;
		}
		long start = System.currentTimeMillis();
		// 等待当前指令结束，超过5秒视为超时
		while (CommandState.busy) {
			try {
				// Polls every 100 ms and checks the timeout only after sleeping, so the wait can
				// run about 5.1 s. An interrupt keeps the flag set and ends the wait.
				Thread.sleep(100);
				if (System.currentTimeMillis() - start > 5000L) {
					throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
			}
		}
		// A non-null RF status result means a card was found. The value -1 still fits the `byte`
		// return type.
		if (CmdMagcard.getInstance().getRFCardStatus() != null) {
			return INIT_TYEP_RF;
		} else {
			return -1;
		}
	}

	public boolean close(byte cardMode) throws SDKException {
		CardTimerTask.stop();
		return CmdCard.getInstance().closeCard(cardMode);
	}

	public byte[] detection(byte cardMode) throws SDKException {
		long start = System.currentTimeMillis();
		// 等待当前指令结束，超过5秒视为超时
		while (CommandState.busy) {
			try {
				Thread.sleep(100);
				if (System.currentTimeMillis() - start > 5000L) {
					throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
			}
		}
		// The detect time is fixed at 0x05 for every call.
		byte detectTime = (byte) 0x05;
		return CmdCard.getInstance().detectCard(cardMode, detectTime);
	}

	public byte[] iccInit(byte cardMode) throws SDKException {
		try {
			return CmdCard.getInstance().initCard(cardMode);
		} catch (SDKException e) {
			// Only the error code equal to the first element of `TERMINAL_CMD_RSP_CODE_ERR_OTHER`
			// becomes a null return. Every other failure is rethrown.
			if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0].equals(e.getErrCode())) {
				return null;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Unlike `iccInit`, every exception from `initCard` reaches the caller.
	 */
	public byte[] init(byte type) throws SDKException {
		return CmdCard.getInstance().initCard(type);
	}
}
