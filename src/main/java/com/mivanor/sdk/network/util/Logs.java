/*
 * Writes debug lines tagged with thread, caller class, method and line number to a text file under
 * external storage and to logcat. The static v and e methods format a message or an exception's
 * stack trace and hand it to the shared instance. A third method writes a shorter line to the file
 * only. The synchronized writer timestamps each line, creates the file lazily, rotates it by size,
 * and stops file output after a creation failure.
 */
package com.mivanor.sdk.network.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logs {

	public static final boolean IS_DEBUGGING_ON = true;
	public static final boolean fileWriteEnabled = true;
	public static final boolean adbWriteEnabled = true;
	public static final String log_foldername = "mswipe";
	public static final String log_filename = "MS_NSDK_Logs";
	public static final String log_filextention = ".txt";
	public static Logs instance = new Logs();

	private boolean fileWriteCreationFailed = false;
	private boolean disableLogsTemporarly = false;

	public void setDisableLogsTemporarly(boolean disableLogsTemporarly) {
		this.disableLogsTemporarly = disableLogsTemporarly;
	}

	/**
	 * The parameters shadow the like-named constants, so each call decides file and logcat output;
	 * frame 3 of the stack trace is taken as the caller.
	 */
	public static void v(String tag, String msg,
			boolean fileWriteEnabled, boolean adbWriteEnabled) {
		String callerClassName = Thread.currentThread().getStackTrace()[3]
				.getClassName();
		// Keeps the simple class name: "com.x.Foo" becomes "Foo"; a name without a dot gives index
		// -1 + 1 = 0, so it stays whole.
		callerClassName = callerClassName.substring(callerClassName
				.lastIndexOf(".") + 1);
		String callerMethodName = Thread.currentThread().getStackTrace()[3]
				.getMethodName();
		int lineNo = Thread.currentThread().getStackTrace()[3]
				.getLineNumber();

		// Yields e.g. "##<thread>## Foo.bar() ## ln 42 ## msg => hello", with no space between the
		// thread and the next marker.
		String finalMsg = "##" + "" + Thread.currentThread() + "" + "## "
				+ callerClassName + "." + callerMethodName + "()" + " "
				+ "## " + "ln " + lineNo + " " + "## " + "msg => "
				+ msg;

		// Checked only after the message is built, so a disabled call still pays for the stack
		// walks.
		if (instance.disableLogsTemporarly)
			return;

		if (fileWriteEnabled) {
			instance.writeToFile(finalMsg);
		}

		if (adbWriteEnabled) {
			Log.v(tag, finalMsg);
		}
	}

	public static void e(String tag, Exception e,
			boolean fileWriteEnabled, boolean adbWriteEnabled) {

		StringWriter writer = new StringWriter();
		// Renders the full stack trace, causes included, into a string that takes the place of the
		// message text.
		e.printStackTrace(new PrintWriter(writer));
		String stackTrace = writer.toString();

		String callerClassName = Thread.currentThread().getStackTrace()[3]
				.getClassName();
		callerClassName = callerClassName.substring(callerClassName
				.lastIndexOf(".") + 1);
		String callerMethodName = Thread.currentThread().getStackTrace()[3]
				.getMethodName();
		int lineNo = Thread.currentThread().getStackTrace()[3]
				.getLineNumber();

		String finalMsg = "##" + "" + Thread.currentThread() + "" + "## "
				+ callerClassName + "." + callerMethodName + "()" + " "
				+ "## " + "ln " + lineNo + " " + "## " + "msg => "
				+ stackTrace;

		if (instance.disableLogsTemporarly)
			return;

		if (fileWriteEnabled) {
			instance.writeToFile(finalMsg);
		}

		if (adbWriteEnabled) {
			// Exceptions still go to logcat at verbose level, the same as ordinary messages.
			Log.v(tag, finalMsg);
		}
	}

	/**
	 * Builds a shorter line with no thread, ignores the disable flag, and never writes to logcat
	 * whatever adbWriteEnabled says.
	 */
	public static void bajajLogs(String tag, String msg,
			boolean fileWriteEnabled, boolean adbWriteEnabled) {
		String callerClassName = Thread.currentThread().getStackTrace()[3].getClassName();
		int lineNo=Thread.currentThread().getStackTrace()[3].getLineNumber();
		callerClassName = callerClassName.substring(callerClassName
				.lastIndexOf(".") + 1);
		String callerMethodName = Thread.currentThread().getStackTrace()[3]
				.getMethodName();

		String finalMsg ="## " + callerClassName + "." + callerMethodName
                +"()" + " " + "## " + "ln " + lineNo + " ## msg => " + msg;

		if (fileWriteEnabled) {
			instance.writeToFile(finalMsg);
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
						.getInstance().getTime()) + " " + ": " + msg + "\n");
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
							+ (new SimpleDateFormat("yy-MM-dd HH-mm-ss"))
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

			// An existing file is kept, so new lines are appended to logs left by earlier runs.
			file.createNewFile();

		} catch (Exception e) {
			// Once set, every later writeToFile call returns at once.
			fileWriteCreationFailed = true;
			e.printStackTrace();
		}

		return file;
	}

}
