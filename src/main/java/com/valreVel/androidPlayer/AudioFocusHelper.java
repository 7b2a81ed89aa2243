package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.PrefUtils;

/**
 * The older version's stored playback and first-launch flags.
 */
public class AudioFocusHelper {
    private static final String FIRST_LAUNCH = "FirstLaunch";

    /**
     * True until the first run tour has been completed.
     */
    public static boolean isFirstLaunch(Context context) {
        return PrefUtils.getBoolPref(context, FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        PrefUtils.setBoolPref(context, FIRST_LAUNCH, firstLaunch);
    }

    /**
     * Artwork may be fetched on the current network: always on Wi-Fi, elsewhere when the
     * player's cellular data setting allows it.
     */
    public static boolean isNetworkAllowed(Context context) {
        return com.valreVel.cloudPlayer.SettingsUtils.canDownloadArtwork(context);
    }

    /**
     * True while the Wi-Fi whitelist notification is wanted ("UPnPWiFiNotification", on by default).
     */
    public static boolean isFocusAvailable(Context context) {
        return PrefUtils.getBoolPref(context, "UPnPWiFiNotification", true);
    }
}
