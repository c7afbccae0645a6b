// Part of the co-processor stand-in (see CoProcessor): a debit card with two PBOC applications
// (A000000333010101 "PBOC DEBIT", A000000333010102 "PBOC CREDIT"), answering the APDUs an EMV
// kernel sends: SELECT, GET PROCESSING OPTIONS, READ RECORD (SFI 1 card data, SFI 11 transaction
// log, SFI 12 load log), GET DATA (EC balance 9F79/9F51, ATC, log formats), GENERATE AC (it asks
// to go online for an ARQC, and logs each transaction it approves), EXTERNAL AUTHENTICATE and
// issuer script commands. present = false takes the card out: it then answers nothing.
package coprocessor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmvCard {
	/** The card in the co-processor's card reader. */
	public static final EmvCard INSERTED = new EmvCard();
	public static final String PAN = "6225881234567890123";
	public boolean present = true;
	public final List<byte[]> log = new ArrayList<>();
	public int atc = 1;
	private String selected;
	private byte[] cdol1;
	private final String[][] apps = { { "A000000333010101", "PBOC DEBIT" }, { "A000000333010102", "PBOC CREDIT" } };
	// the fields a log record holds: 9A 9F21 9F02 9F03 9F1A 5F2A 9F4E 9C 9F36
	private static final String LOG_FORMAT = "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602";

	/** The card's answer with its status word, or null when the card is not there. */
	public byte[] apdu(byte[] c) {
		if (!present) return null;
		int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
		byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
		switch (ins) {
		case 0xA4:
			for (String[] app : apps) {
				if (app[0].equals(hex(data))) {
					selected = app[0];
					String fci = tlv("84", app[0]) + tlv("A5", tlv("50", hex(app[1].getBytes())) + tlv("87", "01")
							+ tlv("9F38", "9F7A01") + tlv("BF0C", tlv("9F4D", "0B0A") + tlv("DF4D", "0C0A")));
					return ok(tlv("6F", fci));
				}
			}
			return sw("6A82");
		case 0xA8:
			return selected == null ? sw("6985") : ok(tlv("77", tlv("82", "7C00") + tlv("94", "08010200")));
		case 0xB2:
			return readRecord(p2 >> 3, p1);
		case 0xCA:
			String tag = String.format("%02X%02X", p1, p2);
			String value = tag.equals("9F79") ? "000000010000" : tag.equals("9F51") ? "0156"
					: tag.equals("9F36") ? String.format("%04X", atc) : tag.equals("9F4F") ? LOG_FORMAT
					: tag.equals("DF4F") ? "9A039F21039F02069C019F4E14" : null;
			return value == null ? sw("6A88") : ok(tlv(tag, value));
		case 0xAE:
			return generateAc(p1 & 0xC0, data);
		case 0x82:
			return data.length == 10 ? sw("9000") : sw("6300");
		default:
			return (c[0] & 0xFF) == 0x84 ? sw("9000") : sw("6D00");
		}
	}

	private byte[] readRecord(int sfi, int rec) {
		if (sfi == 1 && rec == 1)
			return ok(tlv("70", tlv("57", PAN + "D30122010000000000F") + tlv("5F20", hex("ZHANG SAN".getBytes()))));
		if (sfi == 1 && rec == 2)
			return ok(tlv("70", tlv("5A", PAN + "F") + tlv("5F24", "301231") + tlv("5F34", "01")
					+ tlv("8C", "9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E14") + tlv("8D", "8A029F37049505")
					+ tlv("8E", "000000000000000042031F00")));
		if (sfi == 11 && rec <= log.size()) return ok(hex(log.get(log.size() - rec)));
		if (sfi == 12 && rec == 1) // a cash load (9C 63) of 50.00 at a named merchant
			return ok("261217093000000000005000" + "63" + hex(Arrays.copyOf("EC LOAD POINT".getBytes(), 20)));
		return sw("6A83");
	}

	/** ARQC when asked for one (or for a TC first), TC or AAC as asked after an ARQC. */
	private byte[] generateAc(int type, byte[] data) {
		int cid = type == 0x40 && cdol1 == null ? 0x80 : type;
		atc++;
		if (cdol1 == null) cdol1 = data;
		if (cid != 0x80) {
			if (cid == 0x40 && cdol1.length >= 52) {
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				r.write(cdol1, 21, 3);
				r.write(cdol1, 29, 3);
				r.write(cdol1, 0, 12);
				r.write(cdol1, 12, 2);
				r.write(cdol1, 19, 2);
				r.write(cdol1, 32, 20);
				r.write(cdol1, 24, 1);
				r.write(atc >> 8);
				r.write(atc);
				log.add(r.toByteArray());
			}
			cdol1 = null;
		}
		String ac = String.format("%016X", Arrays.hashCode(data) * 31L + atc);
		return ok(String.format("80%02X%02X%04X", 11 + 7, cid, atc) + ac + "07010103A00000");
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private static byte[] ok(String hex) {
		return sw(hex + "9000");
	}

	private static byte[] sw(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}
}
