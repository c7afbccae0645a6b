package com.evretec.utils.log4j;

import android.util.Log;

/**
 * Sets up the terminal libraries' logging before the first serial login. Logging goes to
 * android.util.Log, which needs no set-up, so this only notes that it ran.
 */
public class Log4jUtil {
	public void configure() {
		Log.d("Log4jUtil", "logging to android.util.Log");
	}
}
