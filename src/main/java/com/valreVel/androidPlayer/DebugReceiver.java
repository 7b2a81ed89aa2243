/*
 * Serves as a broadcast-driven debugging console. onReceive compares the intent action against a
 * fixed set of action strings and runs the branch whose string matches. Listing actions query the
 * podcast content provider and pass the cursor to a print helper, which writes each row to the
 * log. Editing actions insert or update rows through the same provider, and the database actions
 * delete or copy the SQLite file directly. The remaining actions call static helpers or forward
 * the action, sometimes with extras, to PodcastUpdateService. Nothing is kept between broadcasts.
 */
package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valreVel.podcast.PodcastCategories;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.podcast.DtPodcastProvider;
import com.valreVel.providers.podcast.PodcastContentUris;
import com.valreVel.util.FileUtils;
import com.valreVel.util.PreferenceUtils;

import java.io.File;

public class DebugReceiver extends BroadcastReceiver 
{

	public DebugReceiver() {
	}
	
	/**
	 * Logs every podcast row from first to last. It returns without logging when the cursor is
	 * null or has no rows, since moveToFirst is false for an empty cursor. Columns are looked up
	 * with getColumnIndex, which gives -1 for a column the cursor lacks.
	 */
	public void printPodcasts(Cursor cursor){
		if (cursor == null || !cursor.moveToFirst()) return;
		
		int titleCol = cursor.getColumnIndex("Title");
		int feedUrlCol = cursor.getColumnIndex("FeedUrl");
		int subCountCol = cursor.getColumnIndex("SubscriptionCount");
		int descCol = cursor.getColumnIndex("Description");
		int idCol = cursor.getColumnIndex("_id");
		int validCol = cursor.getColumnIndex("Valid");
		
		// Each pass logs one row and a blank separator line, then advances until the cursor passes
		// its last row.
		while (!cursor.isAfterLast()) {
			Log.d("DebugReceiver", "Podcast -- id: " + cursor.getLong(idCol));
			Log.d("DebugReceiver", "         Title: " + cursor.getString(titleCol));
			Log.d("DebugReceiver", "          URL: " + cursor.getString(feedUrlCol));
			Log.d("DebugReceiver", "     SubCount: " + cursor.getString(subCountCol));
			Log.d("DebugReceiver", "        Valid: " + cursor.getString(validCol));
			Log.d("DebugReceiver", "  Description: " + cursor.getString(descCol));
			Log.d("DebugReceiver", "");
			cursor.moveToNext();
		}
	}

	/**
	 * Logs at most maxCount rows, starting from the first. The loop bound is min(maxCount, row
	 * count): with 3 rows and maxCount 10 it logs 3, and with maxCount 0 or below it logs none.
	 * Unlike the podcast printer, it writes no blank separator between entries.
	 */
	public void printEpisodes(Cursor cursor, int maxCount){
		if (cursor == null || !cursor.moveToFirst()) return;
		
		int titleCol = cursor.getColumnIndex("Title");
		int podIdCol = cursor.getColumnIndex("PodcastId");
		int descCol = cursor.getColumnIndex("Synopsis");
		int urlCol = cursor.getColumnIndex("SourceUri");
		int idCol = cursor.getColumnIndex("_id");
		int locationCol = cursor.getColumnIndex("Location");
		int dateCol = cursor.getColumnIndex("PublicationDate");
		int sizeCol = cursor.getColumnIndex("Size");
		int statusCol = cursor.getColumnIndex("Type");
		
		int cnt = cursor.getCount();
		for (int i = 0; i < Math.min(maxCount, cnt); i++) {
			Log.d("DebugReceiver", "Episode -- id: " + cursor.getLong(idCol));
			Log.d("DebugReceiver", "   Podcast Id: " + cursor.getLong(podIdCol));
			Log.d("DebugReceiver", "        Title: " + cursor.getString(titleCol));
			Log.d("DebugReceiver", "  Description: " + cursor.getString(descCol));
			Log.d("DebugReceiver", "    SourceURI: " + cursor.getString(urlCol));
			Log.d("DebugReceiver", "     Location: " + cursor.getString(locationCol));
			Log.d("DebugReceiver", "      PubDate: " + cursor.getString(dateCol));
			Log.d("DebugReceiver", "         Type: " + cursor.getString(statusCol));
			Log.d("DebugReceiver", "         Size: " + cursor.getString(sizeCol));
			cursor.moveToNext();
		}
	}
	/**
	 * Uses getColumnIndexOrThrow, so a cursor lacking AutoDownload, PodcastId or _id throws
	 * IllegalArgumentException before anything is logged. AutoDownload is read and printed as a
	 * long.
	 */
	public void printSubscriptions(Cursor cursor){
		if (cursor == null || !cursor.moveToFirst()) return;
		
		int autoDlCol = cursor.getColumnIndexOrThrow("AutoDownload");
		int podIdCol = cursor.getColumnIndexOrThrow("PodcastId");
		int idCol = cursor.getColumnIndexOrThrow("_id");
		
		while (!cursor.isAfterLast()) {
			Log.d("DebugReceiver", "Subscription -- id: " + cursor.getLong(idCol));
			Log.d("DebugReceiver", "        Podcast ID: " + cursor.getLong(podIdCol));
			Log.d("DebugReceiver", "     auto-download: " + cursor.getLong(autoDlCol));
			cursor.moveToNext();
		}
	}
	

