package com.evretec.smartposapi.systemupdate.tlv;

/**
 * Turns a tag's value between its text form and the bytes that go on the wire.
 */
public interface IPacker {
	byte[] pack(String value);

	String unpack(byte[] value);
}
