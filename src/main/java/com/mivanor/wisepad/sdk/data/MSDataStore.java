/*
 * Common base for response objects. It carries a success flag, a failure reason, a success
 * message, a numeric and a text error code, and a stack trace string. Because it implements
 * Serializable, subclasses serialize these fields along with their own. Some accessor names differ
 * from the fields they use: getResponseFailureReason uses ResponseFailedReason, and
 * getExceptoinStackTrace uses ExceptionStackTrace.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public abstract class MSDataStore implements Serializable {
	/**
	 * A boxed Boolean, so setResponseStatus(null) is accepted. A caller then unboxing
	 * getResponseStatus() in a condition would throw NullPointerException.
	 */
	private Boolean ResponseStatus = false;
	private String ResponseFailedReason = "";
	private String ResponseSuccessMessage = "";
	private int ErrorNo = 0;
	private String ErrorCode = "";
	private String ExceptionStackTrace = "";
	public String getExceptoinStackTrace() {
		return ExceptionStackTrace;
	}

	public void setExceptoinStackTrace(String exceptoinStackTrace) {
		ExceptionStackTrace = exceptoinStackTrace;
	}
	public Boolean getResponseStatus() {
		return ResponseStatus;
	}

	public void setResponseStatus(Boolean responseStatus) {
		ResponseStatus = responseStatus;
	}

	public String getResponseFailureReason() {
		return ResponseFailedReason;
	}

	public void setResponseFailureReason(String responseFailureReason) {
		ResponseFailedReason = responseFailureReason;
	}

	public int getErrorNo() {
		return ErrorNo;
	}

	public void setErrorNo(int errorNo) {
		ErrorNo = errorNo;
	}

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String errorCode) {
		ErrorCode = errorCode;
	}

	public String getResponseSuccessMessage() {
		return ResponseSuccessMessage;
	}

	public void setResponseSuccessMessage(String responseSuccessMessage) {
		ResponseSuccessMessage = responseSuccessMessage;
	}
}
