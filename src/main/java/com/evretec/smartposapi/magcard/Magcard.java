/*
 * Drives the magnetic stripe reader and card search through the `CmdMagcard` command singleton.
 * Stripe tracks can be read in plain form, encrypted, or both merged into one `CardInfo`. The
 * three search methods (`readM1Card`, `search`, `searchCard`) each reset the terminal first. Each
 * then decodes the same reply layout: byte 0 is the card type, byte 1 the status, and for
 * contactless cards bytes 2–3 give a length for the serial data that starts at byte 4. The `Mag_*`
 * methods open, close or poll the reader and print exceptions instead of throwing them.
 */
package com.evretec.smartposapi.magcard;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

public class Magcard {
	private static Magcard self;

	/**
	 * Lazily creates the single instance; the private constructor keeps other code from making
	 * more.
	 */
	public static Magcard getInstance() {
		if (self == null) {
			self = new Magcard();
		}
		return self;
	}

	private Magcard() {
	}

	public static final int DONE_BUT_NOT_SWIPE_CARD = 0x12;

	public final static byte MAGNETIC_CARD = 1;// 磁卡
	public static final byte IC_CARD = 2;// 插入式IC卡
	public static final byte MAGNETIC_AND_IC_CARD = 3;// 磁卡和插入式IC卡
	public static final byte NON_CONTACT_CARD = 4;// 非接触式IC卡
	public static final byte NON_CONTACT_AND_MAGNETIC_CARD = 5;// 非接触式IC卡和磁卡
	public static final byte NON_CONTACT_AND_IC_CARD = 6;// 非接触式IC卡和插入式IC卡
	public final static byte NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 7;// 非接触式IC卡和磁卡和插入式IC卡

	public static final byte READ_TRACK_1_DATA = 0x01;// 只读磁道1数据
	public static final byte READ_TRACK_2_DATA = 0x02;// 只读磁道2数据
	public static final byte READ_TRACK_1_2_DATA = 0x03;// 读磁道1,磁道2数据
	public static final byte READ_TRACK_3_DATA = 0x04;// 只读磁道3数据
	public static final byte READ_TRACK_1_3_DATA = 0x05;// 读磁道1,磁道3数据
	public static final byte READ_TRACK_2_3_DATA = 0x06;// 读磁道2,磁道3数据
	public static final byte READ_TRACK_1_2_3_DATA = 0x07;// 读磁道1,磁道2,磁道3数据

	public static final int SEARCH_RESULT_FAILED = -1;
	public static final int SEARCH_RESULT_READ_CARD_SUCCESS = 1;
	public static final int SEARCH_RESULT_IC_CARD_INSERTED = 2;
	public static final int SEARCH_RESULT_SERCH_NON_CONTACT = 4;
	public static final int SEARCH_RESULT_FIND_NON_CONTAC_M1_CARD = 8;

	// 算法模式
	public final static byte ALGORITHM_MODE_ECB = 0x00;
	public final static byte ALGORITHM_MODE_CBC = 0x01;

	// 密钥模式
	public final static byte KEY_MODE_MK_SK = (byte) 0xFF;
	public final static byte KEY_MODE_DUKPT = 0x01;
	public final static byte KEY_MODE_FIXED = 0x02;

	public static final int ALREADY_SWIPE = 0;// 已经刷卡

	// 加密算法
	public static final byte ENCRYPTION_ALGORITHM_ECB = 0x01;
	public static final byte ENCRYPTION_ALGORITHM_WELBERA = 0x03;
	public static final byte ENCRYPTION_ALGORITHM_BOX = 0x07;

