/*
 * Formats a message with the calling thread, class, method and source line, then sends it to
 * Android logcat, to an append-only text file in an mswipe folder on external storage, or both, as
 * each call's two flags choose. The static v and e methods build the line and route it through the
 * shared instance, which owns the file state: a cached file, rotation once it passes 300000 bytes,
 * and a latch that stops file writes after the file could not be created.
 */
package com.privimex.mswipe;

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

public class Logs  {
	/**
	 * Shared holder of the file state used by the static v and e methods, which reach its private
	 * fields directly.
	 */
	public static  Logs instance = new Logs();	
	public static final String log_foldername = "mswipe";
	public static final String log_filename = "SDKDemoAppLogs";
	public static final String log_filextention = ".txt";
	/**
	 * Set by createFileWriter on any exception and never cleared, so every later writeToFile call
	 * returns at once.
	 */
	private boolean fileWriteCreationFailed = false;
	private boolean disableLogsTemporarly = false;

	public final static  boolean IS_DEBUGGING_ON = true;
	
	public static final boolean adbWriteEnabled = true;
	
	public static final boolean fileWriteEnabled = true;
	
	/**
	 * Passing true makes v and e return before writing to either output; false resumes logging.
	 */
	public void setDisableLogsTemporarly(boolean isenabled) {
		disableLogsTemporarly = isenabled ;
	}
	
	public static void v(String tag,String msg,boolean isLogToFileEnabled,boolean isLogToAdbEnabled)  {
		// Index 3 of the stack is taken as the frame of the code that called v, giving the class's
		// simple name (text after the last dot), method and line for the message.
		String classname = Thread.currentThread().getStackTrace()[3].getClassName();
		classname= classname.substring(classname.lastIndexOf(".")+1);
		String methodname = Thread.currentThread().getStackTrace()[3].getMethodName();
		int linenumber =Thread.currentThread().getStackTrace()[3].getLineNumber();
		String log = "##"+ Thread.currentThread()+"## " + classname + "." + methodname + "() ## " + "ln "+linenumber + " ## " + "msg => " + msg;
		if(Logs.instance.disableLogsTemporarly) {
			return;
		}
		
		if(isLogToFileEnabled )
			Logs.instance.writeToFile(log);
		
		
		if(isLogToAdbEnabled )
			Log.v(tag, log);
		
	}
	
	public static void e(String tag,Exception e,boolean isLogToFileEnabled,boolean isLogToAdbEnabled) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        // The full stack trace of e becomes the message text.
        e.printStackTrace(printWriter);
        String msg = writer.toString();
        
        String classname = Thread.currentThread().getStackTrace()[3].getClassName();
        classname= classname.substring(classname.lastIndexOf(".")+1);
        String methodname = Thread.currentThread().getStackTrace()[3].getMethodName();
		int linenumber =Thread.currentThread().getStackTrace()[3].getLineNumber();
		
		String log = "##"+ Thread.currentThread()+"## " + classname + "." + methodname + "() ## " + "ln "+linenumber + " ## " + "msg => " + msg;        
        if(Logs.instance.disableLogsTemporarly) {
			return;
		}
		
        if(isLogToFileEnabled )
			Logs.instance.writeToFile(log);
		
		if(isLogToAdbEnabled )
			Log.v(tag, log);
	
    }
	
	private void writeToFile(String log)  { 	
		if(fileWriteCreationFailed) {
			return;
		}
			
        try {	        	
        	File f = getFileWriter();
			SimpleDateFormat formatDate = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			String logtime = formatDate.format(Calendar.getInstance().getTime());
        	// The file is opened in append mode and closed in finally on every call, so each line
        	// is written out before the next; any failure is printed and that line is dropped.
        	BufferedWriter buf = new BufferedWriter(new FileWriter(f , true));
			try {
				buf.append(logtime + " : "+log +"\n");
			} finally {
				buf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}         
		
	}
	
	/**
	 * Current log file, null until the first write; getFileWriter creates it on demand and
	 * replaces it after rotation.
	 */
	File file = null;
	private File getFileWriter() throws IOException {		
		if(file == null) {
			file = createFileWriter();
			
		}else if(file.length() > 300000) { // we will create new log file if that file is more than 300Kbs 
			try {
				String path = Environment.getExternalStorageDirectory().toString();
				File finalpath =new File(path+ "/" + log_foldername );
				SimpleDateFormat formatDate = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
				String logtime = formatDate.format(Calendar.getInstance().getTime());
				// Rotation renames the full file to the base name plus a yy-MM-dd_HH-mm-ss stamp,
				// then creates a fresh file under the base name; a failed rename is ignored and
				// writing goes on.
				File f = new File(finalpath,  log_filename + logtime +log_filextention);
				if(file.exists()) {
					file.renameTo(f);
				}	
			}catch(Exception e) {}
			file = createFileWriter();
			           
        }
		return file;
     } 
        
	private File createFileWriter(){
		File f = null;
		
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File finalpath =new File(path+ "/" + log_foldername );
			finalpath.mkdirs();
			f = new File(finalpath,  log_filename + log_filextention);
			// createNewFile leaves an existing file in place, so lines from earlier runs are kept
			// and appended to.
			f.createNewFile();
			
		}catch(Exception e) {
			fileWriteCreationFailed = true;
			e.printStackTrace();
		}
		return f;
	
	}
	
}
