/*
 * Simulates a swipe by filling coprocessor.Cards.swiped with three track strings. The test then
 * checks that Magcard's search succeeds and that read returns track 2 both in clear and encrypted.
 * The encrypted form must equal 3DES-ECB of the padded track under the 24-byte key imported at
 * index 7. With nothing swiped, the controller's search throws the timeout error code.
 */
package com.evretec.smartposapi.magcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evretec.command.pinpad.PinPadCommands;
import com.evretec.controller.MagCardController;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import coprocessor.Cards;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagcardTest {
	private static final String TRACK2 = "6225881234567890123=30122010000000000";

	@After
	public void removeCard() {
		// Clearing the tracks after each test keeps timesOutWithNoCard from finding a card left
		// behind by readsASwipedCard.
		Cards.swiped = null;
	}

	@Test
	public void readsASwipedCard() throws Exception {
		Cards.swiped = new String[] {"B6225881234567890123^ZHANG SAN^3012201", TRACK2, ""};
		byte[] key = "0123456789ABCDEF01234567".getBytes();
		PinPadCommands.getInstance().importKey((byte) 7, key);
		assertEquals(Magcard.SEARCH_RESULT_READ_CARD_SUCCESS, Magcard.getInstance().search(Magcard.MAGNETIC_CARD, 1000));
		CardInfo info = Magcard.getInstance().read((byte) 7);
		assertEquals(TRACK2, info.getTk2());
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		// TRACK2 is 37 characters, so it is zero-padded to 40 bytes, the next multiple of the
		// 8-byte DES block, before the expected cipher is computed.
		byte[] padded = Arrays.copyOf(TRACK2.getBytes(), 40);
		assertEquals(StringUtil.byte2HexStr(des3.doFinal(padded)), info.getEncryptedTk2());
	}

	@Test
	public void timesOutWithNoCard() throws Exception {
		try {
			MagCardController.getInstance().search(1, 1);
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0], e.getErrCode());
		}
	}
}
