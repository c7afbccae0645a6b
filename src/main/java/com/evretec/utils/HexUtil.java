package com.evretec.utils;

/**
 * Packs a string of hex digits into bytes, two digits a byte: "6225" is {0x62, 0x25}.
 */
public class HexUtil {
	/** An odd count of digits is padded with a trailing 'F', as a card number is. */
	public static byte[] toBCD(String digits) {
		return StringUtil.hexStr2Bytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	public static byte[] toByte(String hex) {
		return toBCD(hex);
	}
}
