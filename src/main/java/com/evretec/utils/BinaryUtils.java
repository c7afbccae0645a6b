package com.evretec.utils;

/**
 * Bit strings: "10000000" is {(byte) 0x80}; each 8 characters make one byte, most significant first.
 */
public class BinaryUtils {
	public static byte[] byte2String(String bits) {
		byte[] out = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				out[i / 8] |= 0x80 >> (i % 8);
			}
		}
		return out;
	}
}
