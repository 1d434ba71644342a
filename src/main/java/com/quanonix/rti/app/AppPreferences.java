/*
 * Stores and reads a small set of app settings in one private SharedPreferences file, keyed by the
 * names of the PREF enum. Each typed set and get overload opens the file by PREFS_NAME, so a value
 * must be read back with the same type it was written with.
 */
package com.quanonix.rti.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String TAG = "AppPreferences";

    /**
     * The file name shared by every accessor; changing it at runtime sends later calls to a
     * different file.
     */
    public static String PREFS_NAME = "appPref";

    public final static int trialCountMax = 4;

    /**
     * Each constant's toString() is its key, so renaming a constant orphans the value stored under
     * the old name.
     */
    public enum PREF {
        WEB_SERVICE_URL,
        UUID,
        CHECK_ACCOUNT,
        STATUS
    }

    public static void set(Context ctx, PREF name, boolean value) {
        // apply() commits in memory at once and writes to disk asynchronously.
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name.toString(), value);
        editor.apply();
    }

    public static void set(Context ctx, PREF name, long value) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name.toString(), value);
        editor.apply();
    }

    public static void set(Context ctx, PREF name, int value) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name.toString(), value);
        editor.apply();
    }

    public static void set(Context ctx, PREF name, String value) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name.toString(), value);
        editor.apply();
    }

    /**
     * Returns defaultV when the key is absent; if the key holds a value of another type,
     * SharedPreferences throws ClassCastException.
     */
    public static String get(Context ctx, PREF name, String defaultV) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(name.toString(), defaultV);
    }

    public static long get(Context ctx, PREF name, long defaultV) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(name.toString(), defaultV);
    }

    public static boolean get(Context ctx, PREF name, boolean defaultV) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(name.toString(), defaultV);
    }

    public static int get(Context ctx, PREF name, int defaultV) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(name.toString(), defaultV);
    }

    public static void remove(Context ctx, PREF name) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name.toString());
        editor.apply();
    }

    /**
     * Clears the four PREF keys one by one, each through its own editor and apply; keys not in the
     * enum stay in the file.
     */
    public static void removeAll(Context ctx) {
        AppPreferences.remove(ctx, AppPreferences.PREF.WEB_SERVICE_URL);
        AppPreferences.remove(ctx, AppPreferences.PREF.UUID);
        AppPreferences.remove(ctx, AppPreferences.PREF.CHECK_ACCOUNT);
        AppPreferences.remove(ctx, AppPreferences.PREF.STATUS);
    }
}
