package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.StringUtil;

/**
 * Byte conversions of the update protocol: hex text, ASCII fields and the 2-byte big-endian
 * length prefix.
 */
public class BytesUtil {
	public static String bcd2str(byte[] bcd) {
		return StringUtil.byte2HexStr(bcd);
	}

	public static String bcdToString(byte[] bcd) {
		return StringUtil.byte2HexStr(bcd);
	}

	public static byte[] str2Bcd(String hex) {
		return StringUtil.hexStr2Bytes(hex);
	}

	public static byte[] getBytes(String str) {
		return str == null ? new byte[0] : str.getBytes();
	}

	public static short getShort(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	public static byte[] shortToBytes(int s) {
		return StringUtil.shortToByteArrayTwo((short) s);
	}
}
