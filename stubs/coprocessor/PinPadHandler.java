// Part of the co-processor stand-in (see CoProcessor): the PIN pad's key commands of
// com.evretec.command.pinpad.PinPadCommands (group 1A): keys imported by slot, encryption and
// decryption with them (DES/3DES by key length, AES for slots 0x11-0x13), CBC MACs, check values
// and random bytes; plain master keys loaded by index (02), MACs (04) and ISO 9564 format 0 PIN
// blocks (1A) under them, and the touch PIN pad (TouchPad). Status 0x01 answers a slot that holds
// no key.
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
	public final TouchPad touch = new TouchPad();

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
			case 0x02: {
				in.b();
				int slot = in.b();
				in.b();
				in.b();
				int keyType = in.b();
				byte[] key = in.llvar();
				if (keyType != 2 && keyType != 4 && keyType != 6) return Reply.ok(new byte[] {0x43});
				keys.put(slot, key);
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, Arrays.copyOf(kcv(key, false), keyType == 3 ? 16 : 8)));
			}
			case 0x04: {
				int slot = in.b();
				in.b();
				int work = in.b();
				in.b();
				byte[] data = in.llvar(), iv = in.fixed(16), key = keys.get(slot);
				int block = in.b();
				if (key == null) return Reply.ok(new byte[] {1});
				byte[] mac = mac(key, false, Arrays.copyOf(iv, 8), data);
				boolean wide = block == 2 || (work == 6 && block == 3);
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, wide ? TerminalHandler.cat(mac, new byte[8]) : mac));
			}
			case 0x1A: {
				int slot = in.b();
				in.b();
				in.b();
				byte[] pan = in.fixed(20);
				String pin = new String(in.llvar());
				byte[] key = keys.get(slot);
				if (key == null) return Reply.ok(new byte[] {1});
				byte[] block = cipher(key, false, true, null, pinBlock(pin.isEmpty() ? touch.digits() : pin, panDigits(pan)));
				return Reply.ok(TerminalHandler.cat(TerminalHandler.cat(new byte[] {0}, TerminalHandler.llvar(block)), new byte[10]));
			}
			case 0x2C: case 0x2D: case 0x2E: case 0x2F: return touch.handle(cmd[1], in);
			default: return null;
		}
	}

	/** ISO 9564 format 0: the PIN field (0, length, digits, F fill) xor 0000 and the PAN's 12 digits before its check digit. */
	static byte[] pinBlock(String pin, String pan) {
		String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String panField = pan.length() < 13 ? "0000000000000000" : "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16);
			block[i] ^= (byte) Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16);
		}
		return block;
	}

	/** The card number in a 0xFF-filled field: ASCII digits, or packed BCD. */
	static String panDigits(byte[] field) {
		String ascii = new String(field, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("[^0-9].*", "");
		return ascii.length() >= 13 ? ascii : java.util.HexFormat.of().withUpperCase().formatHex(field).replaceAll("F.*", "");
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
