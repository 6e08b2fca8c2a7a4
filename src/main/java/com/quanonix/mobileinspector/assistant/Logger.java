/*
 * Wraps android.util.Log with a global level filter, an optional single tag, a message-encoding
 * step and optional appending to a rotating file on external storage. Each entry point passes the
 * message through encryptPolicy. With the unified tag on, it moves the caller's tag into the
 * message. It logs only when ENABLE_LOG and its own check pass, and hands the same line to
 * logtoFile. All settings are static and shared, so changing m_logLvl or a flag changes logging
 * app-wide.
 */
package com.quanonix.mobileinspector.assistant;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Use this constants for turning on and off logging.
 */
public class Logger {

	public static int LOG_LVL_DEBUG = 0;
	public static int LOG_LVL_ERROR   = 3; // has the highest priority
	public static int LOG_LVL_INFO    = 1;
	public static int LOG_LVL_WARNING = 2;

	/**
	 * A call is emitted when m_logLvl is at or below that call's level. For example, m_logLvl 2
	 * keeps w and e but drops d and i.
	 */
	public static int m_logLvl = LOG_LVL_DEBUG;

	public static String UnifiedTAG = "FuncTest";
	public static boolean m_bUseUnifedTAG = true;
	public static boolean ENABLE_ENCRYPT_POLICY = true;
	public static boolean SHOW_SECURE_LOG = false;
	private static boolean ENABLE_LOG = true;

	/**
	 * While false, logtoFile does nothing.
	 */
	private static boolean REDIRECTTO_FILE = false;
	/**
	 * Number of directory entries that cleanOldLogs leaves after rotation, apart from Log.txt.
	 */
	private static int LOG_FILES_NUMBER_LIMIT = 2;

	/**
	 * Ignores m_logLvl and logs only when SHOW_SECURE_LOG is true.
	 */
	public static void s(final String TAG, final String msg) {
		final String practicalMsg = encryptPolicy(msg);
		String usedTag = TAG;
		String logMsg = practicalMsg;
		if(m_bUseUnifedTAG)
		{ 	usedTag = UnifiedTAG;
			// Tag Foo with msg "hi" is logged under tag FuncTest as "<Foo>hi".
			logMsg = "<" + TAG + ">"+ practicalMsg;
		}
		if (ENABLE_LOG && SHOW_SECURE_LOG) {
			android.util.Log.d(usedTag, logMsg);
			logtoFile(usedTag, logMsg);
		}
	}

	public static void d(final String TAG, final String msg) {
		final String practicalMsg = encryptPolicy(msg);
		String usedTag = TAG;
		String logMsg = practicalMsg;
		if(m_bUseUnifedTAG)
		{ 	usedTag = UnifiedTAG;
			logMsg = "<" + TAG + ">"+ practicalMsg;
		}
		if (ENABLE_LOG && m_logLvl<=LOG_LVL_DEBUG) {
			android.util.Log.d(usedTag, logMsg);
			logtoFile(usedTag, logMsg);
		}
	}

	public static void i(final String TAG, final String msg) {
		final String practicalMsg = encryptPolicy(msg);
		String usedTag = TAG;
		String logMsg = practicalMsg;
		if(m_bUseUnifedTAG)
		{ 	usedTag = UnifiedTAG;
			logMsg = "<" + TAG + ">"+ practicalMsg;
		}
		if (ENABLE_LOG && m_logLvl<=LOG_LVL_INFO) {
			android.util.Log.i(usedTag, logMsg);
			logtoFile(usedTag, logMsg);
		}
	}

	public static void w(final String TAG, final String msg) {
		final String practicalMsg = encryptPolicy(msg);
		String usedTag = TAG;
		String logMsg = practicalMsg;
		if(m_bUseUnifedTAG)
		{ 	usedTag = UnifiedTAG;
			logMsg = "<" + TAG + ">"+ practicalMsg;
		}

		if (ENABLE_LOG && m_logLvl<=LOG_LVL_WARNING) {
			android.util.Log.w(usedTag, logMsg);
			logtoFile(usedTag, logMsg);
		}
	}

	public static void e(final String TAG, final String msg) {
		final String practicalMsg = encryptPolicy(msg);
		String usedTag = TAG;
		String logMsg = practicalMsg;
		if(m_bUseUnifedTAG)
		{ 	usedTag = UnifiedTAG;
			logMsg = "<" + TAG + ">"+ practicalMsg;
		}

		if (ENABLE_LOG && m_logLvl<=LOG_LVL_ERROR) {
		      android.util.Log.e(usedTag, logMsg);
			  logtoFile(usedTag, logMsg);
	    }
	}

