package com.evretec.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the external storage (the SD card).
 */
public class SdcardUtil {
	/** The bytes free to the app on the external storage; 0 when none is mounted. */
	public static long getSDAvailableSizeNumber(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return new StatFs(dir.getPath()).getAvailableBytes();
	}
}
