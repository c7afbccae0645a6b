/*
 * Runs LogicalCardDriver against Cards.memoryCard, a memory card set during the test and cleared
 * by removeCard. It checks the order search, power up, certify, write and read, with address 32
 * holding the written bytes.
 */
package com.evretec.smartposapi.card.logical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coprocessor.Cards;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogicalCardDriverTest {
	@After
	public void removeCard() {
		Cards.memoryCard = null;
	}

	@Test
	public void writesAfterThePinAndReadsAMemoryCard() throws Exception {
		LogicalCardDriver driver = new LogicalCardDriver();
		assertEquals(LogicalCardDriver.LOGICAL_CARD_NO_CARD, driver.searchCard((byte) 0));
		Cards.memoryCard = new Cards.MemoryCard();
		assertEquals(LogicalCardDriver.LOGICAL_CARD_FIND_442, driver.searchCard((byte) 0));
		assertEquals(LogicalCardDriver.LOGICAL_CARD_POWER_SUCCESS, driver.powerUp((byte) 0));
		byte[] data = {1, 2, 3, 4};
		// Writing before certification is refused.
		assertFalse(driver.write((byte) 0, (byte) 2, 32, data));
		// A wrong three-byte code fails and keeps writes locked; FF FF FF unlocks them for the
		// following write and read.
		assertFalse(driver.certification((byte) 0, (byte) 2, new byte[] {1, 2, 3}));
		assertTrue(driver.certification((byte) 0, (byte) 2, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
		assertTrue(driver.write((byte) 0, (byte) 2, 32, data));
		assertArrayEquals(data, driver.read((byte) 0, (byte) 2, 32, 4));
	}
}
