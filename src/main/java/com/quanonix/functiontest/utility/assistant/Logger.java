package com.quanonix.functiontest.utility.assistant;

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
 * Static logging facade over android.util.Log. Every message first passes through encryptPolicy.
 * With the unified tag on, the caller's tag moves into the message as "<tag>".
 */
public class Logger {

    private static boolean ENABLE_LOG = true;
    public static boolean ENABLE_ENCRYPT_POLICY = true;
    public static String UnifiedTAG = "FuncTest";
    public static boolean m_bUseUnifedTAG = true;
    public static int LOG_LVL_DEBUG = 0;
    public static int LOG_LVL_INFO = 1;
    public static int LOG_LVL_WARNING = 2;
    public static int LOG_LVL_ERROR = 3;
	/**
	 * A message is written when m_logLvl is at or below its level. Raising m_logLvl to
	 * LOG_LVL_WARNING therefore silences d and i.
	 */
	public static int m_logLvl = LOG_LVL_DEBUG;
	/**
	 * Gates s() on its own, apart from the level setting.
	 */
	public static boolean SHOW_SECURE_LOG = false;

    /**
     * File output happens only when this is true.
     */
    private static boolean REDIRECTTO_FILE = false;

    private static int LOG_FILES_NUMBER_LIMIT = 2;

    /**s
     *
     * @param tag String, Tag for search when debugging
     * @param msg String, Msg for showing which you want to debug
     */
    public static void s(String tag, String msg){
        // The message is encoded before the tag prefix is added, so the tag itself is never
        // encoded.
        String encryptMsg = encryptPolicy(msg);
        if (m_bUseUnifedTAG){
            encryptMsg = "<" + tag + ">" + encryptMsg;
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && SHOW_SECURE_LOG) {
            Log.d(tag, encryptMsg);
            logtoFile(tag, encryptMsg);
        }
    }

    /**d
     *
     * @param tag String, Tag for search when debugging
     * @param msg String, Msg for showing which you want to debug
     */
    public static void d(String tag, String msg){
        String encryptMsg = encryptPolicy(msg);
        if (m_bUseUnifedTAG){
            encryptMsg = "<" + tag + ">" + encryptMsg;
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && m_logLvl<=LOG_LVL_DEBUG) {
	        Log.d(tag, encryptMsg);
	        logtoFile(tag,encryptMsg);
        }
    }

    /**i
     *
     * @param tag String, Tag for search when debugging
     * @param msg String, Msg for showing which you want to debug
     */
    public static void i(String tag, String msg){
        String encryptMsg = encryptPolicy(msg);
        if (m_bUseUnifedTAG){
            encryptMsg = "<" + tag + ">" + encryptMsg;
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && m_logLvl<=LOG_LVL_INFO) {
	        Log.i(tag, encryptMsg);
	        logtoFile(tag,encryptMsg);
        }
    }

    /**w
     *
     * @param tag String, Tag for search when debugging
     * @param msg String, Msg for showing which you want to debug
     */
    public static void w(String tag, String msg){
        String encryptMsg = encryptPolicy(msg);
        if (m_bUseUnifedTAG){
            encryptMsg = "<" + tag + ">" + encryptMsg;
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && m_logLvl<=LOG_LVL_WARNING) {
			Log.w(tag, encryptMsg);
			logtoFile(tag,encryptMsg);
        }
    }

    /**e
     *
     * @param tag String, Log Tag for debugging
     * @param msg String, Msg for showing which you want to debug
     */
    public static void e(String tag, String msg){
        String encryptMsg = encryptPolicy(msg);
        if (m_bUseUnifedTAG){
            encryptMsg = "<" + tag + ">" + encryptMsg;
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && m_logLvl<=LOG_LVL_ERROR) {
	        Log.e(tag, encryptMsg);
	        logtoFile(tag,encryptMsg);
        }
    }

