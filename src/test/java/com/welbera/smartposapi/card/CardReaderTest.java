/*
 * Checks the CardReader singleton's search in two cases. A contactless card placed in Cards.rf
 * must be reported through the RF callback with SUCCESS and its serial number. A 1 second magnetic
 * search with no card must report OVERTIME. Each callback is awaited on a CountDownLatch for up to
 * 10 s. Cards.rf is cleared after each test because it is static.
 */
package com.welbera.smartposapi.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coprocessor.Cards;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	/**
	 * Start value that the callbacks overwrite.
	 */
	private int result = -9;
	private byte[] serialNumber;

	@After
	public void removeCard() {
		Cards.rf = null;
	}

	@Test
	public void findsAContactlessCard() throws Exception {
		Cards.rf = new Cards.RfCard(0x44, new byte[] {0x0A, 0x0B, 0x0C, 0x0D});
		final CountDownLatch found = new CountDownLatch(1);
		CardReader.getInstance().setRfSearchCallback((r, type, snr, atqa) -> {
			result = r;
			serialNumber = snr;
			found.countDown();
		});
		CardReader.getInstance().searchCard(CardReader.NON_CONTACT_CARD, 5);
		assertTrue(found.await(10, TimeUnit.SECONDS));
		assertEquals(CardReader.SUCCESS, result);
		assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C, 0x0D}, serialNumber);
	}

	@Test
	public void reportsOvertimeWithNoCard() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		CardReader.getInstance().setMagCardSearchCallback(r -> {
			result = r;
			done.countDown();
		});
		CardReader.getInstance().searchCard(CardReader.getInstance().MAGNETIC_CARD, 1);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(CardReader.OVERTIME, result);
		CardReader.getInstance().stopSearch(7);
	}
}
