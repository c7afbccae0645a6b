package com.evretec.smartposapi.systemupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations of the update: copy, make and delete files and folders.
 */
public class FileOptUtil {
	public static boolean copyFile(File from, File to) {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	/** Deletes a file, or a folder with all it holds; true when nothing is left. */
	public static boolean deleteDir(File dir) {
		deleteDirFile(dir, true);
		return !dir.exists();
	}

	public static boolean deleteDir(String path) {
		return deleteDir(new File(path));
	}

	/** Deletes what the folder holds, and the folder itself when withSelf is true. */
	public static boolean deleteDirFile(File dir, boolean withSelf) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirFile(child, true);
			}
		}
		return withSelf ? dir.delete() : children != null;
	}

	public static boolean deleteDirFile(String path, boolean withSelf) {
		return deleteDirFile(new File(path), withSelf);
	}
}
