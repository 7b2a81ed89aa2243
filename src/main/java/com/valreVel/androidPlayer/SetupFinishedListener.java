package com.valreVel.androidPlayer;

import android.os.Bundle;
import android.util.Log;

import com.valreVel.store.util.BillingHelper;

/**
 * Billing setup of the store screen: once the store answers, the SKU prices are asked for and a
 * purchase parked while setup ran is started.
 */
class SetupFinishedListener implements BillingHelper.SetupListener {
    private final StoreActivity activity;
    private final Bundle savedInstanceState;

    SetupFinishedListener(StoreActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onSetupFinished(final boolean success, final int responseCode) {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    Log.e("StoreActivity", "billing setup failed: " + responseCode);
                    return;
                }

                // The screen may have gone while billing set up.
                if (activity.billingHelper == null) {
                    return;
                }

                activity.setupComplete = true;
                activity.billingHelper.queryInventory(activity.productIds, activity.inventoryListener);

                if (activity.pendingPurchase && activity.purchaseFeature != null) {
                    activity.pendingPurchase = false;
                    activity.onPurchaseRequested(activity.purchaseFeature);
                }
            }
        });
    }
}
