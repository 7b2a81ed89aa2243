package com.valreVel.androidPlayer;

import com.valreVel.store.util.SkuDetails;

import java.util.List;

/**
 * Told when the older store's billing helper has the prices of the asked SKUs.
 */
public interface InventoryListener {
    void onInventoryLoaded(int responseCode, List<SkuDetails> skuDetails);
}
