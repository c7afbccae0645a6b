package com.mivanor.wisepad.sdk.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class DESedeBCTest {
	/** The wire cipher: a key padded with the password decrypts what it was given, once the far end joins the two again. */
	@Test
	public void passwordPaddedKeyDecryptsOnTheFarEnd() throws Exception {
		byte[] plain = "<zz><a>secret sale 100.00</a></zz>".getBytes(StandardCharsets.UTF_8);
		DESede_BC sender = new DESede_BC("abc123");
		byte[] sealed = sender.encrypt(plain);

		ByteArrayOutputStream key = new ByteArrayOutputStream();
		key.write(sender.getSuppressedKey());
		key.write("abc123".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(plain, new DESede_BC(key.toByteArray()).decrypt(sealed));
	}
}