	/**
	 * 读磁条卡，密文输出，同时附带明文磁道数据。
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @throws SDKException
	 */
	public CardInfo read(byte keyIndex) throws SDKException {
		// Fixed inputs for the encrypted read: a constant random number, zero-filled serial number
		// and KSN buffers, no password limit and no LRC check.
		byte[] randomNum = new byte[] { 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00,
				0x00 };
		int alg = Magcard.ENCRYPTION_ALGORITHM_ECB;
		// 7 equals `READ_TRACK_1_2_3_DATA`, so all three tracks are requested.
		byte readMode = 7;
		byte[] interfaceDeviceSNBytes = new byte[8];
		byte pinPadMode = 0;
		byte[] ksn = new byte[12];
		byte[] passwordLimit = null;
		boolean isNeedCheckLrc = false;
		// The plain read runs first and the encrypted read second. Both are separate reader
		// commands, and a failure in either ends the method with that exception.
		CardInfo cardInfo1 = CmdMagcard.getInstance().readTrackUnEncrypt(false);
		CardInfo cardInfo = CmdMagcard.getInstance().readTrackDataWithEncrypted(Magcard.KEY_MODE_MK_SK, readMode,
				randomNum, (byte) alg, keyIndex, interfaceDeviceSNBytes, ksn, pinPadMode, passwordLimit,
				isNeedCheckLrc);

		// Plain tracks from the first read replace whatever track fields the encrypted result
		// held, so the caller gets ciphertext and plaintext in one object.
		cardInfo.setTk1(cardInfo1.getTk1());
		cardInfo.setTk2(cardInfo1.getTk2());
		cardInfo.setTk3(cardInfo1.getTk3());

		return cardInfo;
	}

	/**
	 * 读M1非接触卡，同时获取卡号。
	 * 
	 * @return String 卡号
	 * @throws SDKException
	 */
	public String readM1Card(int outTime) throws SDKException {
		// 终端复位
		TerminalManager.getInstance().reset();
		// 开始查找卡片（可一次查找多种或单种卡片）
		byte[] result = CmdMagcard.getInstance().searchCard(Magcard.NON_CONTACT_CARD, outTime);
		// Replies that are null or shorter than two bytes give null, as do any card type other
		// than `NON_CONTACT_CARD`.
		if (result != null && result.length > 1) {
			byte cardType = result[0];
			byte searchStatus = result[1];

			switch (cardType) {
			case NON_CONTACT_CARD: // 寻到非接触卡
				// Only status 0x44 yields a card number. Other statuses leave the switch and
				// return null.
				if (searchStatus == (byte) 0x44) {
					if (result.length < 4) {
						return null;
					}
					// Bytes 2 and 3 hold the length field read by `llvar2Len`, and the number
					// bytes follow from offset 4.
					int numberLen = LengthUtil.llvar2Len(result[2], result[3]);
					System.out.println("numberLen : " + numberLen);
					byte numberBytes[] = new byte[numberLen];
					System.arraycopy(result, 4, numberBytes, 0, numberLen);
					String cardNumber = StringUtil.byte2HexStr(numberBytes);
					return cardNumber;
				}
			}
		}
		return null;
	}

	/**
	 * 读磁条卡，密文输出。
	 * 
	 * @param keyMode
	 *            密钥类型 参考：keyMode 常量。
	 * @param readMode
	 *            读卡类型 参考：READ_TRACK_1_2_3_DATA 常量。
	 * @param randomNumber
	 *            随机数
	 * @param encryAlg
	 *            加密算法 参考：ENCRYPTION_ALGORITHM_ECB 常量。
	 * @param keyIndex
	 *            密钥索引
	 * @param interfaceEquipmentSerialNo
	 *            设备唯一标志
	 * @param ksn
	 *            密钥序列号
	 * @param pinPadMode
	 *            密码输入模式
	 * @param passwordLimit
	 *            输入密码限制条件
	 * @param isCheckLrc
	 *            是否校验LRC
	 * @return 磁道密钥等数据。
	 * @throws SDKException
	 */
	public CardInfo readTrackDataWithEncrypted(byte keyMode, byte readMode, byte[] randomNumber, byte encryAlg,
			byte keyIndex, byte[] interfaceEquipmentSerialNo, byte[] ksn, byte pinPadMode, byte[] passwordLimit,
			boolean isCheckLrc) throws SDKException {

		// Passes every argument unchanged to the command layer.
		return CmdMagcard.getInstance().readTrackDataWithEncrypted(keyMode, readMode, randomNumber, encryAlg, keyIndex,
				interfaceEquipmentSerialNo, ksn, pinPadMode, passwordLimit, isCheckLrc);
	}

	public CardInfo readUnEncryptTrack() throws SDKException {
		boolean con = false;
		return CmdMagcard.getInstance().readTrackUnEncrypt(con);
	}

	public CardInfo readUnEncryptTrack(boolean con) throws SDKException {
		return CmdMagcard.getInstance().readTrackUnEncrypt(con);
	}

