package com.valreVel.sync;

import android.content.Context;

import com.valreVel.util.PrefUtils;

import java.util.HashSet;

/**
 * The desktops authorized for AirSync, kept in the preferences.
 */
public final class AuthUtils {

    private static final String KEY_AUTHORIZED_DEVICES = "AirSyncAuthorizedDevices";

    private AuthUtils() {
    }

    public static int getAuthorizedDeviceCount(Context context) {
        return PrefUtils.getStringSet(context, KEY_AUTHORIZED_DEVICES, new HashSet<String>()).size();
    }

    public static void resetAuthorizations(Context context) {
        PrefUtils.removePref(context, KEY_AUTHORIZED_DEVICES);
    }
}
