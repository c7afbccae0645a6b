/*
 * Response failure with message, error number and error code, plus its own stack-trace string,
 * starting empty.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class InvalidResponseException extends MSExceptions {


	private static final long serialVersionUID = 1L;
	private String ExceptionStackStrace="";

	public InvalidResponseException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
	}


	/**
	 * Overrides the MSExceptions getter, so this class's field is returned, not the parent's.
	 */
	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}
}
