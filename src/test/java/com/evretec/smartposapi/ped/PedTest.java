/*
 * Every test starts from setUp. setUp binds Ped's PIN intent to a PinService built by Robolectric
 * and loads PinBlocks.KEY as master key 1, passing a check value that must match. The expected
 * values are recomputed with the JCE: the ecb helper expands double-length keys, and the MAC,
 * work-key, KEK and CBC tests compare Ped's output against those results. The PIN tests type on
 * the service's keypad and assert the exact order of callbacks recorded in events.
 */
package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.aidlserver.PinService;
import com.evretec.smartposapi.gmalgorithm.Dukpt;
import com.evretec.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Ped: keys, MAC, encryption and random on the co-processor stand-in; PIN entry through the bound PIN service. */
@RunWith(RobolectricTestRunner.class)
public class PedTest {
	private final Ped ped = Ped.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The listener appends each callback here in arrival order, and the PIN tests compare its
	 * toString with the full expected sequence.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Set only by onConfirm to the block the service delivers; it stays null if no confirm
	 * arrives.
	 */
	private byte[] pinBlock;
	private PinService service;

	private final OperationPinListener listener = new OperationPinListener() {
		public void onInput(int len, int key) {
			events.add("input " + len);
		}

		public void onConfirm(byte[] data, boolean isNonePin) {
			events.add("confirm");
			pinBlock = data;
		}

		public void onCancel() {
			events.add("cancel");
		}

		public void onError(int errorCode) {
			events.add("error " + errorCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		// the host's part: the system binds Ped's intent to the PIN service
		service = Robolectric.setupService(PinService.class);
		// setPackage makes the intent explicit; the shadow answers a bindService only for an
		// intent equal to this one, returning the service's binder.
		Intent intent = new Intent(Ped.ACTION).setPackage("com.evretec.pinservice");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.evretec.pinservice", Ped.ACTION), service.onBind(intent));
		// The check value passed is the first 8 hex digits (4 bytes) of the KCV Ped computes for
		// the same key, so this load must succeed.
		assertTrue(ped.loadTMK((byte) 1, false, PinBlocks.KEY, StringUtil.byte2HexStr(ped.calculateKeyCheckValue(PinBlocks.KEY)).substring(0, 8)));
	}

	private void startPinInput() throws Exception {
		Bundle param = new Bundle();
		param.putBoolean("isOnline", true);
		param.putString("pan", PinBlocks.PAN);
		ped.startPinInput(app, 1, param, listener);
		// The bind and its callbacks are posted to the main looper; idling it runs them before the
		// test types on the keypad.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlinePinIsTheBlockOfTheDigitsEnteredOnThePinService() throws Exception {
		startPinInput();
		assertTrue(service.keypad.enter("1234"));
		assertArrayEquals(PinBlocks.expected("1234"), pinBlock);
		// Each of the four digits gives one input event, then a second "input 4" comes before
		// confirm; the comparison is exact, so any extra or missing callback fails.
		assertEquals("[input 1, input 2, input 3, input 4, input 4, confirm]", events.toString());
	}

	@Test
	public void cancelEndsTheInputAndNeedsTheBoundService() throws Exception {
		startPinInput();
		assertTrue(ped.cancelPinRequest());
		assertEquals("[cancel]", events.toString());
		// unbound once the input ended
		assertFalse(ped.cancelPinRequest());
	}

	@Test
	public void loadedKeyAnswersItsCheckValue() throws Exception {
		byte[] kcv = ped.calculateKeyCheckValue(PinBlocks.KEY);
		// Index 1 with 0 asks for the check value of master key 1, which must equal the KCV
		// computed for PinBlocks.KEY.
		assertArrayEquals(kcv, ped.calculateWKeyKCV((byte) 1, (byte) 0));
		assertTrue(ped.isKeyExist(1, 0));
		assertFalse(ped.isKeyExist(9, 0));
		// A check value that does not match the key makes loadTMK refuse it.
		assertFalse(ped.loadTMK((byte) 1, false, PinBlocks.KEY, "00000000"));
		// key index outside 1..100: refused before the co-processor is asked
		assertFalse(ped.loadTMK((byte) 0, false, PinBlocks.KEY, null));
	}

	/** ECB under a single or double-length DES key. */
	private static byte[] ecb(int mode, byte[] key, byte[] data) throws Exception {
		// A 16-byte key becomes K1 K2 K1 for DESede: copyOf gives K1 K2 followed by 8 zero bytes,
		// and the arraycopy overwrites those last 8 with K1; an 8-byte key stays single DES.
		boolean single = key.length == 8;
		byte[] k = Arrays.copyOf(key, single ? 8 : 24);
		if (!single) System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, single ? "DES" : "DESede"));
		return c.doFinal(data);
	}

