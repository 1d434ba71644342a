/*
 * Small file helpers. deleteFolders removes a directory tree from the bottom up.
 * debugCacheFolders, with listDir, logs every file path under the app cache directory.
 * convertStreamToString reads a stream into one string and closes it.
 */
package com.quanonix.functiontest.utility.assistant;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Subfolders are emptied by recursion before the folder itself is deleted, because File.delete
     * fails on a folder that is not empty. The return value reflects only the top-level delete,
     * and a path that does not exist returns true.
     */
    public static boolean deleteFolders(String path){
        File folder = new File(path);
        boolean result = true;
        if (folder.exists()) {
            // listFiles is null for a plain file or an unreadable folder: only the path is deleted.
            File[] files = folder.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file.isDirectory()) {
                    FileUtils.deleteFolders(file.getPath());
                } else {
                    file.delete();
                }
            }
            result = folder.delete();
        }
     return result;
    }
    /**
     * Recurses into subfolders so nested cache files are logged too; folders themselves are never
     * logged.
     */
    private static void listDir(File dir){
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                listDir(file);
            } else {
                Logger.d(TAG,"Debugging cache: "+file.getAbsolutePath());
            }
        }
    }
    public static void debugCacheFolders(Context context){
        File[] files = context.getCacheDir().listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                listDir(file);
            } else {
                Logger.d(TAG, "Debugging cache: " + file.getAbsolutePath());
            }
        }
    }
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine strips line terminators and nothing adds them back, so "a\nb" yields "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's stream is closed even when reading fails, so it cannot be reused
            // afterwards. After an IOException the method returns the text read so far.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
