/*
 * Void-transaction failure passing its message, error number and error code unchanged to
 * InvalidRequestException.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class VoidTransactionException extends InvalidRequestException {

	private static final long serialVersionUID = 8470641378852763745L;

	public VoidTransactionException (String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);

	}


}
