package com.valreVel.cloudPlayer;

import android.content.Context;

import com.valreVel.util.DeviceUtils;

/**
 * The account AirSync purchases are made for.
 */
public final class SyncAccountUtils {

    private SyncAccountUtils() {
    }

    /**
     * The first account on the device, or null when there is none.
     */
    public static String getAccountName(Context context) {
        String[] accounts = DeviceUtils.getAccountNames(context);
        return accounts != null && accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean isSyncEnabled(Context context) {
        return SettingsUtils.isAirSyncEnabled(context);
    }
}
