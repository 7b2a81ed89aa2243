package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A library was restored while the tour shows: the pages are written again for a device with
 * content.
 */
class RestoredBroadcastReceiver extends BroadcastReceiver {
    private final FirstRunActivity activity;

    RestoredBroadcastReceiver(FirstRunActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.hasContent = true;
        if (!activity.isTablet) {
            activity.populatePages();
        }
    }
}
