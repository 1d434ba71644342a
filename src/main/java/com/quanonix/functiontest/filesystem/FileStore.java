/*
 * Thin helpers over the app's private internal storage, keyed by file name. Writes open with
 * MODE_PRIVATE, which replaces any existing content, and reads create an empty file first when the
 * name is missing.
 */
package com.quanonix.functiontest.filesystem;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
    public static FileOutputStream openFileForWrite(Context context, String key)
            throws java.io.FileNotFoundException {
        return context.openFileOutput(key, Context.MODE_PRIVATE);
    }

    public static void writeFile(Context context, String key, String msg)
            throws IOException {
        FileOutputStream buf = context.openFileOutput(key, Context.MODE_PRIVATE);
        // The bytes come from the platform default charset.
        buf.write(msg.getBytes());
        buf.close();
    }

    public static void truncateFile(Context context, String key)
            throws IOException {
        FileOutputStream buf = context.openFileOutput(key, Context.MODE_PRIVATE);
        buf.write("".getBytes());
        buf.close();
    }

    /**
     * Returns null only when the file is missing and creating it empty or reopening it also fails;
     * that error is then printed.
     */
    public static FileInputStream openFileForRead(Context context, String key) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(key);
        } catch (FileNotFoundException e) {
            try {
                writeFile(context, key, "");
                fis = context.openFileInput(key);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return fis;
    }
}
