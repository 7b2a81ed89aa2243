package com.valreVel.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the app's SharedPreferences file, the same file com.valreVel.cloudPlayer.Prefs
 * uses (the package name from its first dot on, e.g. ".valreVel.androidPlayer").
 *
 * The "Cached" getters keep each value they read in an in-memory map, so settings read on every
 * bind or playback step don't go to the preferences each time. Setters write through to both. A
 * change listener on the file drops a cached key whenever the file changes behind our back (Prefs,
 * preference screens), and clearCacheWithPrefixes drops keys on request. The plain getters always
 * read the file.
 */
public final class PrefUtils {
    private static final String TAG = "PrefUtils";

    /** Cached marker for a key that the file does not hold, so misses aren't looked up again. */
    private static final Object ABSENT = new Object();

    private static final Map<String, Object> cache = new ConcurrentHashMap<>();

    // SharedPreferences keeps listeners weakly, so the one registered is held here.
    private static volatile SharedPreferences listenedPrefs = null;
    private static final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (key == null) {
                        cache.clear();
                    } else {
                        cache.remove(key);
                    }
                }
            };

    private PrefUtils() {
    }

    private static String getPrefsFileName(Context context) {
        String name = context.getPackageName();
        int end = name.indexOf('.');
        if (end != -1) {
            name = name.substring(end);
        }
        return name;
    }

    private static SharedPreferences getPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        SharedPreferences prefs = appContext.getSharedPreferences(getPrefsFileName(appContext), Context.MODE_PRIVATE);
        if (prefs != listenedPrefs) {
            synchronized (PrefUtils.class) {
                if (prefs != listenedPrefs) {
                    // a new preferences instance (first use, or a new process/application):
                    // nothing cached so far can be trusted
                    if (listenedPrefs != null) {
                        listenedPrefs.unregisterOnSharedPreferenceChangeListener(changeListener);
                    }
                    cache.clear();
                    prefs.registerOnSharedPreferenceChangeListener(changeListener);
                    listenedPrefs = prefs;
                }
            }
        }
        return prefs;
    }

    // ---- cache

    /** The stored value of key, from the cache when it is there; null when the file lacks it. */
    private static Object getCachedValue(Context context, String key) {
        Object value = cache.get(key);
        if (value == null) {
            SharedPreferences prefs = getPrefs(context);
            value = prefs.getAll().get(key);
            cache.put(key, value != null ? value : ABSENT);
        }
        return value == ABSENT ? null : value;
    }

    private static void putCachedValue(String key, Object value) {
        if (value == null) {
            cache.put(key, ABSENT);
        } else {
            cache.put(key, value);
        }
    }

    public static boolean existsInCacheOrPrefs(Context context, String key) {
        Object value = cache.get(key);
        if (value != null && value != ABSENT) {
            return true;
        }
        return getPrefs(context).contains(key);
    }

    public static boolean existsInPrefs(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static void clearCacheWithPrefixes(Context context, String[] prefixes) {
        for (String key : cache.keySet()) {
            if (startsWithAny(key, prefixes)) {
                cache.remove(key);
            }
        }
    }

    private static boolean startsWithAny(String key, String[] prefixes) {
        if (key == null || prefixes == null) return false;
        for (String prefix : prefixes) {
            if (prefix != null && key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // ---- conversions of stored values (a value may have been stored under another type)

    private static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return defaultValue;
    }

    private static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static float toFloat(Object value, float defaultValue) {
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static String toStringValue(Object value, String defaultValue) {
        if (value instanceof String) return (String) value;
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> toStringSet(Object value, Set<String> defaultValue) {
        if (value instanceof Set) {
            // a copy: the stored set must not be changed by callers
            return new HashSet<>((Set<String>) value);
        }
        return defaultValue;
    }

    private static Object readValue(Context context, String key) {
        return getPrefs(context).getAll().get(key);
    }

    // ---- cached getters

    public static boolean getCachedBoolean(Context context, String key, boolean defaultValue) {
        return toBoolean(getCachedValue(context, key), defaultValue);
    }

    public static boolean getBoolPrefCached(Context context, String key, boolean defaultValue) {
        return getCachedBoolean(context, key, defaultValue);
    }

    public static int getCachedInt(Context context, String key, int defaultValue) {
        return toInt(getCachedValue(context, key), defaultValue);
    }

    public static int getIntPrefCached(Context context, String key, int defaultValue) {
        return getCachedInt(context, key, defaultValue);
    }

    public static long getCachedLong(Context context, String key, long defaultValue) {
        return toLong(getCachedValue(context, key), defaultValue);
    }

    public static long getLongPrefCached(Context context, String key, long defaultValue) {
        return getCachedLong(context, key, defaultValue);
    }

    public static float getCachedFloat(Context context, String key, float defaultValue) {
        return toFloat(getCachedValue(context, key), defaultValue);
    }

    public static String getCachedString(Context context, String key, String defaultValue) {
        return toStringValue(getCachedValue(context, key), defaultValue);
    }

    public static String getStringPrefCached(Context context, String key, String defaultValue) {
        return getCachedString(context, key, defaultValue);
    }

    public static Set<String> getCachedStringSet(Context context, String key, Set<String> defaultValue) {
        return toStringSet(getCachedValue(context, key), defaultValue);
    }

    // ---- getters that read the file

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return toBoolean(readValue(context, key), defaultValue);
    }

    public static boolean getBoolPref(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static boolean getBooleanFromPrefs(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return toInt(readValue(context, key), defaultValue);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getInt(context, key, defaultValue);
    }

    public static int getIntFromPrefs(Context context, String key, int defaultValue) {
        return getInt(context, key, defaultValue);
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        return toLong(readValue(context, key), defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return toStringValue(readValue(context, key), defaultValue);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        return toStringSet(readValue(context, key), defaultValue);
    }

    // ---- setters (write through to the file and the cache)

    public static void setBooleanPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
        putCachedValue(key, value);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        setBooleanPref(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        setBooleanPref(context, key, value);
    }

    public static void setIntPref(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
        putCachedValue(key, value);
    }

    public static void setLongPref(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
        putCachedValue(key, value);
    }

    public static void setFloatPref(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
        putCachedValue(key, value);
    }

    /** A null value removes the key. */
    public static void setStringPref(Context context, String key, String value) {
        if (value == null) {
            removePref(context, key);
            return;
        }
        getPrefs(context).edit().putString(key, value).apply();
        putCachedValue(key, value);
    }

    public static void putString(Context context, String key, String value) {
        setStringPref(context, key, value);
    }

    /** A null set removes the key. The set is copied, so the caller may keep changing its own. */
    public static void setStringSetPref(Context context, String key, Set<String> values) {
        if (values == null) {
            removePref(context, key);
            return;
        }
        Set<String> copy = new HashSet<>(values);
        getPrefs(context).edit().putStringSet(key, copy).apply();
        putCachedValue(key, new HashSet<>(copy));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        setStringSetPref(context, key, values);
    }

    // ---- removal

    public static void removePref(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
        putCachedValue(key, null);
    }

    public static void remove(Context context, String key) {
        removePref(context, key);
    }

    public static void removePrefs(Context context, String[] keys) {
        if (keys == null) return;
        SharedPreferences.Editor editor = getPrefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
        for (String key : keys) {
            putCachedValue(key, null);
        }
    }

    public static void removePrefsWithPrefixes(Context context, String[] prefixes) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (startsWithAny(key, prefixes)) {
                editor.remove(key);
            }
        }
        editor.apply();
        clearCacheWithPrefixes(context, prefixes);
    }
}
