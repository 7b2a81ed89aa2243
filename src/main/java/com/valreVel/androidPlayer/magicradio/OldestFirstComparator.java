package com.valreVel.androidPlayer.magicradio;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification time, the oldest first.
 */
class OldestFirstComparator implements Comparator<File> {
	@Override
	public int compare(File a, File b) {
		return Long.compare(a.lastModified(), b.lastModified());
	}
}
