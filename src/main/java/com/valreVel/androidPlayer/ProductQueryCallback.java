package com.valreVel.androidPlayer;

import android.util.Log;

/**
 * The restore request of the store screen was answered: the list is checked again on the main
 * thread.
 */
class ProductQueryCallback {
    private final StoreActivity activity;

    ProductQueryCallback(StoreActivity activity) {
        this.activity = activity;
    }

    void onRestoreRequested(boolean accepted) {
        if (!accepted) {
            Log.e("StoreActivity", "restore request failed");
            return;
        }

        activity.handler.post(new PurchaseCheckRunnable(activity));
    }
}
