/*
 * Carries an amount as a TLV item: the Double is scaled to whole hundredths and packed with a
 * BcdPacker, and decoding divides the unpacked number by 100.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class TagDoubleBCDValue<T extends Double> extends Tlv<T> {

	public TagDoubleBCDValue() {
		packer = new BcdPacker();
	}

	public TagDoubleBCDValue(String tag) {
		this();
		this.tag = tag;
	}

	public TagDoubleBCDValue(String tag, T value) {
		this(tag);
		this.setValue(value);
	}

	@Override
	public T getValue(Map<String, Pair<Integer, byte[]>> tlvMap) {
		super.getValue_(tlvMap);
		String v = packer.unpack(this.value);
		Double amtDouble = Double.parseDouble(v);
		amtDouble = amtDouble / 100;
		return (T) new Double(amtDouble);
	}

	@Override
	public Tlv<T> setValue(T value) {
		// Truncates rather than rounds: 156.115 becomes 15611.5 after movePointRight(2), then
		// 15611 after setScale DOWN, and "15611" is packed; getValue then returns 156.11.
		this.value = this.packer.pack(String.format("%d",
				BigDecimal.valueOf(value).movePointRight(2).setScale(0, RoundingMode.DOWN).longValue()));
		this.setLength();
		return this;
	}

}
