package com.valreVel.cloudPlayer;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Once billing is connected, asks the store for the details of UpgradeActivity's SKUs.
 */
final class UpgradeSetupListener implements BillingClientStateListener {
    final UpgradeActivity activity;

    UpgradeSetupListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("UpgradeActivity", "in-app billing setup failed: " + billingResult.getDebugMessage());
            return;
        }
        if (activity.billingHelper != null)
            activity.billingHelper.queryInventory(activity.skus, activity.purchaseListener);
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.w("UpgradeActivity", "in-app billing disconnected");
    }
}
