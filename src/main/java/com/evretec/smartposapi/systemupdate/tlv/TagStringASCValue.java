/*
 * Stores a String as a TLV item using an AscPacker: setValue packs the text and sets the length
 * from the packed bytes, and getValue unpacks whatever bytes the map holds for the tag.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

public class TagStringASCValue<T extends String> extends Tlv<T> {

	public TagStringASCValue() {
		this.packer = new AscPacker();
	}

	public TagStringASCValue(String tag) {
		this();
		this.tag = tag;
	}

	public TagStringASCValue(String tag, T value) {
		this(tag);
		this.setValue(value);
	}

	@Override
	public T getValue(Map<String, Pair<Integer, byte[]>> tlvMap) {
		super.getValue_(tlvMap);
		return (T)this.packer.unpack(this.value);
	}

	@Override
	public Tlv<T> setValue(T value) {
		
		this.value = this.packer.pack(value);
		this.setLength();
		return this;
	}
}
