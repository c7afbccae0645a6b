package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the CA certificate that OEM packages are verified against, kept where the verify
 * service's keys are installed; null when it can't be read.
 */
public class ReadKeyUtil {
	public static final String KEY_PATH = "/oem/app/verifi/key/ca.pk_cer";

	public static String readKey(Context context) {
		try {
			return new String(Files.readAllBytes(new File(KEY_PATH).toPath()));
		} catch (Exception e) {
			return null;
		}
	}
}
