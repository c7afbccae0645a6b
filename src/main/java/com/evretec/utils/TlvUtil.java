package com.evretec.utils;

import java.util.HashMap;
import java.util.Map;

import evretec.middleware.tlv.Tlv;
import evretec.middleware.tlv.TlvUnit;

/**
 * BER-TLV data as a map from the tag in hex to the value in hex (upper case), and back.
 */
public class TlvUtil {

	/** Stops at the first element that runs past the end. */
	public static Map<String, String> tlvToMap(byte[] tlv) {
		Map<String, String> map = new HashMap<String, String>();
		int i = 0;
		while (tlv != null && i < tlv.length) {
			int start = i;
			if ((tlv[i++] & 0x1F) == 0x1F) {
				while (i < tlv.length && (tlv[i++] & 0x80) != 0) {
				}
			}
			String tag = StringUtil.byte2HexStr(java.util.Arrays.copyOfRange(tlv, start, i));
			if (i >= tlv.length) break;
			int len = tlv[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				for (len = 0; n > 0 && i < tlv.length; n--) len = (len << 8) | (tlv[i++] & 0xFF);
			}
			if (i + len > tlv.length) break;
			map.put(tag, StringUtil.byte2HexStr(java.util.Arrays.copyOfRange(tlv, i, i + len)));
			i += len;
		}
		return map;
	}

	public static Map<String, String> tlvToMap(String tlv) {
		return tlvToMap(StringUtil.hexStr2Bytes(tlv));
	}

	public static byte[] mapToTlv(Map<String, String> map) {
		Tlv tlv = new Tlv();
		for (Map.Entry<String, String> e : map.entrySet()) {
			byte[] value = StringUtil.hexStr2Bytes(e.getValue());
			tlv.add(new TlvUnit(Integer.parseInt(e.getKey(), 16), value.length, value));
		}
		return tlv.packet();
	}

	public static String mapToTlvStr(Map<String, String> map) {
		return StringUtil.byte2HexStr(mapToTlv(map));
	}
}
