/*
 * Holds one typed TLV item, a tag with its packed value bytes, length and packer. Encoding runs
 * setValue, which packs and sets the length, then put into a tag-keyed map for
 * TlvUtil.encodingTLV; decoding takes TlvUtil.decodingTLV's map into getValue, which loads bytes
 * via getValue_ and converts them. Setters return this so calls chain.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import com.evretec.smartposapi.systemupdate.util.BytesUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class Tlv<T> {
	protected String tag;
	protected int length;
	protected byte[] value;
	protected IPacker packer;

	public int getLength() {
		return length;
	}

	public String getTag() {
		return tag;
	}

	public abstract T getValue(Map<String, Pair<Integer, byte[]>> tlvMap);

	/**
	 * A tag absent from the map yields empty bytes and length 0 instead of an error, so the
	 * subclass converts an empty value.
	 */
	protected void getValue_(Map<String, Pair<Integer, byte[]>> tlvMap) {
		if ((tlvMap.get(this.tag)) == null) {
			this.value = "".getBytes();
			this.length = 0;
		} else {
			this.value = (byte[]) (tlvMap.get(this.tag)).getValue();
			this.length = this.value.length;
		}
	}

	/**
	 * Uses value.length, not the length field, and needs setValue or getValue called first, since
	 * before that value is null.
	 */
	public void put(Map map) {
		map.put(this.tag, new Pair(this.value.length, this.value));
	}

	public Tlv<T> setLength(int length) {
		this.length = length;
		return this;
	}

	protected void setLength() {
		this.length = this.value.length;
	}

	public Tlv<T> setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public abstract Tlv<T> setValue(T value);

	public static void main(String[] args) {
		Map<String, Pair<Integer, byte[]>> tlvMap = null;

		try {
			tlvMap = new HashMap();
			// One instance is retagged and put twice; each put records the tag and value current
			// at that moment.
			Tlv<String> tag9F1A = new TagStringBCDValue<>();
			
			
			tag9F1A.setTag("9F1A").setValue("156").put(tlvMap);
			tag9F1A.setTag("9F1E").setValue("81332120").put(tlvMap);

			Tlv<Double> tag9f01 = new TagDoubleBCDValue<>();
			tag9f01.setTag("9F01").setValue(156.115D).put(tlvMap);
	        
			
			Tlv<byte[]> tagFF59 = new TagBinaryValue<>();
			tagFF59.setTag("9F11").setValue("11111".getBytes()).put(tlvMap);
			
    		Tlv<Integer> hexTag = new TagHexValue<>();
			hexTag.setTag("9F19").setValue(1000).put(tlvMap);
			
			byte[] t = TlvUtil.encodingTLV(tlvMap);
			
			System.out.println(BytesUtil.bcd2str(t));
			tlvMap = TlvUtil.decodingTLV(t);
			
			String tmp = tag9F1A.setTag("9F1A").getValue(tlvMap);
			System.out.println(tmp);
			Double d = tag9f01.setTag("9F01").getValue(tlvMap);
			System.out.println(d);
			
			byte[] t2 = tagFF59.setTag("9F11").getValue(tlvMap);
			System.out.println(new String(t2));

			Integer t3 = hexTag.setTag("9F19").getValue(tlvMap);
			System.out.println(t3);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
