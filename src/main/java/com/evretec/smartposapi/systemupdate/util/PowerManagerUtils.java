package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Restarts the terminal once an update needs it.
 */
public class PowerManagerUtils {
	public static void reboot(Context context) {
		((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
	}
}
