/*
 * Holds shared constants: two names, socket connect and read timeouts, and a debug flag.
 */
package com.mivanor.sdk.network.data;

public class ApplicationData {

	public static final String packName = "com.mivanor.sdk.network";
	public static final String MSSharedPreferences = "mswipeprefrences";
	
	//Socket connection time out
	public static final int SOCKET_CONNECITON_TIMEOUT = 15000;
	public static final int SOCKET_READ_TIMEOUT_DEFAULT = 90000;
	
	/**
	 * Not final, so it can be changed at runtime; it starts equal to the default above.
	 */
	public static  int SOCKET_READ_TIMEOUT = 90000;
	
	//Debugging logs
	public static final boolean IS_DEBUGGING_ON = false;

}
