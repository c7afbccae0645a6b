/*
 * Drives the Icc singleton against a chip card whose presence is set by the EmvCard.INSERTED flag.
 * With a card, the slot reports ready, powers on, and answers both a command to the card and a
 * command to PSAM 1 with status 9000. Without a card, readiness is 0, init returns null and the RF
 * slot reads as off.
 */
package com.evretec.smartposapi.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evretec.utils.StringUtil;

import coprocessor.EmvCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IccTest {
	@After
	public void insertCard() {
		// Tests share this card flag, so it is set back to present after each one; findsNoCard
		// would otherwise leave later tests with no card.
		EmvCard.INSERTED.present = true;
	}

	@Test
	public void exchangesApdusWithTheChipCardAndThePsam() throws Exception {
		Icc icc = Icc.getInstance();
		assertEquals(2, icc.Icc_Ready());
		icc.iccInit(Icc.IC_CARD);
		assertEquals(Icc.IC_CARD_POWER_ON, icc.checkCardOn(Icc.IC_CARD));
		// An ISO 7816 SELECT by name; a status word of 9000 at the end of the response means
		// success.
		String response = StringUtil.byte2HexStr(icc.IsoCommand(Icc.IC_CARD, StringUtil.hexStr2Bytes("00A4040008A000000333010102")));
		assertTrue(response.endsWith("9000"));
		// An ISO 7816 GET CHALLENGE for 4 bytes, sent to PSAM 1 instead of the chip card.
		assertTrue(StringUtil.byte2HexStr(icc.SAMCommond(Icc.INIT_TYEP_PSAM1, (byte) 0, StringUtil.hexStr2Bytes("0084000004"))).endsWith("9000"));
		assertTrue(icc.close(Icc.IC_CARD));
	}

	@Test
	public void findsNoCard() throws Exception {
		EmvCard.INSERTED.present = false;
		assertEquals(0, Icc.getInstance().Icc_Ready());
		assertNull(Icc.getInstance().iccInit(Icc.IC_CARD));
		assertEquals(Icc.RFID_CARD_OFF, Icc.getInstance().checkCardOn(Icc.RFID_CARD));
	}
}
