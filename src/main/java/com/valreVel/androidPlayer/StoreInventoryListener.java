package com.valreVel.androidPlayer;

import com.valreVel.store.util.SkuDetails;

import java.util.List;

/**
 * Keeps the store's prices of the SKUs and shows them in the feature list.
 */
class StoreInventoryListener implements InventoryListener {
    private final StoreActivity activity;

    StoreInventoryListener(StoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(int responseCode, List<SkuDetails> skuDetails) {
        synchronized (activity.priceMap) {
            for (final SkuDetails details : skuDetails) {
                activity.priceMap.put(details.getSku(), details);
            }
        }

        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.featureListFragment != null && activity.featureListFragment.isAdded()) {
                    activity.featureListFragment.refreshFeatures(false);
                }
            }
        });
    }
}
