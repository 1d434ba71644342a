/*
 * Resets the four working files by writing empty content to each, then closes itself at once; a
 * failure on any file is printed and the files after it are skipped.
 */
package com.quanonix.rti.ui;

import android.app.Activity;
import android.os.Bundle;

import com.quanonix.functiontest.filesystem.FileStore;

public class InitFileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            FileStore.writeFile(this, "functiontest_result.txt", "");
            FileStore.writeFile(this, "functiontest_config.txt", "");
            FileStore.writeFile(this, "functiontest_temp.txt", "");
            FileStore.writeFile(this, "functiontest_exception.txt", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
