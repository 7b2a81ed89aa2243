package com.valreVel.androidPlayer.magicradio;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification time, the newest first.
 */
class NewestFirstComparator implements Comparator<File> {
	@Override
	public int compare(File a, File b) {
		return Long.compare(b.lastModified(), a.lastModified());
	}
}
