/*
 * Saves the app's current stage as a string under the STATUS preference and maps it back to the
 * enum.
 */
package com.quanonix.rti.app;

import android.content.Context;

public class RTIStatus {

    public enum eStatus {
        LOGIN,
        TESTING,
        SUMMARY
    }

    public static void setStatus(Context ctx ,eStatus status) {
        AppPreferences.set(ctx, AppPreferences.PREF.STATUS, status.toString());
    }

    public static eStatus getStatus(Context ctx) {
        String st = AppPreferences.get(ctx, AppPreferences.PREF.STATUS, "");
        // An empty, unset, unknown or "LOGIN" value all yield LOGIN.
        switch (st) {
            case "TESTING":
                return eStatus.TESTING;
            case "SUMMARY":
                return eStatus.SUMMARY;
            default:
                return eStatus.LOGIN;
        }
    }
}
