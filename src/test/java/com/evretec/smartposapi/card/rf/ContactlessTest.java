/*
 * Runs the Mifare, Mifare Plus and NFC drivers against Cards.rf. Each test sets it from a number
 * and the four-byte UID, and removeCard clears it afterwards. Asynchronous searches are turned
 * into values through CompletableFuture, each awaited for at most 10 seconds.
 */
package com.evretec.smartposapi.card.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.utils.StringUtil;

import coprocessor.Cards;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactlessTest {
	private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
	/**
	 * Six 0xFF bytes, the key the card accepts for block 4; another six-byte key gets result 2.
	 */
	private static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

	@After
	public void removeCard() {
		Cards.rf = null;
	}

	@Test
	public void authenticatesReadsWritesAndCountsOnAMifareCard() throws Exception {
		Cards.rf = new Cards.RfCard(0x44, UID);
		MifareDriver mifare = MifareDriver.getInstance();
		// 0x60 is the Mifare Classic authenticate-with-key-A command.
		assertEquals(2, mifare.authWithExternalKey((byte) 0x60, UID, (byte) 4, new byte[] {1, 2, 3, 4, 5, 6}));
		assertEquals(0, mifare.authWithExternalKey((byte) 0x60, UID, (byte) 4, KEY));
		byte[] data = "sixteen byte blk".getBytes();
		assertEquals(0, mifare.writeData((byte) 4, data));
		assertArrayEquals(data, mifare.read((byte) 4));
		// Block 5 starts at 100; subtracting 20 and adding 5 (little-endian four-byte values)
		// leaves 85 in its first byte.
		assertTrue(mifare.loadKey((byte) 5, (byte) 100));
		assertEquals(0, mifare.reductionData((byte) 5, new byte[] {20, 0, 0, 0}));
		assertEquals(0, mifare.appandData((byte) 5, new byte[] {5, 0, 0, 0}));
		assertEquals(85, mifare.read((byte) 5)[0]);
	}

	@Test
	public void personalisesAndUsesAMifarePlusCard() throws Exception {
		Cards.rf = new Cards.RfCard(0x14, UID);
		MifarePlusDriver plus = MifarePlusDriver.getInstance();
		assertEquals(0, plus.activeCard().getRespCode());
		// Each key is 16 ASCII bytes, the AES-128 key length.
		byte[] keyA = "AES key A sector".getBytes(), keyB = "AES key B sector".getBytes();
		assertEquals(0, plus.writeKey((byte) 1, keyA, keyB));
		assertEquals(0, plus.finishWriteKey((byte) 1));
		byte[] data = "plus block data!".getBytes();
		assertEquals(0, plus.writeBlock((byte) 0, (byte) 5, (byte) 0, keyA, (byte) 0, data).getRespCode());
		assertArrayEquals(data, plus.readBlock((byte) 0, (byte) 5, (byte) 0, keyB, (byte) 1).getData());
		// The same read with 0 instead of 1 as the last argument gets response code 1 instead of
		// the data.
		assertEquals(1, plus.readBlock((byte) 0, (byte) 5, (byte) 0, keyB, (byte) 0).getRespCode());
	}

	@Test
	public void exchangesApdusWithAnNfcCard() throws Exception {
		NfcDriver nfc = NfcDriver.getInstance();
		// No card is set yet, so the existence check is false.
		assertEquals(false, nfc.nfcCardexist(NfcDriver.CARD_TYPE_RF_NFC));
		Cards.rf = new Cards.RfCard(0x14, UID);
		assertTrue(nfc.nfcPowerOn(NfcDriver.CARD_TYPE_RF_NFC));
		// SELECT of AID A000000333010101; the last two response bytes must be status 90 00.
		NfcCommInfo info = nfc.nfcComm(NfcDriver.CARD_TYPE_RF_NFC, StringUtil.hexStr2Bytes("00A4040008A000000333010101"));
		byte[] response = info.getData();
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(response, response.length - 2, response.length));
	}

	@Test
	public void nfcSearchFindsTheCardOrEndsAtItsTimeout() throws Exception {
		NfcDriver nfc = NfcDriver.getInstance();
		CompletableFuture<Integer> none = new CompletableFuture<>();
		// With no card, a 300 ms search reports FAIL through the callback.
		nfc.checkCard(300, (ret, type, snr, atqa, info) -> none.complete(ret));
		assertEquals(NfcDriver.FAIL, (int) none.get(10, TimeUnit.SECONDS));
		Cards.rf = new Cards.RfCard(0x14, UID);
		CompletableFuture<byte[]> found = new CompletableFuture<>();
		// On success the callback's snr must equal the UID; any other result completes with null
		// and fails the comparison.
		nfc.checkCard(10000, (ret, type, snr, atqa, info) -> found.complete(ret == NfcDriver.SUCCESS ? snr : null));
		assertArrayEquals(UID, found.get(10, TimeUnit.SECONDS));
	}
}
