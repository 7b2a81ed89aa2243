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

    /**
     * Last.fm hears what plays unless the user turned it off ("LastFmEnabled", on by default).
     */
    public static boolean isScrobblingEnabled(Context context) {
        return PrefUtils.getBoolPref(context, "LastFmEnabled", true);
    }

    /**
     * Playback pauses while another app holds the audio for a moment ("PauseOnTransientLoss", on
     * by default).
     */
    public static boolean pauseOnTransientLoss(Context context) {
        return PrefUtils.getBoolPref(context, "PauseOnTransientLoss", true);
    }

    /**
     * Pro is unlocked while a Pro order (in-app, SMS or annual) is valid.
     */
    public static boolean isProUnlocked(Context context) {
        return PurchaseManager.isPurchased(context, PurchaseManager.SKU_PRO)
                || PurchaseManager.isPurchased(context, PurchaseManager.SKU_PRO_SMS)
                || PurchaseManager.isPurchased(context, PurchaseManager.SKU_PRO_ANNUAL);
    }
}
