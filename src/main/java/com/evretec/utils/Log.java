package com.evretec.utils;

/**
 * The terminal libraries' log: android.util.Log under one tag when the caller gives none.
 */
public class Log {
	private static final String TAG = "SmartPos";

	public static void d(String msg) { android.util.Log.d(TAG, String.valueOf(msg)); }
	public static void d(String tag, String msg) { android.util.Log.d(tag, String.valueOf(msg)); }
	public static void e(String msg) { android.util.Log.e(TAG, String.valueOf(msg)); }
	public static void e(String tag, String msg) { android.util.Log.e(tag, String.valueOf(msg)); }
	public static void e(String tag, String msg, Throwable tr) { android.util.Log.e(tag, String.valueOf(msg), tr); }
	public static void i(String tag, String msg) { android.util.Log.i(tag, String.valueOf(msg)); }
}
