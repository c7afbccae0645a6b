/*
 * Stores an Integer as a TLV item by packing its hexadecimal digits with a BcdPacker and reading
 * them back in base 16.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

public class TagHexValue<T extends Integer> extends Tlv<T> {

	public TagHexValue() {
		packer = new BcdPacker();
	}

	public TagHexValue(String tag) {
		this();
		this.tag = tag;
	}

	public TagHexValue(String tag, T value) {
		this(tag);
		this.setValue(value);
	}

	@Override
	public T getValue(Map<String, Pair<Integer, byte[]>> tlvMap) {
		super.getValue_(tlvMap);
		String v = this.packer.unpack(this.value);
		return (T) new Integer(Integer.parseInt(v, 16));
	}

	@Override
	public Tlv<T> setValue(T value) {
		// 1000 becomes "3e8" before packing; getValue parses the unpacked digits with radix 16 and
		// gets 1000 again.
		this.value = this.packer.pack(Integer.toHexString(value));
		this.setLength();
		return this;
	}
}
