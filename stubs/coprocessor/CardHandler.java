// Part of the co-processor stand-in (see CoProcessor): its contact readers and searches, for the
// cards set in Cards: E1 the stripe reader and the card search (CmdMagcard), E3 the chip card,
// PSAM slots and ID card reader (CmdCard), E6 memory cards (LogicalCardCommand), E7 the QR
// scanner (ScannerCommand). With no card, a search or a blocking read answers a timeout ("fe").
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

public class CardHandler implements CoProcessor.Handler {
	private static final byte[] CHIP_ATR = {0x3B, 0x6E, 0x00, 0x00, (byte) 0x80, 0x31, (byte) 0x80, 0x66};
	private static final byte[] SAM_ATR = {0x3B, 0x02, 0x14, 0x50};
	private final boolean[] powered = new boolean[5];
	private boolean idPowered;

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF)) {
			case 0xE101: case 0xE102: case 0xE107: case 0xE108: return Reply.ok(null);
			case 0xE103: return Reply.ok(new byte[] {(byte) (Cards.swiped != null ? 0 : 1)});
			case 0xE104: return Cards.swiped == null ? Reply.ok(new byte[] {1})
					: Reply.status(0, Cards.swiped[0].getBytes(), Cards.swiped[1].getBytes(), Cards.swiped[2].getBytes());
			case 0xE105: return encryptedTracks(in);
			case 0xE106: {
				int mode = in.b();
				if ((mode & 4) != 0 && Cards.rf != null) return Reply.ok(TerminalHandler.cat(new byte[] {4, Cards.rf.type}, TerminalHandler.llvar(Cards.rf.uid)));
				if ((mode & 1) != 0 && Cards.swiped != null) return Reply.ok(new byte[] {1, 1});
				if ((mode & 2) != 0 && EmvCard.INSERTED.present) return Reply.ok(new byte[] {2, 1});
				return Reply.error("fe");
			}
			case 0xE109: return Reply.ok(new byte[] {(byte) (EmvCard.INSERTED.present ? 2 : 0)});
			case 0xE10A: {
				if (Cards.rf == null) return Reply.ok(new byte[] {1});
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(0);
				out.write(Cards.rf.type);
				CoProcessor.writeLLVAR(out, Cards.rf.uid);
				CoProcessor.writeLLVAR(out, new byte[] {0x00, 0x04}); // ATQA
				CoProcessor.writeLLVAR(out, new byte[] {0x08}); // SAK
				return Reply.ok(out.toByteArray());
			}
			case 0xE301: {
				int mode = in.b();
				byte[] atr = mode == 0 ? (EmvCard.INSERTED.present ? CHIP_ATR : null) : mode == 4 ? (Cards.rf != null ? new byte[] {0x0C, 0x75} : null) : SAM_ATR;
				if (atr == null || mode > 4) return Reply.error("ff");
				powered[mode] = true;
				return Reply.ok(TerminalHandler.llvar(atr));
			}
			case 0xE302: powered[in.b() % 5] = false; return Reply.ok(null);
			case 0xE303: { int mode = in.b() % 5; return Reply.ok(new byte[] {(byte) (!present(mode) ? 0 : powered[mode] ? 2 : 1)}); }
			case 0xE304: {
				int mode = in.b() % 5;
				byte[] apdu = in.llvar();
				byte[] response = !present(mode) || !powered[mode] ? null : mode == 0 ? EmvCard.INSERTED.apdu(apdu) : mode == 4 ? Cards.rf.cpu.apdu(apdu) : sam(apdu);
				return response == null ? Reply.ok(new byte[] {1}) : Reply.status(0, response);
			}
			case 0xE305: in.b(); in.b(); return Reply.status(0, sam(in.llvar()));
			case 0xE307: return Reply.ok(new byte[] {(byte) (idPowered ? 0 : 1)});
			case 0xE308: return Reply.ok(new byte[] {(byte) (Cards.idCard != null ? 0 : 1)});
			case 0xE309: idPowered = in.b() == 1; return Reply.ok(null);
			case 0xE30A: return Cards.idCard == null ? Reply.error("fe") : idCard();
			case 0xE30B: return Cards.idCard == null ? Reply.ok(new byte[] {1}) : idCard();
			case 0xE601: return Reply.ok(new byte[] {(byte) (Cards.memoryCard == null ? 0xFF : Cards.memoryCard.type)});
			case 0xE602: return Reply.ok(new byte[] {(byte) (Cards.memoryCard == null ? 0xFF : 0)});
			case 0xE603: return memoryCard(in);
			case 0xE701: return Cards.qrCode == null ? Reply.error("fe") : Reply.ok(TerminalHandler.llvar(Cards.qrCode.getBytes()));
			case 0xE702: return Cards.qrCode == null ? Reply.ok(new byte[] {1}) : Reply.status(0, Cards.qrCode.getBytes());
			case 0xE703: return Reply.ok(null);
			default: return null;
		}
	}

	private static boolean present(int mode) {
		return mode == 0 ? EmvCard.INSERTED.present : mode != 4 || Cards.rf != null;
	}

	/** The PSAM: GET CHALLENGE gives random bytes, SELECT succeeds, other instructions are unknown. */
	private static byte[] sam(byte[] apdu) {
		if ((apdu[1] & 0xFF) == 0x84) {
			byte[] challenge = new byte[(apdu[4] & 0xFF) + 2];
			new SecureRandom().nextBytes(challenge);
			challenge[challenge.length - 2] = (byte) 0x90;
			challenge[challenge.length - 1] = 0x00;
			return challenge;
		}
		return (apdu[1] & 0xFF) == 0xA4 ? new byte[] {(byte) 0x90, 0x00} : new byte[] {0x6D, 0x00};
	}

	private static Reply idCard() {
		byte[][] fields = new byte[6][];
		for (int i = 0; i < 6; i++) fields[i] = Cards.idCard[i].getBytes(TerminalHandler.GBK);
		return Reply.status(0, fields);
	}

	/** The tracks of readMode, each encrypted (zero padded, ECB) by the PIN pad key keyIndex. */
	private static Reply encryptedTracks(Fields in) throws Exception {
		in.b();
		int readMode = in.b();
		in.llvar();
		in.b();
		byte[] key = CoProcessor.<PinPadHandler>handler(0x1A).keys.get(in.b());
		if (Cards.swiped == null || key == null) return Reply.ok(new byte[] {1});
		byte[][] tracks = new byte[3][];
		for (int i = 0; i < 3; i++) {
			byte[] track = (readMode & (1 << i)) == 0 ? new byte[0] : Cards.swiped[i].getBytes();
			tracks[i] = PinPadHandler.cipher(key, false, true, null, Arrays.copyOf(track, (track.length + 7) / 8 * 8));
		}
		return Reply.status(0, tracks);
	}

	/** Read (1), write (2, after the PIN), present the PIN (4), change it (8), erase (0x10). */
	private static Reply memoryCard(Fields in) {
		Cards.MemoryCard card = Cards.memoryCard;
		in.b();
		int operation = in.b();
		in.b();
		byte[] address = in.fixed(2), length = in.fixed(2), data = in.llvar();
		int from = ((address[0] & 0xFF) << 8) | (address[1] & 0xFF);
		if (card == null) return Reply.status(0xFF, new byte[0]);
		switch (operation) {
			case 0x01: return Reply.status(0, Arrays.copyOfRange(card.data, from, from + (((length[0] & 0xFF) << 8) | (length[1] & 0xFF))));
			case 0x02:
				if (!card.verified) return Reply.status(1, new byte[0]);
				System.arraycopy(data, 0, card.data, from, data.length);
				return Reply.status(0, new byte[0]);
			case 0x04:
				card.verified = Arrays.equals(card.psc, data);
				return Reply.status(card.verified ? 0 : 1, new byte[0]);
			case 0x08:
				if (!card.verified) return Reply.status(1, new byte[0]);
				card.psc = data;
				return Reply.status(0, new byte[0]);
			case 0x10:
				if (!card.verified) return Reply.status(1, new byte[0]);
				Arrays.fill(card.data, (byte) 0xFF);
				return Reply.status(0, new byte[0]);
			default: return Reply.status(0x0F, new byte[0]);
		}
	}
}
