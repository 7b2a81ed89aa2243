package com.valreVel.billing.google;

import java.util.List;

/**
 * Told when BillingHelper.queryInventory has the store details of the asked products.
 */
public interface PurchaseListener {
    void onInventoryLoaded(int responseCode, List<SkuDetails> skuDetails);
}
