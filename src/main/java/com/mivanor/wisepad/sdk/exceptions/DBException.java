/*
 * Database failure handing its message, error number and error code straight to MSExceptions.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class DBException extends MSExceptions {

	private static final long serialVersionUID = 8470641378852763745L;

	public DBException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);

	}

}
