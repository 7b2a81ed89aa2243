package com.valreVel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

/**
 * Facts about this installation and device: where the app was installed from, whether the device
 * is a tablet and whether it already holds a music library.
 */
public final class AppUtils {
    private static final String TAG = "AppUtils";

    /** Package name of the Google Play Store, the only store this app is published in. */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private AppUtils() {
    }

    /**
     * True only when the app was installed by the Google Play Store. Side-loaded copies, other
     * installers and hosts that report no installer (emulators, test hosts) give false.
     */
    public static boolean isValidInstall(Context context) {
        String installer = getInstallerPackageName(context);
        return PLAY_STORE_PACKAGE.equals(installer);
    }

    @SuppressWarnings("deprecation")
    private static String getInstallerPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 30) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (Exception e) {
            Log.e(TAG, "error getting installer package", e);
            return null;
        }
    }

    /** A tablet: the smallest screen side is 600dp or more. */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /** True when the system media store already lists music on this device. */
    public static boolean hasLibrary(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.IS_MUSIC + "!=?", new String[] { "0" }, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasLibrary query error", e);
            return false;
        } finally {
            MiscUtils.closeQuietly(cursor);
        }
    }
}
