package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

/**
 * Where the management server is: the address the caller gives, "host" or "host:port"
 * (Constant.port when none is given).
 */
public class CommonConfig {
	public static String ip = "";
	public static int port = Constant.port;
	public static boolean inited = false;

	public static void refresh(Context context, String address) {
		String[] parts = address.trim().split(":");
		ip = parts[0];
		port = parts.length > 1 ? Integer.parseInt(parts[1]) : Constant.port;
	}

	public static void mtmsInited() {
		inited = true;
	}
}
