package com.quanonix.rti.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ACTION_EXCEPTION broadcast that TestActivity schedules when a case crashes, and
 * opens HandleErrorActivity to write the crash report.
 */
public class ExceptionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent report = new Intent(context, HandleErrorActivity.class);
        report.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(report);
    }
}
