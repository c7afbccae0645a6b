/*
 * Checked base exception carrying a message, an int error number, a string error code and
 * optionally a wrapped exception, with setters to change the number, the code and a stack-trace
 * string after construction.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class MSExceptions extends Exception {


	private static final long serialVersionUID = 1L;
	private String ExceptionStackStrace="";
	private int errorNo;
	/**
	 * The empty default is always replaced by the constructor argument, which may itself be null.
	 */
	private String errorCode="";
	/**
	 * Set only by the four-argument constructor and null otherwise; it is not handed to Exception
	 * as the cause, so getCause does not return it.
	 */
	private Exception exception;

	public MSExceptions(Exception ex, String errorMessage, int errorNo, String errorCode) {
		super(errorMessage);
		exception =ex;
		this.errorNo=errorNo;
		this.errorCode=errorCode;

	}

	public MSExceptions(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage);
		this.errorNo=errorNo;
		this.errorCode=errorCode;

	}

	public Exception getException() {
		return exception;
	}

	public String getExceptionStackStrace() {
		return ExceptionStackStrace;
	}
	public void setExceptionStackStrace(String exceptionStackStrace) {
		ExceptionStackStrace = exceptionStackStrace;
	}

	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public int getErrorNo() {
		return errorNo;
	}
	public void setErrorNo(int errorNo) {
		this.errorNo = errorNo;
	}


}
