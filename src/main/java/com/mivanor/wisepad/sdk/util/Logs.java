/*
 * Writes log lines to the Android log and to a text file in a folder on external storage, all
 * through one shared instance. Each public method prefixes the message with the caller's class,
 * method and line, then sends it to the file, the Android log or both, as its flags ask. File
 * writes are synchronized on the shared instance and append one timestamped line each. Once the
 * file passes 300000 bytes it is renamed with a timestamp and a new one is started, and if the
 * file can't be created, file writing stays off for the rest of the process.
 */
package com.mivanor.wisepad.sdk.util;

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
	
	public static final String	log_filename	= "MS_SDK_Logs";
	public static final String	log_filextention	= ".txt";
	
	public static final String log_foldername	= "mswipe";

	public static final boolean	IS_DEBUGGING_ON = true;
	public static final boolean	adbWriteEnabled = true;
	public static final boolean	fileWriteEnabled = true;

	private boolean	fileWriteCreationFailed = false;
	private boolean disableLogsTemporarly = false;

	File file							= null;
	
	/**
	 * Created eagerly; every static method uses this instance's file and flags.
	 */
	public static Logs	instance	= new Logs();

	public void setDisableLogsTemporarly(boolean disableLogsTemporarly) 
	{
		this.disableLogsTemporarly=disableLogsTemporarly;
	}
	
	public static void v(String tag, String msgForLog, boolean writeToFile, boolean writeToAdb)
	{
		// Index 3 is read as the caller's frame, which matches Android's layout, where the frames
		// before this method belong to the VM and Thread. A call made through another wrapper
		// method reports the wrapper instead.
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		String Name=className.substring(className.lastIndexOf(".")+1);
		String methodName=Thread.currentThread().getStackTrace()[3].getMethodName();
		int line_number=	Thread.currentThread().getStackTrace()[3].getLineNumber();
		String msg=( "##"+Thread.currentThread()+"## " +
				Name +"."+methodName+"() ## ln "+line_number+" ## msg => " +msgForLog);
		
		// This check runs after the message is built, so the stack walk still happens while
		// logging is turned off.
		if(instance.disableLogsTemporarly)
			return;
		
		if(writeToFile)
			instance.writeToFile(msg);
		
		if(writeToAdb)
			Log.v(tag, msg);
	}
	
	/**
	 * The message is the full printed stack trace of e, and it goes to the Android log at verbose
	 * level, just as in v.
	 */
	public static void e(String tag, Exception e, boolean writeToFile, boolean writeToAdb)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String msgForLog=sw.toString();
		
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		String Name=className.substring(className.lastIndexOf(".")+1);
		String methodName=Thread.currentThread().getStackTrace()[3].getMethodName();
		int line_number=	Thread.currentThread().getStackTrace()[3].getLineNumber();
		String msg=( "##"+Thread.currentThread()+"## " +
				Name +"."+methodName+"() ## ln "+line_number+" ## msg => " +msgForLog);
		
		if(instance.disableLogsTemporarly)
			return;
		
		if(writeToFile)
			instance.writeToFile(msg);
		
		if(writeToAdb)
			Log.v(tag, msg);
	}
	
	/**
	 * Leaves out the thread name and ignores both writeToAdb and the temporary off switch; it only
	 * ever writes to the file.
	 */
	public static void bajajLogs(String tag, String msgForLog, boolean writeToFile, boolean writeToAdb)
	{
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		String Name=className.substring(className.lastIndexOf(".")+1);
		String methodName=Thread.currentThread().getStackTrace()[3].getMethodName();
		int line_number=	Thread.currentThread().getStackTrace()[3].getLineNumber();
		String msg=( "## "+
				Name +"."+methodName+"() ## ln "+line_number+" ## msg => " +msgForLog);
		
		if(writeToFile)
			instance.writeToFile(msg);
	}

	/**
	 * Opens the file in append mode for each line and closes it in finally, so nothing stays open
	 * between calls; any failure is printed and that line is dropped.
	 */
	private synchronized void writeToFile(String msg) 
	{
		if(!fileWriteCreationFailed){
			File logFile;
			try 
			{
				logFile = getFileWriter();
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

				BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
				try {
					bw.append(currentDateandTime +" : "+ msg + "\n");
				} finally {
					bw.close();
				}
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Makes the file on first use. Past 300000 bytes the current file is renamed to a timestamped
	 * name, or deleted if the rename fails, and a fresh file with the fixed name is created.
	 */
	private File getFileWriter() throws IOException {
		if(file==null)
			file = createFileWriter();
		else if(file.length()>300000){
			try{
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/"+log_foldername);
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
			String fname = log_filename + currentDateandTime + log_filextention;
			File newfile=new File(myDir, fname);
			if(file.exists() && !file.renameTo(newfile))
				file.delete();
			}catch(Exception e){}
			file = createFileWriter();
		}
		
		return file ;
	}

	/**
	 * mkdirs and createNewFile leave an existing folder and file as they are, so an earlier log
	 * keeps being appended to. On failure null is returned, and the flag stops all later file
	 * writes.
	 */
	private File createFileWriter()  {
		File file=null;
		try{
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/"+log_foldername);

			myDir.mkdirs();
			String fname = log_filename + log_filextention;
			file = new File(myDir, fname);
			file.createNewFile();
		}catch(Exception e)
		{
			fileWriteCreationFailed = true;
			e.printStackTrace();
		}
		
		return file ;
	}
}