	private static void logtoFile(String tag, String msg){
		if (REDIRECTTO_FILE){
            // This timestamp also names a rotated file, and cleanOldLogs parses its digits back to
            // order the files.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
			String date = sdf.format(new Date());
			StringBuilder sb = new StringBuilder();
			sb.append(date).append("|").append("Thread|").append(Thread.currentThread().getId()).append(":").append(tag).append("=>").append(msg);
			String strExternalDirectory = Environment.getExternalStorageDirectory().toString();
			if(strExternalDirectory!=null && strExternalDirectory.length()>0){
                String folderPath;
                String oldFolderPath;
                if(strExternalDirectory.endsWith("/")) {
                    folderPath = strExternalDirectory+".FamilyWB_Log/";
                    oldFolderPath = strExternalDirectory+"FamilyWB_Log/";
                } else {
                    folderPath = strExternalDirectory+"/.FamilyWB_Log/";
                    oldFolderPath = strExternalDirectory+"/FamilyWB_Log/";
                }
                File folder = new File(folderPath);
                File oldFolder = new File(oldFolderPath);
                // An existing folder without the leading dot is renamed once to the hidden name.
                // Otherwise, the hidden folder is created if absent.
                if (oldFolder.exists() && !folder.exists()){
                    oldFolder.renameTo(folder);
                }
                else {
                    folder.mkdir();
                }

                File logFile = new File(folderPath + "Log.txt");
                if(!logFile.exists()){
                    try{
                        logFile.createNewFile();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The file is opened in append mode and closed again for every message.
                try(BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))){
                    buf.append(sb.toString());
                    buf.newLine();
                }catch (IOException e) {
                    e.printStackTrace();
                }
                // The limit is 5 MiB, or 5,242,880 bytes. The check follows the write, so the line
                // that crosses the limit ends up in the rotated file.
                long MAX_SIZE = 5*1024*1024;
                if(logFile.length()>MAX_SIZE){
                    File newFile = new File(folderPath + "Log_"+date.replace(":", "-")+".txt");
                    logFile.renameTo(newFile);
                    cleanOldLogs(folderPath);
                }
			}
		}
	}

	private static void cleanOldLogs(String path){
		File dir = new File(path);
		String[] logs = dir.list();
		if(logs.length > LOG_FILES_NUMBER_LIMIT){
			Arrays.sort(logs, new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					long n1=extractNumber(object1);
					long n2=extractNumber(object2);
					return Long.compare(n1, n2);
				}
				private long extractNumber(String name) {
					long i = Long.MIN_VALUE;
                    try{
                        // Takes the text between the first '_' and the last '.', then strips '-',
                        // ' ' and ':'. "Log_yyyy-MM-dd HH-mm-ss.S.txt" becomes yyyyMMddHHmmss.S,
                        // and the cast drops the fraction. "Log.txt" has no '_' and fails to
                        // parse, so it sorts first as Long.MIN_VALUE.
                        int s = name.indexOf('_')+1;
                        int e = name.lastIndexOf('.');
                        String number = name.substring(s, e);
                        number = number.replace("-", "");
                        number = number.replace(" ", "");
                        number = number.replace(":", "");
                        i =(long)Double.parseDouble(number);
                    } catch(Exception e) {
                        i = Long.MIN_VALUE;
                    }
					return i;
				}
			});
			// Deletes all but the last LOG_FILES_NUMBER_LIMIT names in sorted order and never
			// deletes Log.txt. Log.txt plus the two newest rotated files remain.
			for(int i=0;i<logs.length-LOG_FILES_NUMBER_LIMIT;i++){
				String filename = logs[i];
                if(!filename.equalsIgnoreCase("log.txt")) {
                    new File(path, filename).delete();
                }
			}
		}

	}

    /**encryptPolicy
     *
     * @param str encrypt string depending url
     * @return String, encrypted return string
     */
    public static String encryptPolicy(String str) {
        // Makes two passes. The first encodes from "http" to the last '.'; the second encodes from
        // "http" to the last '/' in the first pass's result. Null becomes "" only while the policy
        // is on.
        return ENABLE_ENCRYPT_POLICY ? Assistant.encodeSubString(Assistant.encodeSubString(Assistant.preventNull(str), "http", "."), "http", "/") : str;
    }
}