	@Test
	public void workKeyLoadedUnderTheMasterKeyMacsInTheModeAsked() throws Exception {
		byte[] workKey = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");
		// 18 bytes of data are zero-padded to 24, so both MAC modes run over three 8-byte blocks.
		byte[] data = "0123456789ABCDEF01".getBytes(), padded = Arrays.copyOf(data, 24);
		assertTrue(ped.loadTMK((byte) 6, false, PinBlocks.KEY, null));
		// The work key is sent encrypted under master key 6, and its check value is the first 4
		// bytes of the work key encrypting a zero block.
		String encrypted = StringUtil.byte2HexStr(ecb(Cipher.ENCRYPT_MODE, StringUtil.hexStr2Bytes(PinBlocks.KEY), workKey));
		String kcv = StringUtil.byte2HexStr(ecb(Cipher.ENCRYPT_MODE, workKey, new byte[8])).substring(0, 8);
		assertTrue(ped.loadWorkKey((byte) 6, Ped.WORK_KEY_TYPE_MAC_KEY, encrypted, kcv));
		assertEquals(kcv, StringUtil.byte2HexStr(ped.calculateWKeyKCV((byte) 6, (byte) 0)).substring(0, 8));
		// X9.19: CBC under the key's left half, the last block under the whole key
		byte[] chain = new byte[8];
		for (int i = 0; i < 24; i++) {
			chain[i % 8] ^= padded[i];
			// At i = 7 and i = 15 the chained block is encrypted under the left 8 bytes only; at i
			// = 23, the last block, it is encrypted under the whole double-length key.
			if (i % 8 == 7) chain = ecb(Cipher.ENCRYPT_MODE, i < 16 ? Arrays.copyOf(workKey, 8) : workKey, chain);
		}
		MACResult mac = ped.calculateMAC((byte) 6, (byte) 0, StringUtil.byte2HexStr(data), null, Ped.MAC_CALCULATION_MODE_MAC_X919);
		assertEquals(StringUtil.byte2HexStr(chain), mac.getMAC());
		// ECB: the blocks xored, the halves of its hex digits encrypted in turn, answered as hex digits
		byte[] xor = new byte[8];
		for (int i = 0; i < 24; i++) xor[i % 8] ^= padded[i];
		// The xor of the three blocks is turned into 16 hex characters. The first 8 are encrypted
		// as ASCII, xored with the ASCII of the last 8, and that result is encrypted again.
		String digits = StringUtil.byte2HexStr(xor);
		byte[] half = ecb(Cipher.ENCRYPT_MODE, workKey, digits.substring(0, 8).getBytes());
		for (int i = 0; i < 8; i++) half[i] ^= digits.charAt(8 + i);
		mac = ped.calculateMAC((byte) 6, (byte) 0, StringUtil.byte2HexStr(data), null, Ped.MAC_CALCULATION_MODE_ECB);
		// Ped's MAC arrives as hex of the ASCII hex digits, so it is decoded with hexStr2Bytes and
		// compared as text with the hex of the final block.
		assertEquals(StringUtil.byte2HexStr(ecb(Cipher.ENCRYPT_MODE, workKey, half)), new String(StringUtil.hexStr2Bytes(mac.getMAC())));
	}

	@Test
	public void desEncByWKeyEncryptsInTheModeAsked() throws Exception {
		byte[] data = "0123456789ABCDEF".getBytes(), iv = "12345678".getBytes();
		String key = "00112233445566778899AABBCCDDEEFF"; // not the key at index 1
		assertTrue(ped.loadPlainDesKey((byte) 8, key));
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		// The key plus its first 16 hex digits gives K1 K2 K1, the 24-byte form DESede needs for a
		// double-length key.
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtil.hexStr2Bytes(key + key.substring(0, 16)), "DESede"), new IvParameterSpec(iv));
		byte[] expected = cbc.doFinal(data);
		assertArrayEquals(expected, ped.desEncByWKey((byte) 8, (byte) 0, Ped.ENCRYPT_MODE_CBC_ENCRYPT, (byte) 1, data, iv));
		// DUKPT encryption hands its key id where desEncByWKey puts the key
		assertEquals(StringUtil.byte2HexStr(expected), Dukpt.getInstance().encryptData((byte) 8, Ped.ENCRYPT_MODE_CBC_ENCRYPT, (byte) 1, StringUtil.byte2HexStr(data), iv).getCiphertext());
	}

	@Test
	public void masterKeyLoadedUnderAKekIsUsed() throws Exception {
		byte[] master = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF"), data = "0123456789ABCDEF".getBytes();
		assertTrue(ped.loadTMK((byte) 11, false, PinBlocks.KEY, null));
		assertTrue(ped.loadKEK((byte) 11, (byte) 12, null, null));
		// The new master key is sent encrypted under PinBlocks.KEY, which was loaded at 11 and
		// handed to loadKEK together with 12, the KEK index loadEncryptMKey is given.
		String encrypted = StringUtil.byte2HexStr(ecb(Cipher.ENCRYPT_MODE, StringUtil.hexStr2Bytes(PinBlocks.KEY), master));
		String kcv = StringUtil.byte2HexStr(ecb(Cipher.ENCRYPT_MODE, master, new byte[8])).substring(0, 8);
		assertTrue(ped.loadEncryptMKey((byte) 13, (byte) 12, encrypted, 1, kcv, false));
		byte[] cipher = ped.DESComputation((byte) 0, (byte) 13, (byte) 1, Ped.DES_ALGORITHM_MODE_ENCRYPT, data);
		// Encrypting under key 13 must match single-pass 3DES under the plain master bytes, which
		// proves the unwrapped key was stored.
		assertArrayEquals(ecb(Cipher.ENCRYPT_MODE, master, data), cipher);
	}

	@Test
	public void deletedMasterKeyIsRefused() throws Exception {
		assertTrue(ped.loadTMK((byte) 14, false, PinBlocks.KEY, null));
		assertTrue(ped.isKeyExist(14, 0));
		assertTrue(ped.deleteMasterKey((byte) 14));
		assertFalse(ped.isKeyExist(14, 0));
	}

	@Test
	public void randomHasTheLengthAsked() throws Exception {
		byte[] a = ped.getRandom(8), b = ped.getRandom(8);
		assertEquals(8, a.length);
		// Two independent 8-byte draws would be equal with a chance of 1 in 2^64, so inequality is
		// a dependable check.
		assertFalse(java.util.Arrays.equals(a, b));
	}
}
