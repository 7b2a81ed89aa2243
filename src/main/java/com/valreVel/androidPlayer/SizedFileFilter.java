package com.valreVel.androidPlayer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the sized files of one artwork: names "<basename>-<size>", given the prefix
 * "<basename>-".
 */
class SizedFileFilter implements FilenameFilter {
	private final String prefix;

	SizedFileFilter(MetadataService service, String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith(prefix);
	}
}
