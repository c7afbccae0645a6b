package com.evretec.utils;

import java.math.BigDecimal;

/**
 * Amounts as the cards keep them: twelve digits of cents, "000000001234" for 12.34.
 */
public class CommonUtil {

	public static String unformatAmount(String amount) {
		if (amount == null) {
			return null;
		}
		return new BigDecimal(amount).movePointLeft(2).toPlainString();
	}
}
