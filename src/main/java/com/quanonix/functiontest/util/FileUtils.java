package com.quanonix.functiontest.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the one file at path; false when it is absent or can't be deleted.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
