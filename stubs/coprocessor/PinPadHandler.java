// Part of the co-processor stand-in (see CoProcessor): the PIN pad's key commands of
// com.evretec.command.pinpad.PinPadCommands (group 1A): keys imported by slot, encryption and
// decryption with them (DES/3DES by key length, AES for slots 0x11-0x13), CBC MACs, check values
// and random bytes. Status 0x01 answers a slot that holds no key.
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinPadHandler implements CoProcessor.Handler {
	public final Map<Integer, byte[]> keys = new HashMap<>();

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (cmd[1] & 0xFF) {
			case 0x1F: return Reply.ok(null);
			case 0x1B: { int slot = in.b(); keys.put(slot, in.llvar()); return Reply.ok(new byte[] {0}); }
			case 0x1C: {
				int slot = in.b(), index = in.b();
				byte[] key = keys.get(slot);
				return key == null ? Reply.ok(new byte[] {1}) : Reply.ok(TerminalHandler.cat(new byte[] {0}, kcv(key, aes(index))));
			}
			case 0x1D: {
				in.b();
				int slot = in.b(), algorithm = in.b(), mode = in.b();
				byte[] key = keys.get(slot), data = in.llvar();
				return key == null ? Reply.ok(new byte[] {1}) : Reply.status(0, cipher(key, aes(slot), mode == 0, null, data));
			}
			case 0x34: {
				in.b();
				int slot = in.b();
				in.b();
				int mode = in.b();
				in.b();
				byte[] key = keys.get(slot), data = in.llvar(), iv = in.fixed(16);
				if (key == null) return Reply.ok(new byte[] {1});
				byte[] out = cipher(key, aes(slot), mode == 0, Arrays.copyOf(iv, aes(slot) ? 16 : 8), data);
				return Reply.ok(TerminalHandler.cat(new byte[11], TerminalHandler.llvar(out)));
			}
			case 0x05: {
				int slot = in.b();
				in.b();
				in.b();
				byte[] data = in.llvar();
				in.b();
				byte[] iv = in.llvar(), key = keys.get(slot);
				if (key == null) return Reply.ok(new byte[] {1});
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, mac(key, aes(slot), iv, data)));
			}
			case 0x2A: {
				byte[] random = new byte[in.b()];
				new SecureRandom().nextBytes(random);
				return Reply.ok(TerminalHandler.llvar(random));
			}
			default: return null;
		}
	}

	static boolean aes(int slot) {
		return slot >= 0x11 && slot <= 0x13;
	}

	/** ECB when iv is null, else CBC; no padding. */
	static byte[] cipher(byte[] key, boolean aes, boolean encrypt, byte[] iv, byte[] data) throws Exception {
		String algorithm = aes ? "AES" : key.length == 8 ? "DES" : "DESede";
		byte[] k = !aes && key.length == 16 ? TerminalHandler.cat(key, Arrays.copyOf(key, 8)) : key;
		Cipher c = Cipher.getInstance(algorithm + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		int m = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) c.init(m, new SecretKeySpec(k, algorithm));
		else c.init(m, new SecretKeySpec(k, algorithm), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/** The last block of the CBC encryption of the zero-padded data. */
	static byte[] mac(byte[] key, boolean aes, byte[] iv, byte[] data) throws Exception {
		int block = aes ? 16 : 8;
		byte[] padded = Arrays.copyOf(data, (data.length + block - 1) / block * block);
		byte[] out = cipher(key, aes, true, Arrays.copyOf(iv, block), padded);
		return Arrays.copyOfRange(out, out.length - block, out.length);
	}

	/** The check value: the encryption of a zero block. */
	static byte[] kcv(byte[] key, boolean aes) throws Exception {
		return cipher(key, aes, true, null, new byte[aes ? 16 : 8]);
	}
}
