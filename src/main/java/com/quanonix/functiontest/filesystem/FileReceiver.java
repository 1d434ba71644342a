/*
 * Resets the app's four working files when a broadcast with the init-file action arrives: each is
 * rewritten as an empty file in private app storage through FileStore, and any failure is only
 * printed.
 */
package com.quanonix.functiontest.filesystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanonix.functiontest.util.FuncLog;

public class FileReceiver extends BroadcastReceiver {
    private static final String TAG = FileReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("com.quanonix.functiontest.init.file")) {
            FuncLog.debug(TAG, "com.quanonix.functiontest.init.file");
            // One try covers all four writes, so a failure on one skips the files after it.
            try {
                FileStore.writeFile(context, "functiontest_result.txt", "");
                FileStore.writeFile(context, "functiontest_config.txt", "");
                FileStore.writeFile(context, "functiontest_temp.txt", "");
                FileStore.writeFile(context, "functiontest_exception.txt", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
