package com.evretec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers of the terminal libraries; failures answer false or null.
 */
public class FileUtils {
	public static boolean isFileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static byte[] readFile2Bytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeFileFromIS(String path, InputStream is, boolean append) {
		try (InputStream in = is; OutputStream out = new FileOutputStream(path, append)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean copyFile(String src, String dest) {
		try {
			return writeFileFromIS(dest, new FileInputStream(src), false);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
