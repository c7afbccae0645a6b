/*
 * Drives MainModeController's record tunnel with a callback playing the remote peer: outgoing
 * bytes land in sentToPeer and reads are served from fromPeer. One test runs three rounds in order
 * (handshake, encrypted send, encrypted receive), each started by a send call and completed by
 * dispatchResponse. The session key is the MD5 digest of the peer's key material, used as an SM4
 * key in ECB mode with PKCS7 padding.
 */
package com.evretec.command.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.gmalgorithm.GMSSLK21MainModeCallback;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainModeControllerTest {
	/** The peer: what the co-processor sent it and what it answers. */
	private byte[] sentToPeer, fromPeer, result;
	private boolean initialized;

	@Test
	public void tunnelsRecordsThroughTheCoProcessor() throws Exception {
		MainModeController tunnel = MainModeController.getInstance();
		tunnel.setCallback(new GMSSLK21MainModeCallback() {
			public void onInitResultCallback(boolean isSuccess) { initialized = isSuccess; }
			public void onSendResultCallback(byte[] data) { result = data; }
			public void onReceiveResultCallback(byte[] data) { result = data; }
			public void onSendCallback(byte[] data) { sentToPeer = data; }
			// Copies length bytes of fromPeer into the controller's buffer; fromPeer must hold at
			// least length bytes or arraycopy throws.
			public void onReceiveCallback(int length, byte[] data) { System.arraycopy(fromPeer, 0, data, 0, length); }
		});
		assertTrue(tunnel.checkReady());
		// Exactly 16 ASCII bytes; its MD5 digest becomes the SM4 key used below.
		fromPeer = "peer key materia".getBytes();
		tunnel.sendPrefixed((byte) 1, "host".getBytes());
		tunnel.dispatchResponse();
		assertTrue(initialized);
		assertEquals("K21HELLOhost", new String(sentToPeer));

		Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
		SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(fromPeer), "SM4");
		tunnel.sendPayload("secret".getBytes());
		tunnel.dispatchResponse();
		sm4.init(Cipher.DECRYPT_MODE, key);
		assertEquals("secret", new String(sm4.doFinal(sentToPeer)));
		// "0006" matches the 6-byte length of "secret", even though the SM4 ciphertext is padded
		// to 16 bytes.
		assertEquals("0006", new String(result));

		sm4.init(Cipher.ENCRYPT_MODE, key);
		fromPeer = sm4.doFinal("reply".getBytes());
		// "0016" matches the ciphertext length: "reply" is 5 bytes, and PKCS7 pads it to one
		// 16-byte SM4 block.
		tunnel.sendPrefixed((byte) 2, "0016".getBytes());
		tunnel.dispatchResponse();
		assertArrayEquals("reply".getBytes(), result);
	}
}
