/*
 * Converts a tag value to bytes and back using the platform's default charset, with no length or
 * padding handling.
 */
package com.evretec.smartposapi.systemupdate.tlv;

/**
 * Text as its ASCII bytes.
 */
public class AscPacker implements IPacker {
	@Override
	public byte[] pack(String value) {
		return value.getBytes();
	}

	@Override
	public String unpack(byte[] value) {
		return new String(value);
	}
}
