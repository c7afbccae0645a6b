package com.evretec.smartposapi.systemupdate.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates, empty strings and version comparison for the update.
 */
public class CommonUtils {
	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Compares two versions part by part (parts split at anything but a letter or a digit),
	 * numerically where both parts are numbers: below 0 when a is older, 0 when equal.
	 */
	public static int cmpVersion(String a, String b) {
		String[] pa = a.split("[^0-9A-Za-z]+");
		String[] pb = b.split("[^0-9A-Za-z]+");
		for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
			int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
					? new java.math.BigInteger(pa[i]).compareTo(new java.math.BigInteger(pb[i]))
					: pa[i].compareTo(pb[i]);
			if (c != 0) {
				return c;
			}
		}
		return pa.length - pb.length;
	}
}
