package com.valreVel.androidPlayer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts image files (jpg, jpeg, png, gif, bmp) by their extension, ignoring case.
 */
class ArtworkFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
			|| lower.endsWith(".gif") || lower.endsWith(".bmp");
	}
}
