/*
 * Writes debug lines tagged with the calling thread and caller line number to a text file under
 * external storage and to logcat. The static c method formats each line and passes it to the
 * shared instance, whose synchronized writer appends it with a timestamp and rotates the file by
 * size. A file-creation failure stops all later file writes, and a runtime flag can suppress all
 * output.
 */
package com.mivanor.sdk.network.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CLogs {

	public static final boolean IS_DEBUGGING_ON = true;
	public static final boolean fileWriteEnabled = true;
	public static final boolean adbWriteEnabled = true;
	public static final String log_foldername = "mswipe";
	public static final String log_filename = "Logs";
	public static final String log_filextention = ".txt";
	public static CLogs instance = new CLogs();

	private boolean fileWriteCreationFailed = false;
	private boolean disableLogsTemporarly = false;

	public void setDisableLogsTemporarly(boolean disableLogsTemporarly) {
		this.disableLogsTemporarly = disableLogsTemporarly;
	}

	/**
	 * The parameters shadow the like-named constants, so each call alone decides whether to write
	 * to the file and to logcat.
	 */
	public static void c(String tag, String msg,
			boolean fileWriteEnabled, boolean adbWriteEnabled) {

		// Frame 3 of the stack trace is taken as the caller, so the reported line depends on the
		// call depth above this method.
		int lineNo = Thread.currentThread().getStackTrace()[3]
				.getLineNumber();

		String finalMsg = "##" + "" + Thread.currentThread() + " " + "## " + "ln "
				+ lineNo + " " + "## " + "msg => " + msg;

		// Checked only after the message is built, so a disabled call still pays for the stack
		// walk.
		if (instance.disableLogsTemporarly)
			return;

		if (fileWriteEnabled) {
			instance.writeToFile(finalMsg);
		}

		if (adbWriteEnabled) {
			Log.v(tag, finalMsg);
		}
	}

	File file = null;

	/**
	 * Synchronized on the shared instance, which also serializes rotation; each call reopens the
	 * file in append mode and closes it after one line.
	 */
	private synchronized void writeToFile(String msg) {
		if (fileWriteCreationFailed) {
			return;
		}

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(
					getFileWriter(), true));
			try {
				out.append(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(Calendar
						.getInstance().getTime()) + " : " + msg + "\n");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the file lazily; once it passes 300000 bytes it is renamed to the base name plus a
	 * second-resolution timestamp and a fresh file is started, with rename errors ignored.
	 */
	private File getFileWriter() throws IOException {

		if (file == null) {
			file = createFileWriter();
		} else {
			// Rotate the log file once it grows past the size limit
			if (file.length() > 300000) {
				try {
					String extStorageDirectory = Environment
							.getExternalStorageDirectory().toString();
					File dir = new File(extStorageDirectory + "/"
							+ log_foldername);
					File file2 = new File(dir, log_filename
							+ (new SimpleDateFormat("yy-MM-dd_HH-mm-ss"))
									.format(Calendar.getInstance().getTime())
							+ ".txt");
					if (file.exists()) {
						file.renameTo(file2);
					}

				} catch (Exception e) {
				}

				file = createFileWriter();
			}
		}

		return file;
	}

	private File createFileWriter() {
		File file = null;
		try {
			String extStorageDirectory = Environment.getExternalStorageDirectory()
					.toString();
			File dir = new File(extStorageDirectory + "/" + log_foldername);
			dir.mkdirs();
			file = new File(dir, log_filename + log_filextention);

			file.createNewFile();

		} catch (Exception e) {
			// Once set, every later writeToFile call returns at once.
			fileWriteCreationFailed = true;
			e.printStackTrace();
		}

		return file;
	}

}
