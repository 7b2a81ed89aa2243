/*
 * A Bitmap cache keyed by ArtworkKeyV2, with maxCacheSize passed straight to CacheMap.
 */
package com.valreVel.util;

import android.graphics.Bitmap;

import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.helpers.CacheMap;

public class ArtCache extends CacheMap<ArtworkKeyV2, Bitmap> {
	public ArtCache(int maxCacheSize) {
		super(maxCacheSize);
	}
}
