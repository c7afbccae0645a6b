package com.evretec.utils.log4j;

import android.util.Log;

/**
 * The log4j-style logger the update code calls, written over android.util.Log with the class's
 * simple name as the tag.
 */
public class Logger {
	static Level rootLevel = Level.DEBUG;
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void debug(Object msg) { if (rootLevel == Level.DEBUG) Log.d(tag, String.valueOf(msg)); }
	public void info(Object msg) { if (rootLevel.compareTo(Level.INFO) <= 0) Log.i(tag, String.valueOf(msg)); }
	public void warn(Object msg) { if (rootLevel.compareTo(Level.WARN) <= 0) Log.w(tag, String.valueOf(msg)); }
	public void error(Object msg) { Log.e(tag, String.valueOf(msg)); }
	public void error(Object msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }
}
