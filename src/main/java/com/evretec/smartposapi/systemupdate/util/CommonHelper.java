package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The terminal side of the update: installed versions, system properties, the power key and
 * the wake lock held while installing, address checks.
 */
public class CommonHelper {
	private static final String KEY_POWER = "persist.sys.key_power";
	private static CommonHelper instance;
	public static boolean oldKeyPowerState = false;
	private PowerManager.WakeLock wakeLock;

	public static synchronized CommonHelper getInstance() {
		if (instance == null) {
			instance = new CommonHelper();
		}
		return instance;
	}

	public void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mtms:update");
		}
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** Reads whether the power key is on, keeping it in oldKeyPowerState. */
	public static boolean getKeyPowerState(Context context) {
		oldKeyPowerState = "1".equals(getprop(KEY_POWER, "1"));
		return oldKeyPowerState;
	}

	public static void setKeyPowerState(Context context, boolean on) {
		setprop(KEY_POWER, on ? "1" : "0");
	}

	/**
	 * The versions of the terminal's fixed programs by program id: ROM, OEM, and the
	 * co-processor's application (K21APP) and system (K21SYS), "" when it doesn't answer.
	 */
	public static Map<String, String> getFixAppVersion() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ROM", Build.DISPLAY);
		map.put("OEM", getprop("ro.oem.version", ""));
		try {
			DeviceInfo info = TerminalManager.getInstance().getDeviceInfo();
			map.put("K21APP", info.getAppVersion().trim());
			map.put("K21SYS", info.getFirmwareVersion().trim());
		} catch (Exception e) {
			map.put("K21APP", "");
			map.put("K21SYS", "");
		}
		return map;
	}

	private static String ver(String version) {
		return version == null ? "" : version.trim();
	}

	public static String getRomVer(String version) {
		return ver(version);
	}

	public static String getOemVer(String version) {
		return ver(version);
	}

	/** The product in a co-processor app version such as "K21_X990_V1.2.5": "X990". */
	public static String getK21Pro(String version) {
		String[] parts = ver(version).split("_");
		return parts.length > 1 ? parts[1] : "";
	}

	public static String getK21AppVer(String version) {
		return ver(version);
	}

	public static String getK21SysVer(String version) {
		return ver(version);
	}

	public static String getprop(String key, String def) {
		return SystemProperties.get(key, def);
	}

	public static void setprop(String key, String value) {
		SystemProperties.set(key, value);
	}

	public static boolean isIpValid(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	}

	public static boolean isPortValid(int port) {
		return port > 0 && port < 65536;
	}

	public static boolean makeDir(String path) {
		return FileOptUtil.createDir(path);
	}
}
