package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.AppUtils;
import com.valreVel.util.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * Looks, off the main thread, for music on the device and for an account to sync with, and writes
 * the pages again when that changes what they say. Holds the tour only weakly.
 */
class WeakActivityRunnable implements Runnable {
    private final WeakReference<FirstRunActivity> weakActivity;

    WeakActivityRunnable(WeakReference<FirstRunActivity> weakActivity) {
        this.weakActivity = weakActivity;
    }

    @Override
    public void run() {
        FirstRunActivity activity = weakActivity.get();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        final boolean hasContent = AppUtils.hasLibrary(context) || MediaLibrary.hasSavedLibrary(context);
        String[] accounts = DeviceUtils.getAccountNames(context);
        final boolean hasAirSync = accounts != null && accounts.length > 0;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstRunActivity activity = weakActivity.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (activity.hasContent != hasContent || activity.hasAirSync != hasAirSync) {
                    activity.hasContent = hasContent;
                    activity.hasAirSync = hasAirSync;
                    if (!activity.isTablet) {
                        activity.populatePages();
                    }
                }
            }
        });
    }
}
