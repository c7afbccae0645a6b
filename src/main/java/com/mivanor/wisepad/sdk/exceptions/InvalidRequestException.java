/*
 * Base for the request-failure exceptions, passing its arguments to MSExceptions and keeping its
 * own stack-trace string.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class InvalidRequestException extends MSExceptions {


	private static final long serialVersionUID = 1L;
	private String ExceptionStackStrace="";
	/**
	 * The int errorCode becomes the parent's errorNo and the String errorType becomes its
	 * errorCode.
	 */
	public InvalidRequestException(String errorMessage,int errorCode, String errorType) {
		super(errorMessage,errorCode,errorType);
	}
	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}



}
