// Part of the co-processor stand-in (see CoProcessor): the PIN pad's key commands of
// com.evretec.command.pinpad.PinPadCommands (group 1A): keys imported by slot, encryption and
// decryption with them (DES/3DES by key length, AES for slots 0x11-0x13), MACs, check values and
// random bytes; master keys loaded by index (02: plain, or type 1 encrypted under the KEK named by
// the second byte and kept at the first), the key of one index made the KEK of another (19),
// deleted (1E); work keys (05: decrypted under the master key of their index, or plain when the
// byte after the key is 1) kept at their index, where the MAC (03, 04, 17), PIN block (1A, ISO 9564
// format 0), encryption (1D, 34) and check value (1C) commands use them before the key loaded
// there; the touch PIN pad (TouchPad). MAC modes: 1 X9.19, 2 the ECB MAC (blocks xored, the halves
// of its 16 hex digits encrypted in turn, answered as the hex digits of the result), else the CBC
// encryption's last block. Flags set (32) and checked (33); nothing in the code defines the PIN
// pad's status (31), so it answers the stand-in's flags, a bit each (BitSet order). Status 0x01
// answers a slot that holds no key.
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinPadHandler implements CoProcessor.Handler {
	public final Map<Integer, byte[]> keys = new HashMap<>(), work = new HashMap<>(), keks = new HashMap<>();
	public final BitSet flags = new BitSet();
	public final TouchPad touch = new TouchPad();

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (cmd[1] & 0xFF) {
			case 0x1F: return Reply.ok(null);
			case 0x1B: { int slot = in.b(); keys.put(slot, in.llvar()); return Reply.ok(new byte[] {0}); }
			case 0x1C: {
				int slot = in.b(), index = in.b();
				byte[] key = key(slot);
				return key == null ? Reply.ok(new byte[] {1}) : Reply.ok(TerminalHandler.cat(new byte[] {0}, kcv(key, aes(index))));
			}
			case 0x1D: {
				in.b();
				int slot = in.b(), algorithm = in.b(), mode = in.b();
				byte[] key = key(slot), data = in.llvar();
				return key == null ? Reply.ok(new byte[] {1}) : Reply.status(0, cipher(key, aes(slot), mode == 0, null, data));
			}
			case 0x34: {
				int slot = in.b();
				in.b();
				int mode = in.b();
				in.b();
				in.b();
				byte[] key = key(slot), data = in.llvar(), iv = in.fixed(16);
				if (key == null) return Reply.ok(new byte[] {1});
				byte[] out = cipher(key, aes(slot), mode == 1 || mode == 2, mode == 2 || mode == 4 ? null : Arrays.copyOf(iv, aes(slot) ? 16 : 8), data);
				return Reply.ok(TerminalHandler.cat(new byte[11], TerminalHandler.llvar(out)));
			}
			case 0x05: {
				in.b();
				int index = in.b();
				in.b();
				byte[] key = in.llvar(), master = keys.get(index);
				boolean plain = in.b() == 1;
				if (!plain && master == null) return Reply.ok(new byte[] {1});
				if (!plain) key = cipher(master, aes(index), false, null, key);
				work.put(index, key);
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, kcv(key, aes(index))));
			}
			case 0x03: {
				in.b();
				int mode = in.b();
				in.b();
				int slot = in.b();
				byte[] data = in.llvar(), iv = in.fixed(16), key = key(slot);
				return key == null ? Reply.ok(new byte[] {1}) : Reply.status(0, mac(key, aes(slot), mode, iv, data));
			}
			case 0x17: {
				in.b();
				int slot = in.b();
				byte[] iv = in.llvar(), data = in.llvar(), key = key(slot);
				int mode = in.b();
				return key == null ? Reply.ok(new byte[] {1}) : Reply.status(0, mac(key, aes(slot), mode, iv, data));
			}
			case 0x19: {
				byte[] key = keys.get(in.b());
				if (key == null) return Reply.ok(new byte[] {1});
				keks.put(in.b(), key);
				return Reply.ok(new byte[] {0});
			}
			case 0x1E: {
				int slot = in.b();
				boolean had = keys.remove(slot) != null | work.remove(slot) != null;
				return Reply.ok(new byte[] {(byte) (had ? 0 : 1)});
			}
			case 0x31: return Reply.status(0, flags.toByteArray());
			case 0x32: flags.set(in.b()); return Reply.ok(new byte[] {0});
			case 0x33: return Reply.ok(new byte[] {(byte) (flags.get(in.b()) ? 0 : 1)});
			case 0x2A: {
				byte[] random = new byte[in.b()];
				new SecureRandom().nextBytes(random);
				return Reply.ok(TerminalHandler.llvar(random));
			}
			case 0x02: {
				int master = in.b(), slot = in.b();
				in.b();
				in.b();
				int keyType = in.b();
				byte[] key = in.llvar(), kek = keks.get(slot);
				if (keyType == 1 && kek == null) return Reply.ok(new byte[] {1});
				if (keyType == 1) { key = cipher(kek, false, false, null, key); slot = master; }
				else if (keyType != 2 && keyType != 4 && keyType != 6) return Reply.ok(new byte[] {0x43});
				keys.put(slot, key);
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, Arrays.copyOf(kcv(key, false), keyType == 3 ? 16 : 8)));
			}
			case 0x04: {
				int slot = in.b();
				in.b();
				int work = in.b();
				in.b();
				byte[] data = in.llvar(), iv = in.fixed(16), key = key(slot);
				int block = in.b();
				if (key == null) return Reply.ok(new byte[] {1});
				byte[] mac = mac(key, false, block, Arrays.copyOf(iv, 8), data);
				boolean wide = work == 6 && block == 3;
				return Reply.ok(TerminalHandler.cat(new byte[] {0}, wide ? TerminalHandler.cat(mac, new byte[8]) : mac));
			}
			case 0x1A: {
				int slot = in.b();
				in.b();
				in.b();
				byte[] pan = in.fixed(20);
				String pin = new String(in.llvar());
				byte[] key = key(slot);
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

	/** The work key loaded at the index, else the key loaded there. */
	byte[] key(int index) {
		return work.getOrDefault(index, keys.get(index));
	}

	/** The MAC of the zero-padded data in the mode asked (see the top). */
	static byte[] mac(byte[] key, boolean aes, int mode, byte[] iv, byte[] data) throws Exception {
		int block = aes ? 16 : 8;
		byte[] padded = Arrays.copyOf(data, (data.length + block - 1) / block * block);
		java.util.HexFormat hex = java.util.HexFormat.of().withUpperCase();
		if (mode == 2) {
			byte[] xor = new byte[block];
			for (int i = 0; i < padded.length; i++) xor[i % block] ^= padded[i];
			byte[] digits = hex.formatHex(xor).getBytes(), half = cipher(key, aes, true, null, Arrays.copyOf(digits, block));
			for (int i = 0; i < block; i++) half[i] ^= digits[block + i];
			return hex.formatHex(cipher(key, aes, true, null, half)).getBytes();
		}
		boolean x919 = mode == 1 && !aes && key.length == 16;
		byte[] out = cipher(x919 ? Arrays.copyOf(key, 8) : key, aes, true, Arrays.copyOf(iv, block), padded);
		byte[] last = Arrays.copyOfRange(out, out.length - block, out.length);
		return x919 ? cipher(Arrays.copyOf(key, 8), false, true, null, cipher(Arrays.copyOfRange(key, 8, 16), false, false, null, last)) : last;
	}

	/** The check value: the encryption of a zero block. */
	static byte[] kcv(byte[] key, boolean aes) throws Exception {
		return cipher(key, aes, true, null, new byte[aes ? 16 : 8]);
	}
}
