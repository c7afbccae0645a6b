/*
 * Decryption failure passing its message, error number and error code straight to MSExceptions.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class DataDecryptionException extends MSExceptions {

	private static final long serialVersionUID = 1L;

	public DataDecryptionException (String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
	}




}
