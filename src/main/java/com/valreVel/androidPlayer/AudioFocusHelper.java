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
}