	/**
	 * Formats the line as timestamp|Thread|id:tag=>msg. It makes sure the log folder exists,
	 * appends the line to Log.txt, and rotates that file once it exceeds 5 MiB.
	 */
	private static void logtoFile(String TAG, String msg) {

		if (REDIRECTTO_FILE) {
			String Tag = TAG;
			String Msg = msg;

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S",
					Locale.US);
			String date = dateFormat.format(new Date());

			String text = date + "|" + "Thread|" + Thread.currentThread().getId()
					+ ":" + Tag + "=>" + Msg;

			String sdPath = Environment.getExternalStorageDirectory().toString();

			if (sdPath != null && sdPath.length() > 0) {
				String LOG_DIR, LOG_DIR_OLD;
				if (sdPath.endsWith("/")) {
					LOG_DIR = sdPath + ".FamilyWB_Log/";
					LOG_DIR_OLD = sdPath + "FamilyWB_Log/";
				} else {
					LOG_DIR = sdPath + "/.FamilyWB_Log/";
					LOG_DIR_OLD =  sdPath + "/FamilyWB_Log/";
				}

				File directory = new File(LOG_DIR);
				File oldFolder = new File(LOG_DIR_OLD);

				// The old-named folder is moved into place only while the new folder does not
				// exist yet. Otherwise mkdir() runs, and it does nothing when the folder already
				// exists.
				if(oldFolder.exists() && !directory.exists()) {
					oldFolder.renameTo(directory);
				}else {
					directory.mkdir();
				}

				File logFile = new File(LOG_DIR + "Log.txt");

				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				BufferedWriter buf = null;
				try {
					// true to set append to file flag

					buf = new BufferedWriter(new FileWriter(logFile,
							true));
					buf.append(text);
					buf.newLine();
					// On success, both this close() and the one in finally run. Closing a
					// BufferedWriter a second time has no effect.
					buf.close();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (buf != null) {
						try {
							buf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				long logFileSize = logFile.length();

				// The threshold is 5 * 1024 * 1024, which is 5,242,880 bytes.
				if (logFileSize > 5 * 1024 * 1024) { // if larger than 5M, rename
													// it.
					logFile.renameTo(new File(LOG_DIR + "Log_" + date.replace(":", "-") + ".txt"));
					cleanOldLogs(LOG_DIR);
				}
			}
		}

	}

	/**
	 * When the folder holds more than LOG_FILES_NUMBER_LIMIT names, sorts them by the number
	 * extracted from each one, oldest first, and deletes from the front while skipping Log.txt.
	 */
	private static void cleanOldLogs(String path) {
		File directory = new File(path);
		String[] logfiles = directory.list();
		if (logfiles.length > LOG_FILES_NUMBER_LIMIT) {
			Arrays.sort(logfiles, new Comparator<String>() {
				public int compare(String f1, String f2) {
					long n1 = extractNumber(f1);
					long n2 = extractNumber(f2);
					return n1 < n2 ? -1 : (n1 == n2 ? 0 : 1);
				}

				private long extractNumber(String f) {
					long number = Long.MIN_VALUE;
					try {
						// Takes the text between the first '_' and the last '.', strips dashes,
						// spaces and colons, and parses it. The inner ".S" stays as a fraction
						// that the cast drops. "Log.txt" yields "Log", which fails to parse, so it
						// keeps Long.MIN_VALUE and sorts first.
						number = (long) Double.parseDouble(f.substring(f.indexOf('_') + 1, f.lastIndexOf('.')).replace("-", "").replace(" ", "").replace(":", ""));
					} catch (Exception e) {
					}

					return number;
				}
			});

			// With Log.txt and three rotated files at a limit of 2, the loop covers indices 0 and
			// 1. Index 0 is Log.txt and is skipped, and index 1 deletes the oldest rotated file.
			// This leaves Log.txt plus two rotated files.
			for (int i = 0; i < (logfiles.length - LOG_FILES_NUMBER_LIMIT); i++) {
				if (!logfiles[i].equalsIgnoreCase("log.txt")){
					File fileToDelete = new File(path, logfiles[i]);
					fileToDelete.delete();
				}
			}
		}
	}

	/**
	 * When the policy is on, it encodes the span from the first "http" to the last ".", and then,
	 * in that result, the span from the first "http" to the last "/". preventNull turns null into
	 * "". When the policy is off, the message passes through unchanged, null included.
	 */
	public static String encryptPolicy(String message){
		String newMessage = ENABLE_ENCRYPT_POLICY? Assistant.encodeSubString(Assistant.encodeSubString(Assistant.preventNull(message), "http", "."), "http", "/"):message;
		return newMessage;
	}
}
