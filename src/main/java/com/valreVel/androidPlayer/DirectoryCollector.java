package com.valreVel.androidPlayer;

import android.database.Cursor;

import com.valreVel.providers.media.MediaPathUtils;
import com.valreVel.util.CursorUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects the existing folders of the media locations a query gives, each once.
 */
class DirectoryCollector implements CursorUtils.RowCallback {
	private final ArrayList<File> directories;

	DirectoryCollector(ArrayList<File> directories) {
		this.directories = directories;
	}

	@Override
	public void onRow(Cursor cursor) {
		String path = MediaPathUtils.normalizePath(cursor.getString(0));
		if (path == null)
			return;
		File directory = new File(path).getParentFile();
		if (directory != null && directory.exists() && !directories.contains(directory))
			directories.add(directory);
	}
}
