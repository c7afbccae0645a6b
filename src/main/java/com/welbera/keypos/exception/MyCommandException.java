package com.welbera.keypos.exception;

/**
 * The PIN pad refused a command; the error code is its status word, e.g. 0x9403.
 */
public class MyCommandException extends Exception {
	private final int errorCode;

	public MyCommandException(int errorCode) {
		super(String.format("%04X", errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
