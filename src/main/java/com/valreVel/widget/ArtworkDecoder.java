package com.valreVel.widget;

import android.graphics.Bitmap;

/**
 * Turns the data given to DTTransitionImageView for an image into its bitmap, or null.
 */
public interface ArtworkDecoder {
	public Bitmap decode(Object data);
}
