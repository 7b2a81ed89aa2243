package com.valreVel.store;

/**
 * What the older store's fragments ask of their host.
 */
public interface FeatureListCallbacks {
    /**
     * Returns whether the feature's detail was opened.
     */
    boolean openFeature(Feature feature);

    void showScreenshots(Feature feature);

    void onPurchaseRequested(Feature feature);

    boolean shouldShowPromo();
}
