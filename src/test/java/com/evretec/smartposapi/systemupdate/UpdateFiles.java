package com.evretec.smartposapi.systemupdate;

import com.evretec.smartposapi.systemupdate.util.FileOptUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The update code works on the terminal's fixed paths (/mnt/sdcard/mtms, /oem/app, /cache), so
 * its tests take a machine-wide lock while they use them, and leave them as they found them.
 */
public class UpdateFiles {
	static final String[] DEVICE_PATHS = {"/mnt/sdcard/mtms", "/mnt/sdcard/mtms_download", "/mnt/sdcard/evretec_assistant", "/oem/app/verifi"};
	private static FileLock lock;

	static void lock() throws Exception {
		lock = FileChannel.open(new File("/tmp/mtms-tests.lock").toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE).lock();
		clean();
		new File("/cache").mkdirs();
	}

	static void unlock() throws Exception {
		clean();
		lock.channel().close();
	}

	private static void clean() {
		for (String p : DEVICE_PATHS) {
			FileOptUtil.deleteDir(p);
		}
	}

	static byte[] resource(String name) throws Exception {
		try (InputStream in = UpdateFiles.class.getResourceAsStream("/update/" + name)) {
			return in.readAllBytes();
		}
	}

	/** Writes a zip of name/content pairs (content a byte[] or a String). */
	static File zip(File file, Object... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object v = entries[i + 1];
				out.write(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes());
				out.closeEntry();
			}
		}
		return file;
	}

	/** Starts a manager afresh: its instance, context and running flag are static. */
	static void reset(Class<?> manager) throws Exception {
		for (String name : new String[]{"self", "isRunning"}) {
			java.lang.reflect.Field f = manager.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("self") ? null : false);
		}
	}

	/** Waits for the manager's background work to end, so none of it reaches the next test. */
	static void awaitIdle(Class<?> manager) throws Exception {
		java.lang.reflect.Field f = manager.getDeclaredField("isRunning");
		f.setAccessible(true);
		await(() -> !f.getBoolean(null));
	}

	/** Waits up to a minute for the condition. */
	static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Puts the CA certificate where the terminal keeps it. */
	static void installCaKey() throws Exception {
		File key = new File("/oem/app/verifi/key/ca.pk_cer");
		key.getParentFile().mkdirs();
		Files.write(key.toPath(), resource("ca.pk_cer"));
	}
}
