package com.valreVel.store;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implemented by the activity that holds a StoreFragment: it supplies the features file, prices and
 * filters the parsed features, and takes purchase requests.
 */
public interface StoreCallbacks {
  /** Called off the main thread; null when there is no file. */
  InputStream openFeaturesFile();

  /** Called off the main thread. */
  ArrayList<Feature> applyPrices(ArrayList<Feature> features, boolean refresh);

  /** Returns true when the activity handles the purchase of the clicked feature. */
  boolean onPurchaseRequested(Feature feature);
}
