package com.valreVel.androidPlayer;

import com.valreVel.store.util.Purchase;

/**
 * Told once when a purchase flow of the older store ends. purchase is null unless the purchase
 * went through and its signature verified.
 */
public interface PurchaseFinishedListener {
    void onPurchaseFinished(int responseCode, String sku, Purchase purchase);
}
