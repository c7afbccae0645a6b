package com.evretec.smartposapi.ped;

import com.evretec.utils.EncryptUtil;
import com.evretec.utils.StringUtil;

/** The PIN block a test expects: ISO 9564 format 0 of the PIN and card number, 3DES under KEY. */
class PinBlocks {
	static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	static final String PAN = "6225880112345678";

	static byte[] expected(String pin) {
		byte[] pinField = StringUtil.hexStr2Bytes(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panField = StringUtil.hexStr2Bytes("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
		for (int i = 0; i < 8; i++) {
			pinField[i] ^= panField[i];
		}
		return EncryptUtil.TDES_DOUBLE(pinField, StringUtil.hexStr2Bytes(KEY));
	}
}
