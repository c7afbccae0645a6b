/*
 * Last-transaction failure passing its message, error number and error code unchanged to
 * InvalidRequestException.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class LastTransactionException extends InvalidRequestException {

	private static final long serialVersionUID = 8770641378852763745L;
	
	public LastTransactionException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
		
	}


}
