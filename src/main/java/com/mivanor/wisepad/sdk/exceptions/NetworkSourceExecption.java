/*
 * Network failure passing its message, error number and error code straight to MSExceptions.
 */
package com.mivanor.wisepad.sdk.exceptions;

public class NetworkSourceExecption extends MSExceptions {


	private static final long serialVersionUID = 8993800350515343577L;

	public NetworkSourceExecption(String errorMessage, int errorNo, String errorCode) {
		super(errorMessage,errorNo,errorCode);
	}
	

}
