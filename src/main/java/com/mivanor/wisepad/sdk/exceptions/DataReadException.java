/*
 * Read failure whose only constructor wraps the underlying exception along with message, error
 * number and error code.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class DataReadException  extends MSExceptions {


	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty; the getter and setter here override the MSExceptions pair and use this copy.
	 */
	private String ExceptionStackStrace="";

	public DataReadException(Exception ex, String errorMessage, int errorNo, String errorCode) {
		super(ex,errorMessage,errorNo,errorCode);
	}
	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}

}
