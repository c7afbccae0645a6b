/*
 * Password-change failure passing its message, error number and error code unchanged to
 * InvalidRequestException.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class ChangePasswordException extends InvalidRequestException {

	private static final long serialVersionUID = 8670641378852763745L;

	public ChangePasswordException (String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);

	}


}
