package com.valreVel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the older player's settings in the default SharedPreferences file
 * (<package>_preferences, the file its preference screens use).
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    static SharedPreferences getPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        return appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Saves the editor's changes in the background. */
    public static void commit(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean hasKey(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return getPrefs(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            return getPrefs(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            return getPrefs(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /** A null value removes the key. */
    public static void putString(Context context, String key, String value) {
        if (value == null) {
            getPrefs(context).edit().remove(key).apply();
        } else {
            getPrefs(context).edit().putString(key, value).apply();
        }
    }
}
