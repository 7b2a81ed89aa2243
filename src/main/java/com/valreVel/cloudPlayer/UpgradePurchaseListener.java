package com.valreVel.cloudPlayer;

import com.valreVel.billing.google.PurchaseListener;
import com.valreVel.billing.google.SkuDetails;

import java.util.List;

/**
 * Keeps the SKU details the store returned, refreshes the prices shown, and starts the purchase of
 * an SKU the caller asked for by extra.
 */
final class UpgradePurchaseListener implements PurchaseListener {
    final UpgradeActivity activity;

    UpgradePurchaseListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(int responseCode, List<SkuDetails> skuDetails) {
        synchronized (activity.skuDetails) {
            for (SkuDetails details : skuDetails)
                activity.skuDetails.put(details.getSku(), details);
        }
        activity.runOnUiThread(activity.refreshRunnable);

        if (activity.hasSkuExtra) {
            activity.hasSkuExtra = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.billingHelper != null)
                        activity.launchPurchaseFlow();
                }
            });
        }
    }
}
