/*
 * Database failure built from a message, error number and error code, with its own stack-trace
 * string.
 */
package com.mivanor.wisepad.sdk.exceptions;

@SuppressWarnings("serial")
public class DataBaseException extends MSExceptions {


	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty; the getter and setter here override the MSExceptions pair and use this copy.
	 */
	private String ExceptionStackStrace="";


	public DataBaseException(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
	}
	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}


}
