package com.evretec.smartposapi.systemupdate.util;

/**
 * Fixed values of the exchange with the management server.
 */
public class Constant {
	/** Socket timeout, in seconds. */
	public static int timeout = 30;
	/** The server's port when its address names none. */
	public static int port = 9100;

	/**
	 * The 11 bytes before each message's TLV body, both ways: system "MTMS0", protocol version
	 * "0100", reserved "00".
	 */
	public static String getRequestHead() {
		return "MTMS0" + "0100" + "00";
	}
}
