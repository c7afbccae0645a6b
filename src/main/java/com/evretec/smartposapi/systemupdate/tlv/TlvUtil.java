/*
 * Converts between TLV byte streams and maps from tag string to a Pair of length and value bytes.
 * decodingTLV walks the bytes with a ByteBuffer, reading tag, length and value per item;
 * encodingTLV writes each entry back as str2Bcd tag bytes, a length prefix and the value.
 * packArray, unpackArray and printLogStr build on these two.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import android.annotation.SuppressLint;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class TlvUtil {

	public static enum WithTlv {
		NO, YES
	}

	public static WithTlv withTlv = WithTlv.YES;

	private static int byte2Int(byte b) {
		// Masks to 0..255 so a length byte like 0x81 reads as 129.
		return b & 0xFF;
	}

	public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlvArray) {
		return decodingTLV(tlvArray, tlvArray.length);
	}

	@SuppressLint("NewApi")
	public static Map<String, Pair<Integer, byte[]>> decodingTLV(byte[] tlvArray, int inputLength) {
		// inputLength bounds how much of the array is parsed; asking for more than the array holds
		// is rejected, and zero yields an empty map.
		if (tlvArray == null || inputLength > tlvArray.length) {
			throw new RuntimeException(String.format("Invalid tlv, null or err length"));
		}
		int length;
		ByteBuffer buffer = ByteBuffer.wrap(tlvArray);
		Map<String, Pair<Integer, byte[]>> map = new HashMap<>();

		while (buffer.position() < inputLength) {
			String itemTag = "";
			byte[] itemValue = null;
			try {

				byte[] bt = new byte[4];
				buffer.get(bt, 0, 1);
				// All five low bits set in the first byte mark a multi-byte tag; for 9F 1A, 0x9F
				// has low bits 0x1F and 0x1A has bit 8 clear, so the tag is the two bytes 9F1A.
				if ((bt[0] & 0x1FL) == 0x1F) {
					// multi-byte tag: subsequent bytes continue while bit 8 is set
					int i;
					for (i = 1; i < 4; i++) {
						buffer.get(bt, i, 1);
						if ((bt[i] & 0x80) != 0x80) {
							break;
						}
					}
					bt = Arrays.copyOf(bt, i + 1);
					itemTag = BytesUtil.bcd2str(bt);
				} else {
					bt = Arrays.copyOf(bt, 1);
					itemTag = BytesUtil.bcd2str(bt);
				}
				length = byte2Int(buffer.get());
				// 0x82 means two following big-endian length bytes, 0x81 one following byte, and
				// below 0x80 the byte is the length; 82 03 E8 gives 3 * 256 + 232 = 1000.
				if (length == 0x82) {
					length = byte2Int(buffer.get()) * 256 + byte2Int(buffer.get());
				} else if (length == 0x81) {
					length = byte2Int(buffer.get());
				} else if (length >= 0x80) {
					throw new RuntimeException("Invalid tlv length");
				}
				if (buffer.position() + length > inputLength) {
					throw new RuntimeException("Invalid tlv length");
				}
				itemValue = new byte[length];
				buffer.get(itemValue, 0, length);

				// A repeated tag replaces the earlier entry, so only its last occurrence survives.
				map.put(itemTag, new Pair(length, itemValue));
			} catch (NumberFormatException e) {
				throw new RuntimeException("Error parsing number", e);
			} catch (IndexOutOfBoundsException e) {
				throw new RuntimeException("Error processing field", e);
			} catch (BufferUnderflowException e) {
				throw new RuntimeException("Invalid tlv length");
			}
		}
		return map;
	}

	public static byte[] encodingTLV(Map<String, Pair<Integer, byte[]>> map) {
		ByteBuffer buffer = null;
		// All encoded items must fit in 100000 bytes; larger output makes put throw
		// BufferOverflowException.
		buffer = ByteBuffer.allocate(100000);
		// Items come out in the map's iteration order, which for a HashMap need not match
		// insertion order.
		for (Map.Entry<String, Pair<Integer, byte[]>> item : map.entrySet()) {
			Pair<Integer, byte[]> pair = item.getValue();
			int lengthInt = pair.getKey();
			byte[] lengthArray = null;
			byte[] itemValue = pair.getValue();

			// A declared length larger than the byte array is rejected before anything of this
			// entry is written.
			if (lengthInt > itemValue.length) {
				throw new RuntimeException("Invalid tlv length");
			}
			// 200 becomes 81 C8, 1000 becomes 82 03 E8, and 65536 or more is refused.
			if (lengthInt < 0x80) {
				lengthArray = new byte[] { (byte) lengthInt };
			} else if (lengthInt < 0x100) {
				lengthArray = new byte[] { (byte) 0x81, (byte) lengthInt };
			} else if (lengthInt < 0x10000) {
				lengthArray = new byte[] { (byte) 0x82, (byte) (lengthInt >> 8), (byte) (lengthInt & 0xFF) };
			} else {
				throw new RuntimeException("Invalid tlv length");
			}
			buffer.put(BytesUtil.str2Bcd(item.getKey()));
			buffer.put(lengthArray);
			buffer.put(itemValue);
		}
		((Buffer) buffer).flip();
		byte[] tlvValues = new byte[buffer.limit()];
		try {
			buffer.get(tlvValues, 0, tlvValues.length);
		} catch (NullPointerException e) {
			throw new RuntimeException("Invalid tlv length");
		}

		return tlvValues;
	}

	public static void main(String[] args) {
		String ss = Integer.toHexString(129);

		System.out.println(ss);

		List list = new ArrayList<>();
		list.add("1".getBytes());
		list.add("2".getBytes());

		byte[] t = packArray(list);

		List tt = unpackArray(t);

		Pair<String, byte[]> pair = (Pair<String, byte[]>) tt.get(0);
		System.out.println(pair.getKey());

		byte[] temp2 = BytesUtil
		        .str2Bcd("9F8681010844A1A44F9059FD439F2701809F101307020103A02000010A01000000000013996E5B9F37041AFDE0859F3602000C9505080004E8009A031601159C01009F02060000000192005F2A0201569F1A02015682027C009F03060000000000009F3303E0F9C89F34030203009F3501229F1E0838313333323132309F4104000074169F09020020");
		Map<String, Pair<Integer, byte[]>> map = decodingTLV(temp2);
		byte[] temp1 = encodingTLV(map);

		System.out.println(BytesUtil.bcd2str(temp1));
	}

	public static byte[] packArray(List list) {
		Map<String, Pair<Integer, byte[]>> map = new HashMap();
		// Tags start at 0x81 because index is pre-incremented: the first item gets "81", the
		// second "82".
		int index = 0x80;
		for (ListIterator iter = list.listIterator(); iter.hasNext();) {
			String tag = Integer.toHexString(++index);
			Object v = iter.next();
			Pair<Integer, byte[]> value;
			if (v instanceof byte[]) {
				value = new Pair<>(((byte[]) v).length, (byte[]) v);
			} else if (v instanceof String) {
				String t = (String) v;
				byte[] tb = t.getBytes();
				value = new Pair<>(tb.length, tb);
			} else {
				throw new RuntimeException("invalid value's type");
			}
			map.put(tag, value);
		}
		return encodingTLV(map);
	}

	/**
	 * Decodes the stream and writes, after a leading CRLF, one CRLF-terminated line per tag with
	 * its length and BytesUtil.bcdToString of the value.
	 */
	public static String printLogStr(byte[] recvtlv) {
		StringBuilder sb = new StringBuilder();

		Map<String, Pair<Integer, byte[]>> tlvmap = TlvUtil.decodingTLV(recvtlv);

		sb.append("\r\n");
		for (Map.Entry<String, Pair<Integer, byte[]>> entry : tlvmap.entrySet()) {
			sb.append("tag:").append(entry.getKey()).append(",length:").append(entry.getValue().getKey()).append(",value:").append(BytesUtil.bcdToString(entry.getValue().getValue())).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * List order is the map's iteration order, not necessarily the order given to packArray; each
	 * Pair holds the tag string and the value bytes.
	 */
	public static List<Pair<String, byte[]>> unpackArray(byte[] value) {
		List<Pair<String, byte[]>> result = new ArrayList<>();

		Map<String, Pair<Integer, byte[]>> tlvmap = TlvUtil.decodingTLV(value);

		for (Map.Entry<String, Pair<Integer, byte[]>> entry : tlvmap.entrySet()) {
			result.add(new Pair(entry.getKey(), entry.getValue().getValue()));
		}
		return result;
	}

}
