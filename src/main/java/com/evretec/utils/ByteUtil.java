package com.evretec.utils;

/**
 * Byte array helpers of the terminal libraries.
 */
public class ByteUtil {
	/** a followed by b; a null side counts as empty. */
	public static byte[] append(byte[] a, byte[] b) {
		byte[] x = a == null ? new byte[0] : a, y = b == null ? new byte[0] : b;
		byte[] out = new byte[x.length + y.length];
		System.arraycopy(x, 0, out, 0, x.length);
		System.arraycopy(y, 0, out, x.length, y.length);
		return out;
	}

	/** The big-endian unsigned value of two bytes. */
	public static int bytesToIntWhereByteLengthEquals2(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}
}
