/*
 * Static logger that writes to logcat and, when file logging is on, appends to a log file on
 * external storage. Each message first passes through Assistant helpers for substrings starting
 * with http. It is then prefixed with the caller's tag, logged under the shared TAG and filtered
 * by logLevel. The log file rotates past 5 MiB, and old rotated files are pruned.
 */
package com.quanonix.functiontest.util;

import android.os.Environment;
import android.util.Log;

import com.quanonix.functiontest.utility.assistant.Assistant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FuncLog {
    private static boolean enabled = true;
    public static boolean encodeEnabled = true;
    /**
     * False by default, so writeToFile returns at once and nothing reaches the file.
     */
    private static boolean fileLogEnabled = false;
    public static boolean verbose = false;
    public static String TAG = "FuncTest";
    public static boolean prefixWithTag = true;
        /**
         * A call is logged only when logLevel is at or below the call's own level, so a logLevel
         * of 1 drops debug but keeps error.
         */
        public static int LEVEL_DEBUG = 0;
    public static int LEVEL_INFO = 1;
    public static int LEVEL_WARN = 2;
    public static int LEVEL_ERROR = 3;
    public static int logLevel = LEVEL_DEBUG;
    private static int maxLogFiles = 2;

    public static String encodeText(String strText){
        if(encodeEnabled){
            strText = Assistant.preventNull(strText);
            strText = Assistant.encodeSubString(strText, "http", ".");
            strText = Assistant.encodeSubString(strText, "http", "/");
        }
        return strText;
    }


    public static void debug(String tag, String msg){
        String output = FuncLog.encodeText(msg);
        if (prefixWithTag){
            // With the prefix, debug("Cam", "x") logs <Cam>x under the FuncTest tag.
            output = "<" + tag + ">" + output;
            tag = FuncLog.TAG;
        }
        if (enabled && logLevel <= LEVEL_DEBUG){
            Log.d(tag, output);
            writeToFile(tag, output);
        }
    }

    private static void deleteOldLogs(String dir){
        File fileDir = new File(dir);
        String[] fileList = fileDir.list();
        if (fileList.length > maxLogFiles) {
            // Sorts oldest first by the time in each name; names with no parsable time, such as
            // Log.txt, map to Long.MIN_VALUE and sort to the front.
            Arrays.sort(fileList, new Comparator() {
                // Rotated log names carry the timestamp between '_' and the extension
                private long toTime(String name){
                    long time = Long.MIN_VALUE;
                    try {
                        String stamp = name.substring(name.indexOf('_') + 1, name.lastIndexOf('.'));
                        stamp = stamp.replace("-", "");
                        stamp = stamp.replace(" ", "");
                        stamp = stamp.replace(":", "");
                        // The stamp keeps the dot before the milliseconds, since lastIndexOf finds
                        // the extension dot; parsing as a double accepts that dot, and the cast to
                        // long drops the milliseconds.
                        time = (long) Double.parseDouble(stamp);
                    } catch (Exception e) {
                    }
                    return time;
                }
                public int compareNames(String s1, String s2) {
                    long t1 = toTime(s1);
                    long t2 = toTime(s2);
                    return Long.compare(t1, t2);
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNames((String) o1, (String) o2);
                }});
            // Deletes the first length minus maxLogFiles names: with Log.txt and three rotated
            // files, index 0 is Log.txt and is skipped, and index 1 is the oldest rotated file, so
            // three files remain.
            for (int i = 0; i < fileList.length - maxLogFiles; i ++) {
                String fileName = fileList[i];
                if (fileName.equalsIgnoreCase("log.txt")){
                    continue;
                }
                File file = new File(dir, fileName);
                file.delete();
            }
        }
    }

    public static void error(String tag, String msg){
        String output = FuncLog.encodeText(msg);
        if (prefixWithTag){
            output = "<" + tag + ">" + output;
            tag = FuncLog.TAG;
        }
        if (enabled && logLevel <= LEVEL_ERROR){
            Log.e(tag, output);
            writeToFile(tag, output);
        }
    }

    private static void writeToFile(String tag, String msg){
        if (fileLogEnabled == false){
            return;
        }
        String szTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(new Date());
        // Each line reads timestamp|Thread|<thread id>:tag=>msg.
        String logMsg = szTimeStamp + "|" + "Thread|" + String.valueOf(Thread.currentThread().getId()) + ":" + tag + "=>" + msg;

        String sdcard = Environment.getExternalStorageDirectory().toString();
        if (sdcard == null || sdcard.length() <= 0){
            return;
        }

        String logDirPath = "";
        String oldLogDirPath = "";
        if (sdcard.endsWith("/")){
            logDirPath = sdcard + ".FamilyWB_Log/";
            oldLogDirPath = sdcard + "FamilyWB_Log/";
        }else{
            logDirPath = sdcard + "/.FamilyWB_Log/";
            oldLogDirPath = sdcard + "/FamilyWB_Log/";
        }
        File logDir = new File(logDirPath);
        File oldLogDir = new File(oldLogDirPath);
        // Moves an existing unhidden log directory to the hidden name once; otherwise mkdir
        // creates the hidden directory or does nothing if it already exists.
        if (oldLogDir.exists() && !logDir.exists()) {
            oldLogDir.renameTo(logDir);
        }
        else {
            logDir.mkdir();
        }

        String logFilePath = logDirPath + "Log.txt";
        File logFile = new File(logFilePath);
        if (!logFile.exists()){
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Append mode adds to the end, and the writer is closed for each message, so the line
            // is in the file before the size check.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(logMsg);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The limit is 5,242,880 bytes; rotation happens after the append, so the rotated file
        // includes this message, and the next call recreates Log.txt.
        if (logFile.length() > 5*1024*1024) {
            logFilePath = logDirPath + "Log_" + szTimeStamp + ".txt";
            logFile.renameTo(new File(logFilePath));
            deleteOldLogs(logDirPath);
        }
    }
}
