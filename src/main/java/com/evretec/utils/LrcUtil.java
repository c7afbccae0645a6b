package com.evretec.utils;

/**
 * The longitudinal redundancy check of the terminal's frames: the XOR of all bytes.
 */
public class LrcUtil {
	public static byte lrc_check(byte[] data) {
		byte lrc = 0;
		for (byte b : data) {
			lrc ^= b;
		}
		return lrc;
	}
}
