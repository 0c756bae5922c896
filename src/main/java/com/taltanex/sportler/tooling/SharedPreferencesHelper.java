package com.taltanex.sportler.tooling;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default SharedPreferences. That is the file the
 * settings screen (PreferenceFragment) saves to, so a key written there is read here and the
 * other way round. Writes are applied asynchronously; the in-memory value changes at once.
 */
public class SharedPreferencesHelper {
    private static final String TAG = "SharedPreferencesHelper";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int readInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void write(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void write(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void write(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
