package com.evretec.utils;

/**
 * The two-byte BCD length of the terminal's LLVAR fields: 123 is {0x01, 0x23}.
 */
public class LengthUtil {
	public static byte[] len2LLVAR(int len) {
		int hi = (len / 100) % 100, lo = len % 100;
		return new byte[] { (byte) ((hi / 10) << 4 | hi % 10), (byte) ((lo / 10) << 4 | lo % 10) };
	}

	public static int llvar2Len(byte hi, byte lo) {
		return bcd(hi) * 100 + bcd(lo);
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}
}
