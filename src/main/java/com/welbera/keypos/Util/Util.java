/*
 * Static helpers convert between hex text, packed BCD and byte arrays, split and join 16-bit
 * values, and slice or join arrays. AID relies on StringToBytes and getNumLow to build its
 * payloads.
 */
package com.welbera.keypos.Util;

public class Util {

	/**
	 * 将字节数组的转为字符串,在前面不足0补齐
	 * 
	 * @param data 需要转换的字节数组
	 * @return String 返回的字符串，值为大写
	 */
	public static String BytesToString(byte[] data) {
		if (null == data)
			return null;
		if (0 == data.length)
			return "";
		StringBuffer sb = new StringBuffer(data.length);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF maps negative bytes to 0..255, so (byte)0xFF gives "ff" rather
			// than a sign-extended eight-digit string.
			String hex = Integer.toHexString(data[i] & 0xFF);
			// Single-digit values get a leading zero, so {0x0A, 0xFF} becomes "0AFF".
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex.toUpperCase());
		}
		return new String(sb) ;
	}

	/**
	 * 将字符串转为字节数组，字符串必须是2的倍数,传的字符串不是偶数位，建议在前面加0补齐
	 * 
	 * @param data 需要转换的字符串
	 * @return byte[] 返回的字节数组
	 */
	public static byte[] StringToBytes(String data) {
		int a = 0;
		data = data.toUpperCase().trim();
		// Odd lengths return null rather than guessing a missing nibble.
		if (0 != (data.length() % 2))
			return null;
		byte[] bytes = new byte[data.length() / 2];
		for (int i = 0; i < data.length(); i++) {
			a = 0;
			char c = data.charAt(i);
			if (c >= '0' && c <= '9')
				a += (c - '0') * 16;
			else if (c >= 'A' && c <= 'F')
				a += (c - 'A' + 10) * 16;
			else
				return null;
			// Each pass consumes two characters: the high nibble at even i and the low nibble at
			// odd i. For example, "1A" gives 1*16 + 10 = 26, stored at bytes[1/2] = bytes[0].
			i++;

			c = data.charAt(i);
			if (c >= '0' && c <= '9')
				a += c - '0';
			else if (c >= 'A' && c <= 'F')
				a += c - 'A' + 10;
			else
				return null;
			bytes[i / 2] = (byte) a;
		}
		return bytes;
	}
	public static byte[] str2Bcd(String asc) {
		int len = asc.length();
		int mod = len % 2;
		// Odd input is left-padded with '0', so "123" becomes "0123" and then {0x01, 0x23}.
		if (mod != 0) {
			 asc = "0" + asc;
			 len = asc.length();
		}
		byte abt[] = new byte[len];
		if (len >= 2) {
			len = len / 2;
		}
		byte bbt[] = new byte[len];
		abt = asc.getBytes();
		int j, k;
		for (int p = 0; p < asc.length() / 2; p++) {
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
				j = abt[2 * p] - '0';
			} else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
				j = abt[2 * p] - 'a' + 0x0a;
			} else {
				j = abt[2 * p] - 'A' + 0x0a;
			}
			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
				k = abt[2 * p + 1] - '0';
			} else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
				k = abt[2 * p + 1] - 'a' + 0x0a;
			} else {
				k = abt[2 * p + 1] - 'A' + 0x0a;
			}
			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}
		return bbt;
	}
	/**
	 * 将bcd码转换成字符串
	 */
	public static String bcd2Str(byte[] bytes) {
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Each nibble is appended as a decimal number, so the output is digits only when every
			// nibble is 0-9.
			temp.append(((byte) ((bytes[i] & 0xf0) >>> 4)));
			temp.append((byte) (bytes[i] & 0x0f));
		}
		// Exactly one leading '0' is dropped, so {0x01, 0x23} gives "123", which reverses the
		// padding done in str2Bcd.
		String result = temp.toString().substring(0, 1)
				.equalsIgnoreCase("0") ? temp.toString().substring(1)
				: temp.toString();
		return result;
	}

	/**
	 * 合并两个byte数组
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		// When one argument is null, the other array itself is returned, not a new array. Two
		// nulls give null.
		if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		} 
			
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static int getInteger(byte Num_H, byte Num_L) {

		// Big-endian join: 0x01 and 0x2C give 256 + 44 = 300.
		return (Num_H & 0xff) * 0x100 + (Num_L & 0xff);
	}

	public static byte getNumHigh(int Num) {

		// Only bits 8-15 are kept, so 300 gives 0x01 and anything above 0xFFFF loses its upper
		// bits.
		return (byte) ((Num & 0xff00) >> 8);
	}

	public static byte getNumLow(int Num) {

		return (byte) (Num & 0xff);
	}

	public static byte[] subbytes(byte[] data, int begin, int len) {
		// Returns null when the requested range runs past the end instead of copying a partial
		// slice.
		if (data.length < begin + len) {
			return null;
		}
		byte[] temp = new byte[len];
		System.arraycopy(data, begin, temp, 0, temp.length);
		return temp;
	}

	public static String getVersion() {
		return "Vi218_Android_Sdk_1.01";
	}

	public enum EncryptedMode {
		ECB,

		CBC,

		NONE,
	}

}
