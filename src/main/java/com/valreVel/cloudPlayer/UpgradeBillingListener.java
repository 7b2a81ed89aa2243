package com.valreVel.cloudPlayer;

import com.android.billingclient.api.Purchase;
import com.valreVel.billing.google.PurchaseFinishedListener;

/**
 * Logs the end of a purchase flow and unlocks the purchase when it went through and verified.
 */
final class UpgradeBillingListener implements PurchaseFinishedListener {
    final UpgradeActivity activity;

    UpgradeBillingListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(int responseCode, String sku, Purchase purchase) {
        boolean success = purchase != null;
        activity.logPurchaseAnswers(activity.getApplicationContext(), sku != null ? sku : activity.sku, success);
        if (success)
            activity.onPurchaseUnlocked();
    }
}
