/*
 * Exercises the contact-card, ID-card and scanner controllers against the card objects in the
 * coprocessor package, whose static fields decide what is present. removeCards restores the
 * defaults after each test: chip card inserted, no ID card and no QR code.
 */
package com.evretec.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evretec.command.card.IDCardInfo;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import coprocessor.Cards;
import coprocessor.EmvCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardControllersTest {
	@After
	public void removeCards() {
		EmvCard.INSERTED.present = true;
		Cards.idCard = null;
		Cards.qrCode = null;
	}

	@Test
	public void exchangesApdusWithTheChipCardAndThePsam() throws Exception {
		ICCardController icc = ICCardController.getInstance();
		// 0x3B is the direct-convention first byte of an ISO 7816 answer-to-reset, so the power-up
		// reply must start with it.
		assertEquals(0x3B, icc.iccPowerUp(ICCardController.CardType.ICC_CARD_0)[0]);
		// SELECT by name (00 A4 04 00) with Lc 08 and the 8-byte AID as data.
		byte[] select = StringUtil.hexStr2Bytes("00A4040008A000000333010101");
		String response = StringUtil.byte2HexStr(icc.isoCommand(ICCardController.CardType.ICC_CARD_0, select).getParams());
		// The status word 9000 occupies the last four hex characters of the response.
		assertEquals("9000", response.substring(response.length() - 4));
		// GET CHALLENGE (00 84 00 00 08) on the second slot asks for 8 bytes, so the reply is 8
		// bytes plus status 90 00, 10 in all.
		byte[] challenge = IDCardController.getInstance().SAMCommond(ICCardController.CardType.ICC_CARD_1, (byte) 0,
				StringUtil.hexStr2Bytes("0084000008"));
		assertEquals(10, challenge.length);
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, java.util.Arrays.copyOfRange(challenge, 8, 10));
		assertEquals(true, icc.iccPowerDown(ICCardController.CardType.ICC_CARD_0));
	}

	@Test
	public void refusesToPowerUpWithNoChipCard() throws Exception {
		EmvCard.INSERTED.present = false;
		try {
			ICCardController.getInstance().iccPowerUp(ICCardController.CardType.ICC_CARD_0);
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0], e.getErrCode());
		}
	}

	@Test
	public void readsAnIdCard() throws Exception {
		IDCardController reader = IDCardController.getInstance();
		// With Cards.idCard null, no card is found.
		assertNull(reader.searchCard());
		// Field order is name, gender, birthday, address, ID number and validity, as the getters
		// below read them back.
		Cards.idCard = new String[] {"张三", "M", "19900101", "Beijing", "110101199001010011", "20200101-20400101"};
		IDCardInfo info = reader.readIDCard2(2);
		assertEquals("张三", info.getName());
		assertEquals("M", info.getGender());
		assertEquals("19900101", info.getBirthday());
		assertEquals("Beijing", info.getAddress());
		assertEquals("110101199001010011", info.getIdNumber());
		assertEquals("20200101-20400101", info.getValidity());
	}

	@Test
	public void scansAQrCode() throws Exception {
		try {
			// With no QR code set, QRCode ends with the timeout error instead of returning.
			ScannerController.getInstance().QRCode((byte) 1);
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0], e.getErrCode());
		}
		Cards.qrCode = "https://pay.example/q/42";
		assertEquals("https://pay.example/q/42", new String(ScannerController.getInstance().QRCode2((byte) 2)));
	}
}
