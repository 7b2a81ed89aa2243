package com.valreVel.util;

import android.content.Context;

/**
 * Reads of the older player's default SharedPreferences file (see PreferenceHelper).
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            return PreferenceHelper.getPrefs(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
