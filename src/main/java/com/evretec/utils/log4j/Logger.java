package com.evretec.utils.log4j;

import android.util.Log;

/**
 * The log4j-style logger the update code calls, written over android.util.Log with the class's
 * simple name as the tag.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void debug(Object msg) { Log.d(tag, String.valueOf(msg)); }
	public void info(Object msg) { Log.i(tag, String.valueOf(msg)); }
	public void warn(Object msg) { Log.w(tag, String.valueOf(msg)); }
	public void error(Object msg) { Log.e(tag, String.valueOf(msg)); }
	public void error(Object msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
}
