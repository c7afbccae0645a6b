package com.evretec.smartposapi.systemupdate.tlv;

/**
 * A key and its value: a tag's length and bytes in a TLV map, or an array element's tag and bytes.
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
