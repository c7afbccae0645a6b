// Part of the co-processor stand-in (see CoProcessor): the cards in front of its readers, set
// here (by a test or a run): a card swiped through the stripe reader, a contactless card in the
// field, an ID card, a memory card, a QR code in front of the scanner. The chip card is
// EmvCard.INSERTED (present). A null field is no card.
package coprocessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Cards {
	/** Tracks 1, 2 and 3 of the card swiped. */
	public static String[] swiped;
	public static RfCard rf;
	/** Name, gender, birthday, address, number and validity of the ID card. */
	public static String[] idCard;
	public static MemoryCard memoryCard;
	public static String qrCode;

	/**
	 * A contactless card: type (0x44 Mifare, 0x14 type A, 0x24 type B), serial number, blocks (a
	 * sector is 4 blocks, its last one the trailer: key A, access bits, key B), Mifare Plus AES keys
	 * by sector and key type, and an ISO 14443-4 application (an EmvCard) for APDUs.
	 */
	public static class RfCard {
		public final byte type;
		public final byte[] uid;
		public final byte[][] blocks = new byte[256][16];
		public final Map<Integer, byte[]> aesKeys = new HashMap<>();
		public int securityLevel = 1;
		public final EmvCard cpu = new EmvCard();

		public RfCard(int type, byte[] uid) {
			this.type = (byte) type;
			this.uid = uid;
			for (int b = 3; b < blocks.length; b += 4) {
				Arrays.fill(blocks[b], (byte) 0xFF);
				System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[b], 6, 4);
			}
		}

		/** Key A (0) or B (1) of the block's sector: the AES key once the card is at level 3. */
		public byte[] key(int block, int keyType) {
			if (securityLevel == 3) return aesKeys.get((block / 4) * 2 + keyType);
			return Arrays.copyOfRange(blocks[block / 4 * 4 + 3], keyType == 0 ? 0 : 10, keyType == 0 ? 6 : 16);
		}
	}

	/** A memory card (type 2 SLE4442): 256 bytes, written after its 3-byte PIN (PSC) was presented. */
	public static class MemoryCard {
		public int type = 2;
		public final byte[] data = new byte[256];
		public byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		public boolean verified;
	}
}
