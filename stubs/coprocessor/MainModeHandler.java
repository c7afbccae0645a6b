// Part of the co-processor stand-in (see CoProcessor): the secure-channel tunnel ("main mode") of
// com.evretec.command.device.MainModeController (group 2B). The co-processor is the channel's
// engine and the host relays its records to and from the peer:
// - 2B-01, command 1, data: handshake. It sends 2B-09 with its hello ("K21HELLO" and the data),
//   then 2B-0A asking for 16 bytes of the peer's key material, then 2B-03 with status 0; the
//   session key is the MD5 of that material.
// - 2B-01, command 2, data = a 4-digit record length: asks for the record by 2B-0A, decrypts it
//   and hands the plain text over by 2B-07.
// - 2B-04, data: encrypts it (SM4, ECB, PKCS#7), sends the record by 2B-09, then 2B-05 with the
//   4-digit count of plain bytes sent.
// Each message of the co-processor waits for the host's acknowledgement before the next one.
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MainModeHandler implements CoProcessor.Handler {
	private static final CoProcessor.AckHandler ACKED = (k21, cmd, params) -> { };
	private byte[] sessionKey;

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (cmd[1] & 0xFF) {
			case 0x02: return Reply.ok(new byte[] {0});
			case 0x01: {
				int command = in.b();
				byte[] data = in.llvar();
				if (command == 1) {
					k21.send(0x2B, 0x09, TerminalHandler.llvar(TerminalHandler.cat("K21HELLO".getBytes(), data)),
							(k, c, p) -> k.send(0x2B, 0x0A, "0016".getBytes(), (k2, c2, p2) -> {
								sessionKey = TerminalHandler.md5(new Fields(p2).llvar());
								k2.send(0x2B, 0x03, new byte[] {0}, ACKED);
							}));
				} else if (command == 2 && sessionKey != null) {
					k21.send(0x2B, 0x0A, data, (k, c, p) -> k.send(0x2B, 0x07,
							TerminalHandler.llvar(sm4(false, new Fields(p).llvar())), ACKED));
				} else {
					return Reply.error("01");
				}
				return Reply.ok(null);
			}
			case 0x04: {
				if (sessionKey == null) return Reply.error("01");
				byte[] data = in.llvar();
				k21.send(0x2B, 0x09, TerminalHandler.llvar(sm4(true, data)), (k, c, p) -> k.send(0x2B, 0x05,
						TerminalHandler.llvar(String.format(Locale.US, "%04d", data.length).getBytes()), ACKED));
				return Reply.ok(null);
			}
			case 0x05: return Reply.ok(null);
			case 0x08: sessionKey = null; return Reply.ok(null);
			default: return null;
		}
	}

	private byte[] sm4(boolean encrypt, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "SM4"));
		return cipher.doFinal(data);
	}
}