	/**
	 * The branches are separate ifs rather than else-ifs, but each tests a different action
	 * string, so at most one runs per broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		Log.d("DebugReceiver", "RECEIVER ACTION: " + action);
		
		if ("com.valreVel.showVersion".equals(action)) {
			String version = context.getString(R.string.svn_version);
			Log.d("DebugReceiver", "This version is: " + version);
		}
		
		if ("com.valreVel.showRuntimes".equals(action)) {
			// Runtime is the current time minus the stored StartTime. When no StartTime was
			// stored, the -1 default makes it the current time plus one, so a clock of 1000 gives
			// 1001.
			long startTime = PreferenceUtils.getLong(context, "StartTime", -1L);
			long endTime = System.currentTimeMillis();
			
			long lastRuntime = PreferenceUtils.getLong(context, "LastRunTime", -1L);
			long runtime = endTime - startTime;
			
			Log.d("DebugReceiver", "Last runtime was: " + lastRuntime);
			Log.d("DebugReceiver", "This runtime is: " + runtime);
		}
		
		if ("com.valreVel.podcast.list".equals(action)) {

			ContentResolver resolver = context.getContentResolver();
			
			Uri uri = PodcastContentUris.podcasts.getUri();
			Cursor cursor = resolver.query(uri, null, null, null, null);
			
			printPodcasts(cursor);
		}
		
		if ("com.valreVel.podcast.list_episodes".equals(action)) {
			// podcast_id defaults to -1 and count to 1, so a broadcast without extras filters on
			// PodcastId=-1 and prints at most one episode. Rows come newest publication first,
			// with ties ordered by ascending _id.
			int podcastId = intent.getIntExtra("podcast_id", -1);
			int count = intent.getIntExtra("count", 1);
			ContentResolver resolver = context.getContentResolver();
			
			Uri uri = PodcastContentUris.episodes.getUri();
			Cursor cursor = resolver.query(uri, null, 
										   "PodcastId=" + podcastId, 
										   null, 
										   "PublicationDate DESC, _id ASC");
			
			printEpisodes(cursor, count);
		}
		
		if ("com.valreVel.podcast.list_subscriptions".equals(action)) {

			ContentResolver resolver = context.getContentResolver();
			
			Uri uri = PodcastContentUris.subscriptions.getUri();
			Cursor cursor = resolver.query(uri, null, null, null, null);
			
			printSubscriptions(cursor);
		}
		
		if ("com.valreVel.podcast.add_feed".equals(action)) {
			String url = intent.getStringExtra("url");

			ContentResolver resolver = context.getContentResolver();

			ContentValues values = new ContentValues();
			values.put("FeedUrl", url);

			// insert returns the new row's URI, and its last path segment is used as the podcast
			// id for the subscription. When insert returns null, no subscription row is added.
			Uri uri = resolver.insert(PodcastContentUris.podcasts.getUri(), values);

			// also add to subscriptions
			if (uri != null) {
				// The values are cleared so the subscription row carries only PodcastId and not
				// the FeedUrl.
				values.clear();
				values.put("PodcastId", uri.getLastPathSegment());
				resolver.insert(PodcastContentUris.subscriptions.getUri(), values);
			}
		}
				
		if ("com.valreVel.podcast.delete_db".equals(action)) {
			Log.d("DebugReceiver", "Deleting db");
			// The file is removed first, and DtPodcastProvider.reset runs afterwards whether or
			// not a file was found.
			File db = context.getDatabasePath("DtPodcastDatabase.sqlite3");
			if (db.exists()) db.delete();
			DtPodcastProvider.reset();
		}
		
		if ("com.valreVel.podcast.copy_db".equals(action)) {
			String copyName = "/sdcard/.valreVel/DtPodcastDatabase.sqlite3";
			Log.d("DebugReceiver", "Copying db to " + copyName);

			File db = context.getDatabasePath("DtPodcastDatabase.sqlite3");
			Log.d("DebugReceiver", "Database location: " + db.getAbsolutePath());
			// The copy is made only when the database file exists. Otherwise only the two log
			// lines are written.
			if (db.exists()) {
				File copy = new File(copyName);
				FileUtils.copyFile(db, copy);
			}
		}
		
		if ("com.valreVel.podcast.list_cats".equals(action)) {
			PodcastCategories.listCategories();
		}
		
		if ("com.valreVel.podcast.browse_cat".equals(action)) {
			int catId = intent.getIntExtra("cat_id", -1);
			// Browses the category from cat_id, which is -1 when the extra is missing, passing 0
			// and 20 as the remaining arguments.
			PodcastCategories.browseCategory(context.getContentResolver(), catId, 0, 20);
		}
		
		if ("com.valreVel.podcast.set_valid".equals(action)) {
			int podcastId = intent.getIntExtra("podcast_id", -1);
			// valid defaults to false, so a broadcast without that extra marks the podcast
			// invalid. The update targets the single-podcast URI from getUri(podcastId).
			boolean isValid = intent.getBooleanExtra("valid", false);
			
			ContentValues values = new ContentValues(1);
			values.put("Valid", isValid);
			
			context.getContentResolver().update(PodcastContentUris.podcasts.getUri(podcastId), values, null, null);
		}
		if ("com.valreVel.podcast.change2autodownload".equals(action)) {
			ContentValues values = new ContentValues(2);
			values.put("Pinned", 0);
			values.put("AllowAutoDownload", 1);
			
			// With no selection, every episode row gets Pinned 0 and AllowAutoDownload 1.
			context.getContentResolver().update(PodcastContentUris.episodes.getUri(), values, null, null);
		}
		
		if ("com.valreVel.podcast.delete_featured".equals(action)) {
			ContentValues values = new ContentValues(1);
			values.put("Featured", false);
			
			// With no selection, Featured is cleared on every podcast row.
			context.getContentResolver().update(PodcastContentUris.podcasts.getUri(), values, null, null);
		}
		
		if ("com.valreVel.podcast.fetch_feeds".equals(action)) {
			// Builds an explicit intent to PodcastUpdateService that keeps the same action, and
			// copies over all extras of the incoming broadcast when it has any.
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			Bundle extras= intent.getExtras();
			if (extras != null) fullIntent.putExtras(extras);
			
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.download_episode".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			// episode_id is read as an int and widened to long, so the service receives a long
			// extra, or -1 when absent. The subscribe and unsubscribe branches handle podcast_id
			// the same way.
			fullIntent.putExtra("episode_id", (long)intent.getIntExtra("episode_id", -1));
			
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.migrate_old".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.download_subscribed_podcasts".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.subscribe_to_podcast".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			fullIntent.putExtra("podcast_id", (long)intent.getIntExtra("podcast_id", -1));
			
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.unsubscribe_from_podcast".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			fullIntent.putExtra("podcast_id", (long)intent.getIntExtra("podcast_id", -1));
			
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.import_from_opml".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.podcast.backup".equals(action)) {
			Intent fullIntent = new Intent(action, null, context, PodcastUpdateService.class);
			context.startService(fullIntent);
		}
		
		if ("com.valreVel.crashMe".equals(action)) {
			// Throws on purpose, so the exception escapes onReceive.
			throw new RuntimeException("You asked for it!");
		}
		
		if ("com.valreVel.podcast.start_auto_update".equals(action)) {
			// delay is 10 when the extra is missing. Units are whatever startAutoUpdate expects.
			int delay = intent.getIntExtra("delay", 10);
			PodcastUpdateService.startAutoUpdate(context, delay);
		}
		
	}
}
