/*
 * Round-trips values through TlvUtil. Tagged values are put into a map, encoded to one byte array
 * and decoded back, and string arrays are packed and unpacked. A double stored as BCD must come
 * back unchanged.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlvUtilTest {
	@Test
	public void longValuesAndArraysComeBackWhole() {
		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		byte[] big = new byte[300];
		Arrays.fill(big, (byte) 7);
		new TagBinaryValue<byte[]>().setTag("BF48").setValue(big).put(map);
		new TagBinaryValue<byte[]>().setTag("9F0F").setValue(new byte[200]).put(map);
		new TagHexValue<Integer>().setTag("9F25").setValue(70000).put(map);

		byte[] tlv = TlvUtil.encodingTLV(map);
		Map<String, Pair<Integer, byte[]>> back = TlvUtil.decodingTLV(tlv);

		// Each entry is 2 tag bytes, a length field and the value. 300 needs the 3-byte length and
		// 200 the 2-byte one. 70000 is 0x011170, which takes 3 value bytes behind a 1-byte length.
		assertEquals(2 + 3 + 300 + 2 + 2 + 200 + 2 + 1 + 3, tlv.length); // 82 01 2C, 81 C8 and short lengths
		assertArrayEquals(big, new TagBinaryValue<byte[]>().setTag("BF48").getValue(back));
		assertEquals(200, new TagBinaryValue<byte[]>().setTag("9F0F").getValue(back).length);
		assertEquals(70000, (int) new TagHexValue<Integer>().setTag("9F25").getValue(back));
		List<Pair<String, byte[]>> items = TlvUtil.unpackArray(TlvUtil.packArray(Arrays.asList("3|OEM|1", "3|ROM|1")));
		assertEquals(2, items.size());
	}

	@Test
	public void amountKeepsItsCents() {
		Map<String, Pair<Integer, byte[]>> map = new HashMap<String, Pair<Integer, byte[]>>();
		new TagDoubleBCDValue<Double>("9F01", 0.29).put(map);
		// The tolerance is zero, so the decoded amount must equal 0.29 exactly.
		assertEquals(0.29, new TagDoubleBCDValue<Double>().setTag("9F01").getValue(map), 0);
	}
}
