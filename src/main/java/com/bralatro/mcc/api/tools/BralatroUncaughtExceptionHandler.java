/*
 * Records an uncaught throwable as timestamped lines appended to a log file under the logger's
 * external files directory, then passes the throwable on to the previously installed handler. The
 * constructors trim the directory and filename and strip a leading slash from each, plus a
 * trailing slash from the directory. uncaughtException builds the lines from the throwable's text
 * and stack frames and hands them to writeToFile. When a Context was given and a path came back,
 * it asks the media scanner to index that file.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BralatroUncaughtExceptionHandler implements
Thread.UncaughtExceptionHandler {
	/**
	 * Receives the throwable after logging; it is called in a finally block, so it runs whether or
	 * not the write succeeded.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	/**
	 * These defaults remain when normalising throws before reassignment, for example on a null
	 * directory argument.
	 */
	private String mLogDir = "MCC";
	private String mLogFn = "MCC_UncaughtExceptions.log";
	private Context mContext = null;
	
	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler aDefaultHandler, String aDir, String aFilename) {
		mDefaultHandler = aDefaultHandler;
		
		try {
			mLogDir = aDir.trim();
			mLogFn = aFilename.trim();
			// Example: directory " /logs/ " becomes "logs" and filename "/crash.log" becomes
			// "crash.log", so joining them with "/" later gives a single separator.
			if (mLogFn.startsWith("/")) mLogFn = mLogFn.substring(1);
			if (mLogDir.startsWith("/")) mLogDir = mLogDir.substring(1);
			if (mLogDir.endsWith("/")) mLogDir = mLogDir.substring(0, mLogDir.length()-1);
		} catch(Exception e) {}
	}

	/**
	 * Keeping the Context here is what enables the media-scanner broadcast after a write.
	 */
	public BralatroUncaughtExceptionHandler(Thread.UncaughtExceptionHandler aDefaultHandler, String aDir, String aFilename, Context aContext) {
		mDefaultHandler = aDefaultHandler;
		
		try {
			mContext = aContext;
			mLogDir = aDir.trim();
			mLogFn = aFilename.trim();
			if (mLogFn.startsWith("/")) mLogFn = mLogFn.substring(1);
			if (mLogDir.startsWith("/")) mLogDir = mLogDir.substring(1);
			if (mLogDir.endsWith("/")) mLogDir = mLogDir.substring(0, mLogDir.length()-1);
		} catch(Exception e) {}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			ArrayList<String> lines = new ArrayList<String>();
			
			lines.add("--- UncaughtException " + ex.toString() + " -----------------");

			StackTraceElement[] stack = ex.getStackTrace();
			
			if (stack != null) {
				for(StackTraceElement line : stack) {
					lines.add(line.toString());
				}
			}
			
			Log.e(getClass().getName(), "Uncaught Exception", ex);
			
			// A null result means storage was not mounted, the files directory was null, or setup
			// threw, and the broadcast is then skipped.
			String logFn = writeToFile(lines, mLogDir, mLogFn);
			
			if (logFn != null && mContext != null) {
				Uri uri = Uri.fromFile(new File(logFn));
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				mContext.sendBroadcast(intent);
			}
		} catch(Exception e) {
		} finally {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
	
	private String writeToFile(ArrayList<String> aContent, String aTargetDir, String aFn) {
		try {
			int size = 0;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return null;
			if (BralatroLogger.getInstance().getExternalFilesDir() == null) return null;
			
			File dstDir = new File(BralatroLogger.getInstance().getExternalFilesDir() + "/" + aTargetDir);
			
			// One stamp is made per report, so every line of the same crash carries the same
			// uptime-milliseconds and wall-clock prefix.
			String stamp = SystemClock.elapsedRealtime() + " | " + BralatroTools.utcToTimestamp(System.currentTimeMillis()) + " | ";

			if (!dstDir.exists()) dstDir.mkdirs();
			
			File dstFile = new File(dstDir, aFn);

			FileWriter fileWriter = null;

			try {
				// Append mode keeps earlier reports, so the file grows with each crash.
				fileWriter = new FileWriter(dstFile, true);
				size = aContent.size();
				
				for(int i=0; i<size; i++) {
					fileWriter.append(stamp + aContent.get(i) + "\n");
				}
				fileWriter.flush();
			} catch(IOException e) {
				Log.e(getClass().getName(), e.toString());
				e.printStackTrace();
			} catch(OutOfMemoryError e) {
				Log.e(getClass().getName(), e.getMessage());
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch(Exception e) {}
				}
			}

			// The path is returned even if the write hit an IOException or OutOfMemoryError, since
			// both are caught inside.
			return dstFile.getAbsolutePath();
		} catch(Exception e) {
		}
		
		return null;
	}
}
