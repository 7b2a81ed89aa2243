package com.valreVel.store;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Where the older store's feature list comes from: the bundled features file, and the host's
 * filtering and prices.
 */
public interface FeatureSource {
    /**
     * The bundled features file, or null when it can't be opened.
     */
    InputStream openStoreJson();

    /**
     * The features to list, priced; initialFilter is true on the list's first load.
     */
    ArrayList<Feature> filterAndPriceFeatures(ArrayList<Feature> features, boolean initialFilter);
}
