/*
 * Sends log lines to logcat and, when file redirection is on, appends them to a rolling text file
 * on external storage. Each level method first runs the message through encryptPolicy. When the
 * unified tag is on, it then folds the caller's tag into the message. Finally it checks the
 * switches and level before calling both logcat and logtoFile. The active file rotates once it
 * passes 5 MiB, and cleanOldLogs prunes older copies.
 */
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

public class Logger {
	
    /**
     * When true, every level method logs under UnifiedTAG and puts the caller's tag in front of
     * the message, e.g. tag "Net" with msg "up" becomes tag "FuncTest" with msg "<Net>up".
     */
    public static boolean m_bUseUnifedTAG = true;
    
    public static String UnifiedTAG = "FuncTest";
	
	private static boolean REDIRECTTO_FILE = false;

	private static boolean ENABLE_LOG = true;
    
    public static boolean SHOW_SECURE_LOG = false;
    
    private static int LOG_FILES_NUMBER_LIMIT = 2;
    
    public static boolean ENABLE_ENCRYPT_POLICY = true;
    
    /**
     * Secure output is gated by SHOW_SECURE_LOG rather than m_logLvl, so it stays hidden by
     * default at any level.
     */
    public static void s(String tag, String msg) {
        // Filtering runs before the tag prefix is added, so the caller's tag itself never goes
        // through encryptPolicy.
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG ){
            msg = "<" + tag + ">" + msg; 
            tag = UnifiedTAG;
        }
        if (ENABLE_LOG && SHOW_SECURE_LOG) {
            Log.d(tag, msg);
            logtoFile(tag, msg);
        }
    }

	public static void d(String tag, String msg) {
        msg = encryptPolicy(msg);
		if (m_bUseUnifedTAG ){
			msg = "<" + tag + ">" + msg; 
			tag = UnifiedTAG;
		}
		// A call passes when the threshold is at or below this method's level: with m_logLvl set
		// to LOG_LVL_WARNING (2), d and i are dropped while w and e still log.
		if (ENABLE_LOG && (m_logLvl <= LOG_LVL_DEBUG)) {
			Log.d(tag, msg);
			logtoFile(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		msg = encryptPolicy(msg);
		if (m_bUseUnifedTAG ){
			msg = "<" + tag + ">" + msg; 
			tag = UnifiedTAG;
		}
		if (ENABLE_LOG && (m_logLvl <= LOG_LVL_INFO)) {
			Log.i(tag, msg);
			logtoFile(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		msg = encryptPolicy(msg);
		if (m_bUseUnifedTAG ){
			msg = "<" + tag + ">" + msg; 
			tag = UnifiedTAG;
		}
		if (ENABLE_LOG && (m_logLvl <= LOG_LVL_WARNING)) {
			Log.w(tag, msg);
			logtoFile(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		msg = encryptPolicy(msg);
		if (m_bUseUnifedTAG ){
			msg = "<" + tag + ">" + msg; 
			tag = UnifiedTAG;
		}
		if (ENABLE_LOG && (m_logLvl <= LOG_LVL_ERROR)) {
			Log.e(tag, msg);
			logtoFile(tag, msg);
		}
	}


	public static int LOG_LVL_DEBUG = 0;
	public static int LOG_LVL_INFO = 1;
	public static int LOG_LVL_WARNING = 2;
	public static int LOG_LVL_ERROR = 3;
	public static int m_logLvl = LOG_LVL_DEBUG;

	private static void logtoFile(String tag, String msg) {

		if (REDIRECTTO_FILE) {
			
			String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			String timeStamp = sdf.format(new Date());
		    final String logPromote = timeStamp + '|' + "Thread|" + Thread.currentThread().getId() + ":" + tag + "=>" + msg;
									
			String path = Environment.getExternalStorageDirectory().toString();

			if (path == null || path.length() <= 0)
				return;

			String folderPath = "";
			String folderPath2 = "";
			if (path.endsWith("/")) {
				folderPath = path + ".FamilyWB_Log/";
				folderPath2 = path + "FamilyWB_Log/";
			} else {
				folderPath = path + "/.FamilyWB_Log/";
				folderPath2 = path + "/FamilyWB_Log/";
			};

			// check and create the folder
			File folder = new File(folderPath);
			File folder2 = new File(folderPath2);
			// A visible log folder is renamed to the hidden one only when the hidden one does not
			// exist yet; otherwise mkdir creates the hidden folder if it is absent.
			if (folder2.exists() && !folder.exists()) {
				 folder2.renameTo(folder) ;
			}
			else {
				folder.mkdir();
			}
			
			File logFile = new File(folderPath + "Log.txt");

			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				
				buf.append(logPromote);
				buf.newLine();
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// (1024*1024*5)
			if (logFile.length() > (1024 * 1024 * 5)) {
				// Past 5 MiB (5,242,880 bytes) the active file is renamed with its timestamp in
				// the name, so the next call starts a fresh Log.txt, and surplus rotated files are
				// pruned.
				logFile.renameTo(new File(folderPath + "Log_" + timeStamp + ".txt"));
				cleanOldLogs(folderPath);
			}
		}
	}

	private static void cleanOldLogs(String folderPath) {
		File logFolder = new File(folderPath);
		String[] fileList = logFolder.list();
		// checked over file limit?
		if (fileList.length > LOG_FILES_NUMBER_LIMIT) {

			Arrays.sort(fileList, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return Long.compare(extractNumber(lhs), extractNumber(rhs));
				}
				
				private long extractNumber(final String fileName) {
					long rc = Long.MIN_VALUE;

					try {
						// Takes the text between the first underscore and the last dot and strips
						// dashes, spaces and colons, so "Log_12-34 56:78.9.txt" gives
						// "12345678.9", which parses and truncates to 12345678; a name with no
						// underscore such as "Log.txt" fails to parse and sorts first as
						// Long.MIN_VALUE.
						String str = fileName.substring(fileName.indexOf('_') + 1, fileName.lastIndexOf('.')).replace("-", "").replace(" ", "").replace(":", "");

						rc = (long) Double.parseDouble(str);
					    
					} catch (Exception e) {
					}

					return rc;
				}
			});

			// After the ascending sort, deletes every entry but the last LOG_FILES_NUMBER_LIMIT,
			// always skipping the active log name.
			for (int idx = 0; idx < fileList.length - LOG_FILES_NUMBER_LIMIT; idx++) {
			    String fileName = fileList[idx];
			    if (fileName.equalsIgnoreCase("log.txt")) continue;
			    File file = new File(folderPath, fileName);
				file.delete();
			}
		}
	}

    public static String encryptPolicy(String msg) {
        // When enabled, the message goes through Assistant.preventNull and then through
        // Assistant.encodeSubString twice, with "http" and "." and then "http" and "/"; when
        // disabled it is returned unchanged.
        if (ENABLE_ENCRYPT_POLICY) {
            String string = msg;
            string = Assistant.preventNull(string);
            string = Assistant.encodeSubString(string, "http", ".");
            string = Assistant.encodeSubString(string, "http", "/");
            return string;
        }
        return msg;
    }
    
}
