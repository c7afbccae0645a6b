/*
 * Sale failure passing its message, error number and error code unchanged to
 * InvalidRequestException.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class CardSaleException extends InvalidRequestException {

	private static final long serialVersionUID = 8370641378852763745L;
	
	public CardSaleException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
		
	}


}
