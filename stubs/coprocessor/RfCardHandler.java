// Part of the co-processor stand-in (see CoProcessor): its contactless reader, for the card set
// in Cards.rf: E2 Mifare Classic (MifareCommand: keys loaded, authentication, blocks, value
// blocks), E4 Mifare Plus (MifarePlusCommand: AES keys, security level, blocks), E5 NFC APDUs
// (NfcCommand). Status 0 is success; for Mifare 1 is a bad block, 2 a failed or missing
// authentication, 3 a bad key type.
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RfCardHandler implements CoProcessor.Handler {
	private final Map<Integer, byte[]> loadedKeys = new HashMap<>();
	private final Map<Integer, byte[][]> newKeys = new HashMap<>();
	private Cards.RfCard authCard;
	private int authSector = -1;

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		Cards.RfCard card = Cards.rf;
		switch (((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF)) {
			case 0xE201: { int index = in.b(), type = in.b(); loadedKeys.put(index, TerminalHandler.cat(new byte[] {(byte) type}, in.rest())); return Reply.ok(null); }
			case 0xE203: {
				byte[] key = loadedKeys.get(in.b());
				byte[] uid = in.fixed(4);
				return key != null && auth(card, uid, in.b(), key[0], Arrays.copyOfRange(key, 1, key.length)) == 0 ? Reply.ok(null) : Reply.error("ff");
			}
			case 0xE204: { int type = in.b(); byte[] uid = in.fixed(4); int block = in.b(); return status(auth(card, uid, block, type, in.fixed(6))); }
			case 0xE205: { int block = in.b(); int s = check(card, block); return s != 0 ? status(s) : Reply.ok(TerminalHandler.cat(new byte[] {0}, card.blocks[block])); }
			case 0xE206: { int block = in.b(); int s = check(card, block); if (s == 0) card.blocks[block] = in.fixed(16); return status(s); }
			case 0xE202: { int block = in.b(); int s = check(card, block); if (s == 0) card.blocks[block] = valueBlock(in.b(), block); return s == 0 ? Reply.ok(null) : Reply.error("ff"); }
			case 0xE207: case 0xE208: {
				int block = in.b(), s = check(card, block);
				byte[] amount = in.fixed(4);
				if (s != 0 || value(card.blocks[block]) == null) return status(s != 0 ? s : 2);
				int delta = (amount[0] & 0xFF) | (amount[1] & 0xFF) << 8 | (amount[2] & 0xFF) << 16 | amount[3] << 24;
				card.blocks[block] = valueBlock(value(card.blocks[block]) + (cmd[1] == 0x08 ? delta : -delta), block);
				return status(0);
			}
			case 0xE209: {
				int from = in.b(), to = in.b(), s = check(card, from);
				if (s == 0) s = check(card, to);
				if (s == 0 && value(card.blocks[from]) != null) card.blocks[to] = valueBlock(value(card.blocks[from]), to);
				return status(s);
			}
			case 0xE401: return status(card == null ? 1 : 0);
			case 0xE402: return Reply.status(card == null ? 1 : 0, card == null ? new byte[0] : card.uid);
			case 0xE403: return Reply.status(card == null ? 1 : 0, card == null ? new byte[0] : new byte[] {0x0C, 0x75, 0x77, (byte) 0x80, 0x02});
			case 0xE404: return Reply.status(card == null ? 1 : 0, new byte[] {(byte) (card == null ? 0 : card.securityLevel)});
			case 0xE405: { int sector = in.b(); newKeys.put(sector, new byte[][] {in.llvar(), in.llvar()}); return status(card == null ? 1 : 0); }
			case 0xE406: {
				byte[][] keys = newKeys.remove(in.b() & 0xFF);
				if (card == null || keys == null) return status(1);
				int sector = params[0] & 0xFF;
				card.aesKeys.put(sector * 2, keys[0]);
				card.aesKeys.put(sector * 2 + 1, keys[1]);
				card.securityLevel = 3;
				return status(0);
			}
			case 0xE407: {
				in.b();
				in.b();
				int keyType = in.b() & 1;
				byte[] pskID = in.llvar(), key = in.llvar();
				boolean good = card != null && Arrays.equals(card.key(pskID[pskID.length - 1] * 4, keyType), key);
				return Reply.status(good ? 0 : 1, new byte[0]);
			}
			case 0xE408: {
				int operation = in.b();
				in.b();
				int block = in.b();
				in.b();
				byte[] key = in.llvar();
				int keyType = in.b() & 1;
				byte[] data = in.llvar();
				if (card == null || block >= card.blocks.length || !Arrays.equals(card.key(block, keyType), key)) return Reply.status(1, new byte[0]);
				if (operation == 0) return Reply.status(0, card.blocks[block]);
				card.blocks[block] = Arrays.copyOf(data, 16);
				return Reply.status(0, new byte[0]);
			}
			case 0xE409: {
				int operation = in.b();
				in.b();
				byte[] key = in.llvar(), data = in.llvar();
				int block = data[0] & 0xFF;
				if (card == null || !(Arrays.equals(card.key(block, 0), key) || Arrays.equals(card.key(block, 1), key))
						|| value(card.blocks[block]) == null) return status(1);
				int delta = (data[1] & 0xFF) | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16 | data[4] << 24;
				card.blocks[block] = valueBlock(value(card.blocks[block]) + (operation == 0 ? delta : -delta), block);
				return status(0);
			}
			case 0xE40A: case 0xE502: return status(0);
			case 0xE501: case 0xE503: return status(card == null ? 1 : 0);
			case 0xE504: {
				in.b();
				byte[] response = card == null ? null : card.cpu.apdu(in.llvar());
				return response == null ? status(1) : Reply.status(0, response);
			}
			default: return null;
		}
	}

	private static Reply status(int s) {
		return Reply.ok(new byte[] {(byte) s});
	}

	/** 0 when the card is the one authenticated and the block lies in the authenticated sector. */
	private int check(Cards.RfCard card, int block) {
		if (card == null || card != authCard) return 2;
		if (block < 0 || block >= card.blocks.length) return 1;
		return block / 4 == authSector ? 0 : 2;
	}

	private int auth(Cards.RfCard card, byte[] uid, int block, int keyType, byte[] key) {
		authSector = -1;
		if (card == null || !Arrays.equals(Arrays.copyOf(card.uid, 4), uid)) return 2;
		if ((keyType & 0xFE) != 0 && (keyType & 0xFE) != 0x60) return 3;
		if (!Arrays.equals(card.key(block, keyType & 1), key)) return 2;
		authCard = card;
		// Every sector is taken here as four blocks. On a Mifare Classic 4K card, sectors 32 to 39
		// hold sixteen blocks each, so a block from 128 on lies in a different sector than block /
		// 4.
		authSector = block / 4;
		return 0;
	}

	/** A value block: the value, its inverse, the value, then the block address 4 times. */
	private static byte[] valueBlock(int value, int block) {
		byte[] b = new byte[16];
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (value >> (8 * i));
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = (byte) block;
		b[13] = b[15] = (byte) ~block;
		return b;
	}

	private static Integer value(byte[] b) {
		for (int i = 0; i < 4; i++) if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) return null;
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
	}
}
