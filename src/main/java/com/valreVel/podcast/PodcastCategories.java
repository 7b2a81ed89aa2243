package com.valreVel.podcast;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

/**
 * Debug dumps of the podcast directory to the log.
 */
public class PodcastCategories {
	private static final String TAG = "PodcastCategories";

	public static void listCategories() {
		Cursor c = DirectoryCursors.create();
		while (c.moveToNext()) {
			Log.d(TAG, "category " + c.getInt(0) + ": icon " + c.getInt(1) + ", title " + c.getInt(2));
		}
		c.close();
	}

	/**
	 * Logs up to count directory results stored for the category, starting at row start.
	 */
	public static void browseCategory(ContentResolver resolver, int categoryId, int start, int count) {
		Cursor history = resolver.query(Uri.parse("content://dtpodcast/searchhistory"), new String[] {"_id"},
				"CategoryId=?", new String[] {String.valueOf(categoryId)}, null);
		if (history == null || !history.moveToFirst()) {
			Log.d(TAG, "no results stored for category " + categoryId);
			if (history != null) history.close();
			return;
		}
		long searchId = history.getLong(0);
		history.close();

		Cursor results = resolver.query(Uri.parse("content://dtpodcast/directory"), null,
				"SearchId=?", new String[] {String.valueOf(searchId)}, null);
		if (results == null) {
			return;
		}
		Log.d(TAG, "category " + categoryId + ": " + results.getCount() + " results");
		if (results.moveToPosition(start)) {
			int n = 0;
			do {
				Log.d(TAG, DatabaseUtils.dumpCurrentRowToString(results));
			} while (++n < count && results.moveToNext());
		}
		results.close();
	}
}
