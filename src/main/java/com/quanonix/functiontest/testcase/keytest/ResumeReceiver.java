/*
 * Brings the app back on the INTENT_RESUME broadcast by launching ResumeActivity, which finishes
 * at once; other actions are only logged.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanonix.functiontest.util.FuncLog;

public class ResumeReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    public static final String INTENT_RESUME = "com.quanonix.functiontest.resume";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FuncLog.debug(TAG, "coming action: " + action);

        if (action.equals(INTENT_RESUME)) {
            Intent bringApp = new Intent(context, ResumeActivity.class);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            bringApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(bringApp);
        }
    }

}
