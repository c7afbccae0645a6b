package evretec.middleware.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of BER-TLV elements: built with add and packet, or read with parse and find.
 * Tags are one byte, or several when the first byte's low five bits are all set; lengths use the
 * short form below 0x80 and 0x81/0x82 forms above.
 */
public class Tlv {
	private final List<TlvUnit> units = new ArrayList<TlvUnit>();

	public void add(TlvUnit unit) {
		units.add(unit);
	}

	public byte[] packet() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TlvUnit u : units) {
			int tag = u.getTag();
			if (tag > 0xFFFF) out.write(tag >> 16);
			if (tag > 0xFF) out.write(tag >> 8);
			out.write(tag);
			int len = u.getLen();
			if (len > 0xFF) {
				out.write(0x82);
				out.write(len >> 8);
			} else if (len > 0x7F) {
				out.write(0x81);
			}
			out.write(len);
			out.write(u.getValue(), 0, len);
		}
		return out.toByteArray();
	}

	/** Adds the elements of buf; stops at the first element that runs past its end. */
	public void parse(byte[] buf) {
		int i = 0;
		while (buf != null && i < buf.length) {
			int[] tag = readTag(buf, i);
			i = tag[1];
			if (i >= buf.length) break;
			int len = buf[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n && i < buf.length; k++) len = (len << 8) | (buf[i++] & 0xFF);
			}
			if (i + len > buf.length) break;
			byte[] value = new byte[len];
			System.arraycopy(buf, i, value, 0, len);
			units.add(new TlvUnit(tag[0], len, value));
			i += len;
		}
	}

	public TlvUnit find(int tag) {
		for (TlvUnit u : units) {
			if (u.getTag() == tag) return u;
		}
		return null;
	}

	/** The tags of a tag list such as 9F26 82 5F34; null when it holds none. */
	public static List<Integer> getAllTag(byte[] tags) {
		List<Integer> list = new ArrayList<Integer>();
		int i = 0;
		while (tags != null && i < tags.length) {
			int[] tag = readTag(tags, i);
			list.add(tag[0]);
			i = tag[1];
		}
		return list.isEmpty() ? null : list;
	}

	private static int[] readTag(byte[] buf, int i) {
		int tag = buf[i++] & 0xFF;
		if ((tag & 0x1F) == 0x1F && i < buf.length) {
			do {
				tag = (tag << 8) | (buf[i] & 0xFF);
			} while ((buf[i++] & 0x80) != 0 && i < buf.length);
		}
		return new int[] { tag, i };
	}
}
