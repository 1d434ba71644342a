/*
 * Records a crash report and then asks the user to close the app. On creation it writes the
 * platform API level, a device name and the app version code to the exception file, then appends
 * the whole current logcat buffer. Only after all of that succeeds does it show a warning dialog
 * whose OK button ends the task. If any write or the logcat read fails, the streams are closed and
 * the screen finishes without a dialog.
 */
package com.quanonix.rti.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.rti.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HandleErrorActivity extends Activity {
    private static final String TAG = HandleErrorActivity.class.getSimpleName();
    private AlertDialog.Builder dialogBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveLogToFile();
    }

    private void saveLogToFile() {
        PackageManager pm = this.getPackageManager();
        // Stays null when the package lookup fails; the report then prints "(null)" for the app
        // version instead of aborting.
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            FuncLog.error(TAG, "extractLogToFile error: " + e.toString());
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceName = model;
        // Avoids repeating the maker's name: manufacturer "Acme" with model "Acme X1" stays "Acme
        // X1", while model "X1" becomes "Acme X1".
        if (!model.startsWith(manufacturer)) {
            deviceName = manufacturer + " " + model;
        }
        FileOutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        try {
            // Opened before anything is written, so a failure here jumps to the catch with
            // outputStream still null.
            outputStream = FileStore.openFileForWrite(this, "functiontest_exception.txt");
            String androidVersion = "Android version: " + Build.VERSION.SDK_INT + "\n";
            String deviceVersion = "Device: " + deviceName + "\n";
            String appVersion = "App version: " + (pInfo == null ? "(null)" : pInfo.versionCode) + "\n";
            outputStream.write(androidVersion.getBytes());
            outputStream.write(deviceVersion.getBytes());
            outputStream.write(appVersion.getBytes());
            // Append the current logcat dump
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // With -d, logcat prints the buffer and exits, so readLine returns null at the end of
            // the dump instead of waiting for new entries.
            while ((line = bufferedReader.readLine()) != null) {
                outputStream.write((line + "\n").getBytes());
            }
            bufferedReader.close();
            outputStream.close();
            // Reached only when every write succeeded; after an IOException the screen just closes.
            showErrorDialog();
        } catch (IOException e) {
            FuncLog.error(TAG, "extractLogToFile error: " + e.toString());
            // Either stream may still be null depending on where the exception struck, so each one
            // is closed only if it was opened.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    FuncLog.error(TAG, "extractLogToFile error: " + e.toString());
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                    FuncLog.error(TAG, "extractLogToFile error: " + e.toString());
                }
            }
            finish();
        }
    }

    private void showErrorDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.exception_title, getString(R.string.app_name)));
        dialogBuilder.setMessage(getString(R.string.exception_message));
        dialogBuilder.setIcon(R.drawable.icono_warning);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAffinity needs API 16; it closes this activity and those below it in the
                // same task, while older devices only close this screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }
            }
        });
        dialogBuilder.show();
    }
}
