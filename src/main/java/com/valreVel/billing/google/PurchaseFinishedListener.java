package com.valreVel.billing.google;

import com.android.billingclient.api.Purchase;

/**
 * Told once when a purchase flow started by BillingHelper.launchPurchaseFlow ends. purchase is
 * null unless the purchase went through and its signature verified.
 */
public interface PurchaseFinishedListener {
    void onPurchaseFinished(int responseCode, String sku, Purchase purchase);
}
