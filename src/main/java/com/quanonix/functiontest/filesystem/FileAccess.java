/*
 * Wraps the app's private internal storage for a few named text files. Every write opens the file
 * in private mode without append, so it replaces the whole content. readFile creates an empty file
 * when the named one is missing, so callers get a stream instead of an exception, and isFileExist
 * counts a file as present only when it holds at least one byte.
 */
package com.quanonix.functiontest.filesystem;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAccess {
    public static final String CONFIGURE_FILE = "functiontest_config.txt";
    public static final String RESULT_FILE = "functiontest_result.txt";
    public static final String TEMP_FILE = "functiontest_temp.txt";
    public static final String EXCEPTION_FILE = "functiontest_exception.txt";
    public static FileOutputStream getOutputStream(Context context, String fileName) throws FileNotFoundException {
        return context.openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    public static void cleanFile(Context context, String fileName) throws Exception {
        FileOutputStream fos;
        // Opening without the append flag truncates the file, so writing the empty string leaves
        // it zero bytes long.
        fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        String initText = "";
        fos.write(initText.getBytes());
        fos.close();
    }

    public static void writeFile(Context context, String fileName, String buffer) throws Exception {
        FileOutputStream outputStream;
        outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        outputStream.write(buffer.getBytes());
        outputStream.close();
    }

    public static FileInputStream readFile(Context context, String fileName){
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            try {
                // A missing file is created empty and opened again; if either step fails the
                // method returns null.
                FileAccess.writeFile(context, fileName, "");
                inputStream = context.openFileInput(fileName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return inputStream;
    }

    public static boolean isFileExist(Context context, String fileName){
        boolean isFileExists = false;

        try (FileInputStream fis = context.openFileInput(fileName)) {
            // An existing but empty file reports false, the same as a missing one.
            if (fis.read() != -1) {
                isFileExists = true;
            }
        } catch (IOException e) {

        }
        return isFileExists;
    }

    public static boolean deleteFile(Context context, String fileName){
    	// Returns false when no file of that name could be deleted.
    	return context.deleteFile(fileName);
    }
}
