package com.valreVel.androidPlayer.magicradio;

import java.io.File;
import java.io.FileFilter;

/**
 * The song artwork files of a size folder: plain files (named by song id), not the size
 * subfolders or hidden files.
 */
class ArtworkFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isFile() && !file.getName().startsWith(".");
	}
}
