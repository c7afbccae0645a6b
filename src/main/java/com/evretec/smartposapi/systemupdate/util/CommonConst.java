package com.evretec.smartposapi.systemupdate.util;

/**
 * Where downloaded update files are kept: a folder per program.
 */
public class CommonConst {
	public static final String DOWNLOAD_PATH = "/mnt/sdcard/mtms_download/";

	public static String getAppPackagePath(Strategy strategy) {
		return DOWNLOAD_PATH + strategy.getProgramid() + "/" + strategy.getProgramid() + "_" + strategy.getVersion();
	}
}
