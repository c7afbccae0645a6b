/*
 * Wraps a TLV item whose value is raw bytes: setValue keeps the byte array itself and getValue
 * returns the bytes stored under the tag, bypassing the packer.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

public class TagBinaryValue<T> extends Tlv<T> {

	public TagBinaryValue() {
		packer = new AscPacker();
	}

	public TagBinaryValue(String tag) {
		this();
		this.tag = tag;
	}

	public TagBinaryValue(String tag, T value) {
		this(tag);
		this.setValue(value);
	}

	@Override
	public T getValue(Map<String, Pair<Integer, byte[]>> tlvMap) {
		super.getValue_(tlvMap);
		return (T) this.value;
	}

	@Override
	public Tlv<T> setValue(T value) {
		// T must be byte[] here; any other type fails this cast with ClassCastException.
		this.value = (byte[]) value;
		this.setLength();
		return this;
	}
}
