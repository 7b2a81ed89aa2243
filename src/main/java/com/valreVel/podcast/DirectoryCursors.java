package com.valreVel.podcast;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.valreVel.androidPlayer.R;

/**
 * Cursors for the podcast directory that are built in memory rather than read from the database.
 */
public class DirectoryCursors {
	/**
	 * The directory categories, one row each: the category id, its icon and its title resource.
	 */
	public static Cursor create() {
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "Icon", "Name"});

		c.addRow(new Integer[]{1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts});
		c.addRow(new Integer[]{1321, R.drawable.podcast_category_business, R.string.podcast_category_business});
		c.addRow(new Integer[]{1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy});
		c.addRow(new Integer[]{1304, R.drawable.podcast_category_education, R.string.podcast_category_education});
		c.addRow(new Integer[]{1323, R.drawable.podcast_category_games, R.string.podcast_category_games});
		c.addRow(new Integer[]{1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt});
		c.addRow(new Integer[]{1307, R.drawable.podcast_category_health, R.string.podcast_category_health});
		c.addRow(new Integer[]{1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids});
		c.addRow(new Integer[]{1310, R.drawable.podcast_category_music, R.string.podcast_category_music});
		c.addRow(new Integer[]{1311, R.drawable.podcast_category_news, R.string.podcast_category_news});
		c.addRow(new Integer[]{1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion});
		c.addRow(new Integer[]{1315, R.drawable.podcast_category_science, R.string.podcast_category_science});
		c.addRow(new Integer[]{1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture});
		c.addRow(new Integer[]{1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports});
		c.addRow(new Integer[]{1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech});
		c.addRow(new Integer[]{1309, R.drawable.podcast_category_media, R.string.podcast_category_media});

		return c;
	}
}
