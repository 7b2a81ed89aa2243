package com.valreVel.androidPlayer;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.valreVel.store.util.Purchase;

/**
 * A verified purchase is recorded, reported and marked for onResume; anything else is only logged.
 */
class StorePurchaseListener implements PurchaseFinishedListener {
    private final StoreActivity activity;

    StorePurchaseListener(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(int responseCode, String sku, Purchase purchase) {
        if (responseCode != BillingClient.BillingResponseCode.OK || purchase == null) {
            Log.d("StoreActivity", "purchase of " + sku + " not completed: " + responseCode);
            return;
        }

        PurchaseManager.updateOrder(activity.getApplicationContext(), purchase.getSku(), purchase.getOrderId(), true);
        StoreActivity.reportPurchase(activity.getApplicationContext(), purchase);
        activity.purchaseSuccess = true;
    }
}
