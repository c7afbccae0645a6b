/*
 * Checks PinPadCommands against the JCE. A 16-byte key loaded into slot 5 must give the same
 * results as a local triple-DES key built from it. encryptBlock is compared with DESede ECB, and
 * both MAC calls with the last block of a DESede CBC chain with a zero IV. Flags and an empty slot
 * are checked separately.
 */
package com.evretec.command.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.exception.PINPADException;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinPadCommandsTest {
	private static final byte[] KEY = "0123456789ABCDEF".getBytes();
	/**
	 * KEY's 16 bytes plus "01234567", which equals KEY's first 8 bytes, form the K1 K2 K1 layout
	 * of a double-length triple-DES key: 24 bytes exactly.
	 */
	private static final SecretKeySpec DES3 = new SecretKeySpec(Arrays.copyOf((new String(KEY) + "01234567").getBytes(), 24), "DESede");

	@Test
	public void loadsAKeyThenMacsAndEncryptsWithIt() throws Exception {
		PinPadCommands pinpad = PinPadCommands.getInstance();
		assertTrue(pinpad.importKey((byte) 5, KEY));
		byte[] data = "12345678ABCDEFGH".getBytes();

		Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, DES3);
		assertArrayEquals(ecb.doFinal(data), pinpad.encryptBlock((byte) 0, (byte) 5, (byte) 0, (byte) 0, data));

		byte[] iv = new byte[8];
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, DES3, new IvParameterSpec(iv));
		byte[] chained = cbc.doFinal(data);
		// The 16-byte data is two DES blocks, so bytes 8 to 16 of the CBC output are the final
		// chained block, which both MAC methods must return.
		assertArrayEquals(Arrays.copyOfRange(chained, 8, 16), pinpad.calcMacWithKey((byte) 0, (byte) 0, (byte) 0, (byte) 5, data, iv, null));
		assertArrayEquals(Arrays.copyOfRange(chained, 8, 16), pinpad.getDataMac((byte) 0, (byte) 5, (byte) 0, iv, data, null));
		assertEquals(4, pinpad.getRandomNumber((byte) 4).length);
	}

	@Test
	public void flagSetIsCheckedAndInTheStatus() throws Exception {
		PinPadCommands pinpad = PinPadCommands.getInstance();
		assertFalse(pinpad.checkFlag((byte) 3));
		pinpad.setFlag((byte) 3);
		assertTrue(pinpad.checkFlag((byte) 3));
		// Flag 3 appears as bit 3 of the single status byte: 1 << 3 = 0x08.
		assertArrayEquals(new byte[] {1 << 3}, pinpad.getPinpadStatus());
	}

	@Test(expected = PINPADException.class)
	public void refusesASlotWithoutKey() throws Exception {
		// Slot 9 never received a key, so encryption must throw PINPADException.
		PinPadCommands.getInstance().encryptBlock((byte) 0, (byte) 9, (byte) 0, (byte) 0, new byte[8]);
	}
}
