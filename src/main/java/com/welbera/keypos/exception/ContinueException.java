package com.welbera.keypos.exception;

/**
 * The PIN pad answered 61xx: payload is what came so far, and the last status byte says how
 * much more there is.
 */
public class ContinueException extends Exception {
	private final byte[] payload;
	private final byte remaining;

	public ContinueException(byte[] payload, byte remaining) {
		super("61" + String.format("%02X", remaining));
		this.payload = payload;
		this.remaining = remaining;
	}
}
