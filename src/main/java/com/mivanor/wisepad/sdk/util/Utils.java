/*
 * Static lookups of the device's identifiers. They go through the telephony and Wi-Fi services or
 * through a named network interface. getMACAddress returns "" when the interface is absent or has
 * no hardware address.
 */
package com.mivanor.wisepad.sdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;

/**
 * The ids of the network sources a request is sent from.
 */
public class Utils {

	public static String getIMEIId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public static String getWifiAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String getMACAddress(String interfaceName) throws Exception {
		NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
		byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
		if (mac == null)
			return "";
		StringBuilder address = new StringBuilder();
		for (byte b : mac)
			address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
		return address.toString();
	}
}
