package com.valreVel.store;

import android.content.Context;

/**
 * The store's offer changed: the cached feature list is dropped, so the store reads it again.
 */
public class StoreCache {
    public static void refresh(Context context) {
        FeatureStore.invalidate(context);
    }
}
