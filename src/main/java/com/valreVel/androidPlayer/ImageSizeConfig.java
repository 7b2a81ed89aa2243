package com.valreVel.androidPlayer;

/**
 * The cover size (in pixels, one of the sizes the artwork server offers: 33, 50, 100, 180, 200,
 * 350, 500, 800) asked for in a release search.
 */
public class ImageSizeConfig {
	public final int imageSize;

	public ImageSizeConfig(int imageSize) {
		this.imageSize = imageSize;
	}
}
