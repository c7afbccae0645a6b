package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

/**
 * Digits packed two to a byte, left-padded with 0 to an even count; unpack gives them back
 * with that padding.
 */
public class BcdPacker implements IPacker {
	@Override
	public byte[] pack(String value) {
		return BytesUtil.str2Bcd(value.length() % 2 == 0 ? value : "0" + value);
	}

	@Override
	public String unpack(byte[] value) {
		return BytesUtil.bcd2str(value);
	}
}
