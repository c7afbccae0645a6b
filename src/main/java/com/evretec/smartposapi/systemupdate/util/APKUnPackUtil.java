package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.ZipUtils;

/**
 * Unpacks an APK (a zip) into a folder, so its libraries and assets can be copied.
 */
public class APKUnPackUtil {
	public static boolean decompress(String apkPath, String destDir) {
		return ZipUtils.unzip(apkPath, destDir);
	}
}
