/*
 * Turns downloaded podcast JSON into rows in the podcast content provider and reads
 * related-podcast links back out. storePodcasts walks a JSON array and looks up each entry by feed
 * URL. It collects unknown podcasts for one bulk insert, and for known ones it either links them
 * to a search or flags them as featured, depending on searchId. Related podcasts are stored as
 * rows holding a pair of podcast ids. getRelatedPodcastIds reads those pairs from one podcast's
 * side, and addRelatedPodcast checks that result before inserting. getCategories lazily builds a
 * shared static category table under a class-level lock, and every URI comes from NGPodcastStore.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayer.R;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NGPodcastProviderUtil {

	/**
	 * Filled once by getCategories and shared after that; because it is public, reading it
	 * directly before the first getCategories call yields null.
	 */
	public static PodcastCategory[] categories;
	
	/**
	 * The first call builds the sixteen categories and later calls return the same array; locking
	 * on the class object keeps two threads from each building a table. Each entry pairs the
	 * numeric id given here with a drawable and a string resource.
	 */
	public static PodcastCategory[] getCategories() {
		synchronized (NGPodcastProviderUtil.class) {
			if (categories == null) {
				ArrayList<PodcastCategory> list = new ArrayList<PodcastCategory>();
				
				list.add(new PodcastCategory(1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts));
				list.add(new PodcastCategory(1321, R.drawable.podcast_category_business, R.string.podcast_category_business));
				list.add(new PodcastCategory(1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy));
				list.add(new PodcastCategory(1304, R.drawable.podcast_category_education, R.string.podcast_category_education));
				list.add(new PodcastCategory(1323, R.drawable.podcast_category_games, R.string.podcast_category_games));
				list.add(new PodcastCategory(1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt));
				list.add(new PodcastCategory(1307, R.drawable.podcast_category_health, R.string.podcast_category_health));
				list.add(new PodcastCategory(1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids));
				list.add(new PodcastCategory(1310, R.drawable.podcast_category_music, R.string.podcast_category_music));
				list.add(new PodcastCategory(1311, R.drawable.podcast_category_news, R.string.podcast_category_news));
				list.add(new PodcastCategory(1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion));
				list.add(new PodcastCategory(1315, R.drawable.podcast_category_science, R.string.podcast_category_science));
				list.add(new PodcastCategory(1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture));
				list.add(new PodcastCategory(1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports));
				list.add(new PodcastCategory(1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech));
				list.add(new PodcastCategory(1309, R.drawable.podcast_category_media, R.string.podcast_category_media));
	
				// The array keeps the order of the add calls, so callers iterating it see
				// categories in exactly this order.
				categories = list.toArray(new PodcastCategory[list.size()]);
			}
		}
		return categories;
	}
	
	/**
	 * Returns, for each related-podcast row of id, the id on the other side of the pair, so
	 * callers get the neighbours whichever column id was stored in. It returns an empty array when
	 * there are no rows, and null when the query gives no cursor or any exception is thrown.
	 */
	public static Long[] getRelatedPodcastIds(ContentResolver resolver, long id) {
		Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastUri(id);
    	Cursor cursor = null;
    	try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
            	final int count = cursor.getCount();
            	// Sized from getCount before iterating; each row fills one slot, so the result has
            	// one entry per row.
            	Long[] results = new Long[count];
            	int index = 0;
	    		int pod1Col = cursor.getColumnIndex("Podcast1Id");
	    		int pod2Col = cursor.getColumnIndex("Podcast2Id");
	    		while (cursor.moveToNext()) {
	    			long pod1Id = cursor.getLong(pod1Col);
	    			long pod2Id = cursor.getLong(pod2Col);
	    			// For id 7, a row (7, 12) yields 12 and a row (3, 7) yields 3.
	    			results[index++] = (pod1Id == id ? pod2Id : pod1Id);
	    		}
	    		return results;
            }
        } catch (Exception e) {
        	Log.e("NGPodcastProviderUtil", "error getting related podcast ids", e);
        } finally {
            MiscUtils.closeQuietly(cursor);
        }    	
    	return null;
	}
	
	/**
	 * searchId chooses how entries are tagged: zero or above is a search id, -2 means featured,
	 * and -3 or any other negative value inserts new podcasts with no tag. Podcasts already stored
	 * are not rewritten; only their search link or featured flag is added.
	 */
	public static void storePodcasts(Context context, JSONArray podcasts, long searchId) {
		final int length = podcasts.length();

		List<Long> matchedIds = new ArrayList<Long>();
		List<ContentValues> insertList = new ArrayList<ContentValues>(length);
		Map<String, JSONArray> relatedMap = new HashMap<String, JSONArray>();
		ContentResolver resolver = context.getContentResolver();

		for (int i = 0; i < length; i++) {
			JSONObject podcast = podcasts.optJSONObject(i);
			if (podcast == null) {
				continue;
			}
			
			// feed_url wins when present and feedUrl is the fallback key; an entry with neither,
			// or with an empty value, is logged and skipped.
			String feedUrl = podcast.optString("feed_url", podcast.optString("feedUrl"));
			if (TextUtils.isEmpty(feedUrl)) {
				Log.e("NGPodcastProviderUtil", "missing feed_url: " + podcast.toString());
				continue;
			}
			
			String title = podcast.optString("title", podcast.optString("collectionName"));
			if (title == null) {
				Log.e("NGPodcastProviderUtil", "missing title: " + podcast.toString());
				continue;
			}
			
			// A result of -1 means no stored podcast has this feed URL, so the entry is queued for
			// insert. Inserts only happen after the loop, so two entries with the same feed URL in
			// one array are both queued.
			long id = ContentUtils.queryLong(context, NGPodcastStore.Podcast.getPodcastsUri(), BaseColumns._ID, NGPodcastStore.Podcast.FeedUrl + "=?", new String[] { feedUrl }, null, -1);
			if (id != -1) {
				Log.d("NGPodcastProviderUtil", "updating podcast: " + title);
				matchedIds.add(id);
			} else {
				ContentValues values = new ContentValues();

				values.put(NGPodcastStore.Podcast.Title, title);
				values.put(NGPodcastStore.Podcast.Description, podcast.optString("description"));
				values.put(NGPodcastStore.Podcast.ImageUri, podcast.optString("image_url", podcast.optString("artworkUrl600")));
				values.put(NGPodcastStore.Podcast.FeedUrl, feedUrl);
				
				// cleanAuthor turns "unknown" into an empty string, which leaves the Author column
				// unset.
				String author = cleanAuthor(podcast.optString("author", podcast.optString("artistName")));
				if (author.length() > 0) {
					values.put(NGPodcastStore.Podcast.Author, author);
				}

				// New rows carry their search id or featured flag in the inserted values, so only
				// matched rows need the follow-up work below.
				if (searchId >= 0) {
					Log.d("NGPodcastProviderUtil", "inserting podcast: " + title);
					values.put(NGPodcastStore.Podcast.SearchId, searchId);
					
				} else if (searchId == -2) {
					Log.d("NGPodcastProviderUtil", "inserting featured podcast: " + title);
					values.put(NGPodcastStore.Podcast.Featured, 1);
					
				} else if (searchId == -3) {
					Log.d("NGPodcastProviderUtil", "inserting related podcast: " + title);
				}
				
				insertList.add(values);
			}
		}

		if (matchedIds.size() > 0) {
			if (searchId >= 0) {
				List<ContentValues> valuesList = new ArrayList<ContentValues>();
				for (int i = 0; i < matchedIds.size(); i++) {
					long id = matchedIds.get(i);
					Uri uri = NGPodcastStore.SearchResults.getDirectoryUri();
					// Skips pairs already linked to this search; for example, searchId 5 with
					// podcast 9 inserts a search-result row only if no (5, 9) row exists, so
					// repeating a search adds no duplicate rows.
					long rowId = ContentUtils.queryLong(context, uri, BaseColumns._ID, NGPodcastStore.SearchResults.SearchId + "=? AND PodcastId=?", new String[] { String.valueOf(searchId), String.valueOf(id) }, null, -1);
					if (rowId == -1) {
						ContentValues values = new ContentValues(2);
						values.put(NGPodcastStore.SearchResults.SearchId, searchId);
						values.put("PodcastId", id);
						valuesList.add(values);
					}
				}

				if (valuesList.size() > 0) {
					Uri uri = NGPodcastStore.SearchResults.getDirectoryUri();
					int rv = resolver.bulkInsert(uri, valuesList.toArray(new ContentValues[valuesList.size()]));
					Log.d("NGPodcastProviderUtil", "updated " + rv + " podcasts");
				}
				
			} else if (searchId == -2) {
				ContentValues values = new ContentValues(1);
				values.put(NGPodcastStore.Podcast.Featured, 1);					  
				// With matched ids 4, 9 and 15 this builds "_id IN (4,9,15)"; the ids are longs,
				// so the clause holds only digits and commas.
				String selection = NGPodcastStore.Podcast._ID + " IN (" + TextUtils.join(",", matchedIds) + ")";
	
				int rv = resolver.update(NGPodcastStore.Podcast.getPodcastsUri(), values, selection, null);
				Log.d("NGPodcastProviderUtil", "updated " + rv + " podcasts with featured flag");
			}
		}
		
		// The insert runs after the featured update, so that update only touches podcasts that
		// were stored before this call.
		if (insertList.size() > 0) {
			Uri uri = NGPodcastStore.Podcast.getPodcastsUri();
			int rv = resolver.bulkInsert(uri, insertList.toArray(new ContentValues[insertList.size()]));
			Log.d("NGPodcastProviderUtil", "inserted " + rv + " podcasts");
		}

		if (relatedMap.size() > 0) {
			Iterator<Map.Entry<String, JSONArray>> it = relatedMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, JSONArray> entry = it.next();
				addRelatedPodcasts(context, entry.getKey(), entry.getValue());
		        it.remove();
			}
		}
	}
		
	/**
	 * Stores one pair of related podcasts. Duplicates are avoided by checking the existing
	 * neighbours of podcast1Id, which finds the pair in either column order because
	 * getRelatedPodcastIds reads both. When that lookup returns null, nothing is inserted.
	 */
	public static void addRelatedPodcast(Context context, long podcast1Id, long podcast2Id) {
    	// reject invalid ids and relating a podcast to itself
        if (podcast1Id == -1 || podcast2Id == -1) {
        	throw new IllegalArgumentException("invalid podcast id(s)");
        } else if (podcast1Id == podcast2Id) {
        	throw new IllegalArgumentException("podcast ids cannot be the same");        	
        }
        
        ContentResolver resolver = context.getContentResolver();
        
        // check if pre-existing
        Long[] podcastIds = getRelatedPodcastIds(resolver, podcast1Id);
        // contains compares with equals, so the autoboxed podcast2Id matches a stored Long of the
        // same value.
        if (podcastIds != null && !Arrays.asList(podcastIds).contains(podcast2Id)) {
        	Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastsUri();
        	ContentValues values = new ContentValues();
        	values.put("Podcast1Id", podcast1Id);
        	values.put("Podcast2Id", podcast2Id);
        	resolver.insert(uri, values);
        }
    }

	/**
	 * Resolves feedUrl and each entry's feed_url to stored podcast ids and relates each entry to
	 * the first. Both podcasts must already be stored, or an IllegalStateException ends the loop
	 * and the pairs added before it stay in place.
	 */
	public static void addRelatedPodcasts(Context context, String feedUrl, JSONArray podcasts) {
		Uri podcastsUri = NGPodcastStore.Podcast.getPodcastsUri();
		
		long podcast1Id = ContentUtils.queryLong(context, podcastsUri, NGPodcastStore.Podcast._ID, NGPodcastStore.Podcast.FeedUrl + "=?", new String[] { feedUrl }, null, -1);
		if (podcast1Id == -1) {
			throw new IllegalStateException("podcast is missing");
		}
		
		for (int i = 0; i < podcasts.length(); i++) {
			JSONObject podcast = podcasts.optJSONObject(i);
			if (podcast == null) {
				continue;
			}
				
			String podcastFeedUrl = podcast.optString("feed_url");
			if (podcastFeedUrl == null) {
				Log.e("NGPodcastProviderUtil", "missing feed_url: " + podcast.toString());
				continue;
			} else if (podcastFeedUrl.equals(feedUrl)) {
				continue;
			}
				
			long podcast2Id = ContentUtils.queryLong(context, podcastsUri, NGPodcastStore.Podcast._ID, NGPodcastStore.Podcast.FeedUrl + "=?", new String[] { podcastFeedUrl }, null, -1);
			if (podcast2Id == -1) {
				throw new IllegalStateException("related podcast is missing");
			}
				
			addRelatedPodcast(context, podcast1Id, podcast2Id);
		}
	}
		
	/**
	 * Returns an empty string for null and for "unknown" in any letter case; any other value comes
	 * back unchanged.
	 */
	public static String cleanAuthor(String author) {
		return (author == null || "unknown".equalsIgnoreCase(author)) ? "" : author;
	}
	
	/**
	 * id is the category id given in getCategories; iconResId and titleResId are Android resource
	 * ids for the icon and the label.
	 */
	public static final class PodcastCategory {
		public int id;
		public int iconResId;
		public int titleResId;
	
		public PodcastCategory(int anId, int anIconResId, int aTitleResId) {
			id = anId;
			iconResId = anIconResId;
			titleResId = aTitleResId;
		}
	}
}
