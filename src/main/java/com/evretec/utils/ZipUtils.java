package com.evretec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip into a folder, keeping its paths; entries that would land outside it are skipped.
 */
public class ZipUtils {
	public static boolean unzip(String zipPath, String destDir) {
		try (ZipFile zip = new ZipFile(zipPath)) {
			File root = new File(destDir).getCanonicalFile();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				File out = new File(root, entry.getName()).getCanonicalFile();
				if (!out.getPath().startsWith(root.getPath())) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("ZipUtils", "unzip " + zipPath, e);
			return false;
		}
	}
}
