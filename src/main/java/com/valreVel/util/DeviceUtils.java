package com.valreVel.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Device facts for the older player: accounts, install times, build and device model checks.
 */
public final class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    private DeviceUtils() {
    }

    /** Names of the Google accounts on the device; empty when there are none or none may be read. */
    public static String[] getAccountNames(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            return names;
        } catch (Exception e) {
            Log.e(TAG, "error reading accounts", e);
            return new String[0];
        }
    }

    /** First install time of the package in seconds since 1970; -1 when it is not installed. */
    public static long getInstallTime(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The intent that opens this app's launcher screen; null when it has none. */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The device is docked in a car (car UI mode). */
    public static boolean isCarMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** This app was built debuggable. */
    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Cursors handed out with a "track" query are followed: on debug builds only. */
    public static boolean isTrackingEnabled(Context context) {
        return isDebugBuild(context);
    }

    /**
     * A self-built or rooted system: not signed with release keys. Purchases from such devices
     * need the user's confirmation first.
     */
    public static boolean isHomebrewDevice(Context context) {
        String tags = Build.TAGS;
        return tags != null && !tags.contains("release-keys");
    }

    /**
     * A device used for testing the app: an emulator, or a Firebase Test Lab device, which sets
     * "firebase.test.lab" in the system settings.
     */
    public static boolean isTestDevice(Context context) {
        try {
            if ("true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                return true;
            }
        } catch (Exception e) {
            // not readable
        }
        String fingerprint = Build.FINGERPRINT;
        String hardware = Build.HARDWARE;
        return (fingerprint != null && fingerprint.startsWith("generic"))
                || "goldfish".equals(hardware) || "ranchu".equals(hardware);
    }

    /** Samsung Fascinate (SCH-I500), which needs its own status bar layout. */
    public static boolean isSamsungFascinate() {
        return isSamsung() && Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("SCH-I500");
    }

    /** A first generation Samsung Galaxy S (GT-I9000 family), which needs its own status bar layout. */
    public static boolean isSamsungGalaxy() {
        if (!isSamsung() || Build.MODEL == null) {
            return false;
        }
        String model = Build.MODEL.toUpperCase(Locale.US);
        return model.startsWith("GT-I9000") || model.startsWith("GT-I9003")
                || model.startsWith("SGH-I897") || model.startsWith("SGH-T959")
                || model.startsWith("SPH-D700");
    }

    private static boolean isSamsung() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /** Logs where an operation was asked for, with the calling thread. */
    public static void trace(String what) {
        Log.d(TAG, "trace: " + what + " on " + Thread.currentThread().getName());
    }
}
