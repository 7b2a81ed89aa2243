package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.PreferenceHelper;

/**
 * The Pro key purchase was reported: it is not reported again.
 */
class AirSyncPurchaseCallback implements Runnable {
    private final StoreActivity activity;
    private final Context context;

    AirSyncPurchaseCallback(StoreActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        PreferenceHelper.putBoolean(context, "AirSyncPurchaseReported", true);
    }
}