	/**
	 * 寻卡
	 * 
	 * @param cardMode
	 * @param checkoutTime
	 * @return 1 ： SEARCH_RESULT_READ_CARD_SUCCESS:检测刷卡成功. 2 ：
	 *         SEARCH_RESULT_IC_CARD_INSERTED:IC卡已插入. 4 ：
	 *         SEARCH_RESULT_SERCH_NON_CONTACT :检测到非接触卡A或B. 8 ：
	 *         SEARCH_RESULT_FIND_NON_CONTAC_M1_CARD :检测到非接触M1卡 -1 ：
	 *         SEARCH_RESULT_FAILED:检测失败
	 */
	public int search(byte cardMode, int checkoutTime) throws SDKException {
		// 终端复位
		TerminalManager.getInstance().reset();
		// 开始查找卡片（可一次查找多种或单种卡片）
		byte[] bSearch = CmdMagcard.getInstance().searchCard((byte) cardMode, checkoutTime);
		// Mapping: type 1 with status 1 gives 1, and type 1 with any other status gives -1. Type 2
		// gives 2 whatever its status. Type 4 gives 4 for status 0x14 or 0x24 and 8 for 0x44. For
		// example, reply {0x04, 0x44, …} returns 8, while {0x04, 0x34} leaves the switch and
		// returns -1.
		if (bSearch != null && bSearch.length > 1) {
			byte cardId = bSearch[0];
			byte status = bSearch[1];
			switch (cardId) {
			case 0x01:
				if (status == 1)
					return 1; // 成功
				break;

			case 0x02:
				return 2; // ICC插卡通知
				
			case 0x04: // 寻到非接触卡
				if (status == 0x14 || status == 0x24) { // 14/24-----AB类卡
					return 4;
				} else if (status == (byte) 0x44) {
					return 8;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	public int search(int checkoutTime) throws SDKException {
		// The one-argument form always searches for magnetic cards only.
		int cardMode = MAGNETIC_CARD;
		return search((byte) cardMode, checkoutTime);
	}

	/* 返回读卡结果 */
	public SearchResult searchCard(byte cardMode, int checkoutTime) throws SDKException {
		// 终端复位
		TerminalManager.getInstance().reset();
		// 开始查找卡片（可一次查找多种或单种卡片）
		byte[] result = CmdMagcard.getInstance().searchCard((byte) cardMode, checkoutTime);
		// For a reply of at least two bytes a `SearchResult` is always returned. An unrecognised
		// card type gives one with no fields set, and a null or shorter reply gives null.
		if (result != null && result.length > 1) {
			SearchResult searchResult = new SearchResult();
			byte cardType = result[0];
			byte checkStatus = result[1];
			byte[] rfData = null;

			if (cardType == 0x04) {
				searchResult.setSearchRespCode(checkStatus);

				// The serial number is set only when the length bytes are present. The layout is
				// the same as in `readM1Card`.
				if (result.length >= 4) {
					int rfDataLen = LengthUtil.llvar2Len(result[2], result[3]);
					rfData = new byte[rfDataLen];
					System.arraycopy(result, 4, rfData, 0, rfDataLen);
					searchResult.setSerialNo(rfData);
				}
			} else if (cardType == 0x02) {
				// For an inserted IC card the response code is fixed at 0x02 rather than taken
				// from the status byte.
				searchResult.setSearchRespCode((byte) 0x02);
			} else if (cardType == 0x01) {
				searchResult.setSearchRespCode(checkStatus);
			}
			return searchResult;
		}
		return null;
	}
	
	/**
	 * Errors are printed and not passed on, so callers cannot tell whether the reader actually
	 * closed.
	 */
	public void Mag_Close() {
		try {
			CmdMagcard.getInstance().colsedMagCardReader();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	public void Mag_Open() {
		try {
			CmdMagcard.getInstance().openMagCardReader();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	public void Mag_Reset() {
		try {
			// Close then open. If the close throws, the open is skipped and the exception is only
			// printed.
			CmdMagcard.getInstance().colsedMagCardReader();
			CmdMagcard.getInstance().openMagCardReader();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reader's swipe status, or -1 when the command throws.
	 */
	public int Mag_Swiped() {
		try {
			return CmdMagcard.getInstance().getSwipingCardStatus();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void setIsCheckLrc(boolean isNeedCheckLrc) throws SDKException {
		CmdMagcard.getInstance().setCheckLrc(isNeedCheckLrc);
	}

	public boolean stopSearchCard() throws SDKException {
		return CmdMagcard.getInstance().stopSearch();
	}
}
