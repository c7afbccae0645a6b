/*
 * Computes a file's MD5 digest as a 32-character lowercase hex string. getFileMD5 reads the file
 * through its own MessageDigest in 8192-byte chunks and formats the result with String.format. The
 * static messageDigest created at class load and the byte-to-hex helpers form a separate path.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 软件升级包文件MD5的计算
 */
public class FileMD5 {
	static {
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.err.println(FileMD5.class.getName()
					+ "初始化失败，MessageDigest不支持MD5Util.");
			e.printStackTrace();
		}
	}

	/**
	 * 给定文件算出对应的MD5值
	 */
	public static String getFileMD5(File file) {
		// A path that is not a regular file, such as a missing path or a directory, returns null,
		// and read errors also end in null.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[8192];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			BigInteger bigInt = new BigInteger(1, digest.digest());
			// Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
			// starting with 0x00 still yields 32 characters.
			return String.format("%032x", bigInt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {  
		// High nibble first, then low: byte 0x3C appends '3' then 'c'.
		char c0 = hexDigits[(bt & 0xf0) >> 4];
		char c1 = hexDigits[bt & 0xf]; 
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}

	private static String bufferToHex(byte bt[]) {
		return bufferToHex(bt, 0, bt.length);
	}

	/**
	 * Converts n bytes starting at index m, two hex characters per byte.
	 */
	private static String bufferToHex(byte bt[], int m, int n) {
		StringBuffer stringbuffer = new StringBuffer(2 * n);
		int k = m + n;
		for (int l = m; l < k; l++) {
			appendHexPair(bt[l], stringbuffer);
		}
		return stringbuffer.toString();
	}

	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	protected static MessageDigest messageDigest;
}
