package com.welbera.keypos.Util;

import android.util.Log;

/**
 * A tag's log, written only while it is switched on.
 */
public class LogUtil {
	private final String tag;
	private final boolean on;

	public LogUtil(String tag, boolean on) {
		this.tag = tag;
		this.on = on;
	}

	public void i(String msg) {
		if (on) {
			Log.i(tag, msg);
		}
	}
}
