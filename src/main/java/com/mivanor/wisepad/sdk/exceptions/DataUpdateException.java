/*
 * Update failure that can wrap the underlying exception and keeps its own stack-trace string,
 * starting empty.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class DataUpdateException extends MSExceptions {


	private static final long serialVersionUID = 1L;
	private String ExceptionStackStrace="";

	/**
	 * MSExceptions stores ex, reachable through getException rather than as the standard cause.
	 */
	public DataUpdateException(Exception ex, String errorMessage, int errorNo, String errorCode) {
		super(ex,errorMessage,errorNo,errorCode);
	}
	/**
	 * Leaves the wrapped exception null.
	 */
	public DataUpdateException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
	}

	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}

}
