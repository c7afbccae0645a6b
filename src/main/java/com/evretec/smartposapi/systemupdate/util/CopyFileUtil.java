/*
 * Walks the source tree recursively, creating target folders and copying each file through
 * FileOptUtil. Results are combined, so one failed file makes the whole copy report false while
 * the other files are still copied.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.io.File;

/**
 * Copies a file or a folder's tree; an existing target is replaced only when overlay is true.
 */
public class CopyFileUtil {
	public static boolean copyFile(String from, String to, boolean overlay) {
		File src = new File(from);
		File dest = new File(to);
		// A source that is missing or is not a plain file fails at once. An existing target is
		// left alone and reported as a failure unless overlay is true.
		if (!src.isFile() || (dest.exists() && !overlay)) {
			return false;
		}
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		return FileOptUtil.copyFile(src, dest);
	}

	public static boolean copyDirectory(String from, String to, boolean overlay) {
		File[] children = new File(from).listFiles();
		if (children == null) {
			return false;
		}
		new File(to).mkdirs();
		boolean ok = true;
		for (File child : children) {
			String target = to + File.separator + child.getName();
			// The non-short-circuit &= keeps copying the remaining siblings after one of them
			// fails.
			ok &= child.isDirectory() ? copyDirectory(child.getPath(), target, overlay)
					: copyFile(child.getPath(), target, overlay);
		}
		return ok;
	}
}
