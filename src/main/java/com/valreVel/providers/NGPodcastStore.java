/*
 * Defines the content URIs and column names of the podcast provider, and adapts stored episodes to
 * the player's media model. The authority is fixed once at class load from two App flags, and
 * every URI helper appends a path to basePath. Domain treats each domain item as a Long episode id
 * and uses it to read playback metadata and to write position, duration, rating and play count.
 * EpisodeMediaItem finds an episode's audio, using the local file when one is recorded and the
 * source URI otherwise. PodcastColumns and EpisodeColumns hold the column names that queries here
 * and in NGPodcastProviderUtil share.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaDomain;
import com.valreVel.cloudPlayer.MediaItem;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.MiscUtils;

import java.io.File;

public final class NGPodcastStore {
	public static final String authority;
	public static final String baseUri;
	public static final String basePath;
	
	static {
		// Chooses one of four authority strings from the two flags, read once when the class
		// initialises, so later flag changes do not alter any URI. A URI is only answered if a
		// provider is registered under the chosen authority.
		authority = App.isClassicPlayer ? (App.adsDisabled ? "dtppodcast" : "dtpodcast") : (App.adsDisabled ? "ngppodcast" : "ngpodcast");
		baseUri = "content://" + authority;
		basePath = baseUri + "/";
	}
	
	public static String getBasePath() {
		return basePath;
	}
	
    public static final class Podcast implements BaseColumns, PodcastColumns {
		public static final Uri getPodcastUri(long id) {
			return Uri.parse(getBasePath() + "podcasts/" + id);
		}

		public static final Uri getPodcastsUri() {
			return Uri.parse(getBasePath() + "podcasts");
		}

		public static final Uri getSubscribedPodcastsUri() {
			return Uri.parse(getBasePath() + "podcasts/subscribed");
		}
    }

    public static final class Episode implements BaseColumns, EpisodeColumns {
		public static final Uri getEpisodeUri(long id) {
			return Uri.parse(getBasePath() + "episodes/" + id);
		}

		public static final Uri getEpisodesUri() {
			return Uri.parse(getBasePath() + "episodes");
		}

		public static final Uri getPodcastEpisodesUri(long podcastId) {
			return Uri.parse(getBasePath() + "podcasts/" + podcastId + "/episodes");
		}

		/**
		 * Calling getBasePath initialises NGPodcastStore first, so basePath is already set when
		 * this field is evaluated.
		 */
		public static final Uri contentUri = getEpisodesUri();
    }

    public static final class Subscription implements BaseColumns {
		public static final Uri getSubscriptionsUri() {
			return Uri.parse(getBasePath() + "subscriptions");
		}

		public static final Uri getPodcastSubscriptionsUri(long podcastId) {
			return Uri.parse(getBasePath() + "podcasts/" + podcastId + "/subscriptions");
		}
    }
    
    public static final class Category implements BaseColumns {
    }

    public static final class RelatedPodcasts implements BaseColumns {
		public static final Uri getRelatedPodcastUri(long id) {
			return Uri.parse(getBasePath() + "relatedpodcasts/" + id);
		}
		
		public static final Uri getRelatedPodcastsUri() {
			return Uri.parse(getBasePath() + "relatedpodcasts");
		}
    }

    /**
     * Rows link a SearchId to a PodcastId and are addressed through the "directory" path rather
     * than a path named after search results.
     */
    public static final class SearchResults implements BaseColumns, PodcastColumns {
		public static final Uri getDirectoryUri() {
			return Uri.parse(getBasePath() + "directory");
		}
    }

    public static final class SearchHistory implements BaseColumns {
		public static final Uri getSearchHistoryUri() {
			return Uri.parse(getBasePath() + "searchhistory");
		}
		
		public static final Uri getSearchHistoryItemUri(long id) {
			return Uri.parse(getBasePath() + "searchhistory/" + id);
		}
    }

    public static final class PropertyRecord implements BaseColumns {
    }
    
    public static final class Domain extends MediaDomain {
    	/**
    	 * getMediaItem reads these columns by position 0 to 5, so reordering this array means
    	 * changing those reads too.
    	 */
    	public static final String projection[] = {
    		NGPodcastStore.Episode.FULL_TITLE,
    		NGPodcastStore.Episode.Duration,
    		NGPodcastStore.Podcast.PODCAST_TITLE,
    		"Rating",
    		NGPodcastStore.Podcast.PODCAST_ARTWORK_PATH,
    		NGPodcastStore.Episode.Type,
    	};
    
    	public Domain(Context context) {
    		super(context);
    	}
    
        @Override
        public MediaItem getMediaItem(Object domainItem) {
    		ContentResolver resolver = context.getContentResolver();    
    		Cursor cursor = null;
    		try {
    			cursor = resolver.query(Episode.getEpisodeUri((Long)domainItem), projection, null, null, null);
    			if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
    				String fullTitle = cursor.getString(0);
    				long duration = cursor.getLong(1);
    				String podcastTitle = cursor.getString(2);
    				int rating = cursor.getInt(3);
    				String artworkPath = cursor.getString(4);
    				String type = cursor.getString(5);

    		 		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
    				// For episode 42 under the "ngpodcast" authority, this gives "ngpodcast:42".
    				builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", authority, domainItem));
    				builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, fullTitle);
    				if (podcastTitle != null) {
    					builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcastTitle);
    				}
    				// A stored duration of 0 counts as unknown and is left out of the metadata.
    				if (duration != 0) {
    					builder.putLong("android.media.metadata.DURATION", duration);
    				}				
    				// Values 1 to 5 become that many stars, and anything else becomes unrated; for
    				// example, 3 gives three stars and 0 or 7 gives unrated.
    				builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, (rating >= 1 && rating <= 5) ? RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating) : RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS));
    				if (artworkPath != null) {
    					builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, NGMediaStore.fileUri + artworkPath);
    				}	

    				EpisodeMediaItem episodeMediaItem = new EpisodeMediaItem(context, builder.build(), type);
    				episodeMediaItem.attachDomain(domainItem, this);
    				return episodeMediaItem;
    			}
    		} catch (Exception e) {
    			Log.e("NGPodcastStore", "getItem error", e);
    		} finally {
    			MiscUtils.closeQuietly(cursor);
    		}
    		return null;
    	}
    
    	@Override
    	public long getDuration(Object domainItem) {
    		Uri uri = Episode.getEpisodeUri((Long) domainItem);
    		return ContentUtils.queryLong(context, uri, NGPodcastStore.Episode.LastPlayedPosition, null, null, null, -1);
    	}

    	@Override
    	public float getSpeed(Object domainItem) {
    		return SettingsUtils.getPlaybackSpeed(context);
    	}
    	
    	@Override
    	public boolean isActive(Object domainItem) {
    		Uri uri = Episode.getEpisodeUri((Long) domainItem);
    		long count = ContentUtils.queryLong(context, uri, NGPodcastStore.Episode.PlayCount, null, null, null, 0);
    		return ContentUtils.updateLong(context, uri, NGPodcastStore.Episode.PlayCount, null, null, count + 1) == 1;
    	}
    
    	@Override
    	public boolean setDuration(Object domainItem, long duration) {
    		Uri uri = Episode.getEpisodeUri((Long) domainItem);
    		return ContentUtils.updateLong(context, uri, NGPodcastStore.Episode.Duration, null, null, duration) == 1;
    	}
    
    	@Override
    	public boolean setPosition(Object domainItem, long position) {
    		Uri uri = Episode.getEpisodeUri((Long) domainItem);

    		long currentLastPosition = ContentUtils.queryLong(context, uri, NGPodcastStore.Episode.LastPlayedPosition, null, null, null, 0);
    		long currentFurthestPosition = ContentUtils.queryLong(context, uri, NGPodcastStore.Episode.FurthestPlayedPosition, null, null, null, 0);

    		if (position != currentLastPosition || position > currentFurthestPosition)
    		{
    			ContentValues values = new ContentValues();
    			values.put(NGPodcastStore.Episode.LastPlayedPosition, position);
    			if (position > currentFurthestPosition)
    				values.put(NGPodcastStore.Episode.FurthestPlayedPosition, position);

    			try {
    				if (context.getContentResolver().update(uri, values, null, null) == 1) {
    					return true;
    				}
    			} catch (final Exception e) {}
    		} else {
    			return true;
    		}

    		return false;
    	}
    
    	@Override
    	public boolean setSpeed(Object domainItem, float speed) {
    		SettingsUtils.setPlaybackSpeed(context, speed);
    		return true;
    	}
    	
    	@Override
    	public boolean setRating(Object domainItem, RatingCompat rating) {
    	    if (rating.getRatingStyle() != RatingCompat.RATING_5_STARS) {
    	        return false;
    	    }
    		int value = rating.isRated() ? (int) rating.getStarRating() : 0;
    		Uri uri = Episode.getEpisodeUri((Long) domainItem);
    		return ContentUtils.updateInt(context, uri, "Rating", null, null, value) == 1;
    	}
    }
    
    public static final class EpisodeMediaItem extends MediaItem {
    	/**
    	 * displayName is computed from the media id alone, so it depends only on the authority and
    	 * the episode id; subtitle carries the episode's Type column.
    	 */
    	public EpisodeMediaItem(final Context context, MediaMetadataCompat metadata, String subtitle) {
    		super(context, null, NGMediaStore.SourceType.Web, null, 0, null, null, metadata);
    		displayName = CryptoUtils.digestStringHex(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    		this.subtitle = subtitle;
    	}
    
    	@Override
    	public Pair<Uri,String> getLocalUri() {
    		ContentResolver resolver = context.getContentResolver();		
    		Cursor cursor = null;
    		try {
    			cursor = resolver.query(Episode.getEpisodeUri((Long)domainItem), new String[] { Episode.LOCATION, Episode.SourceUri }, null, null, null);
    			if (!(cursor != null && cursor.getCount() == 1 && cursor.moveToNext())) {
    				return null;
    			}
    		
    			String location = cursor.getString(0);
    			String sourceUri = cursor.getString(1);
    			
    			Uri uri;
    			if (!TextUtils.isEmpty(location)) {
    				uri = Uri.fromFile(new File(location));
    			} else {
    				// A null SourceUri makes Uri.parse throw, and the catch turns that into a null
    				// result.
    				uri = Uri.parse(sourceUri);
    			}
    			
    			return new Pair<Uri,String>(uri, null);
    			
    		} catch (Exception e) {
    			Log.e("NGPodcastStore", "getUri error", e);
    		} finally {
    			MiscUtils.closeQuietly(cursor);
    		}
    		
    		return null;
    	}
    }

    public interface PodcastColumns {
        public static final String Title = "Title";
        
        public static final String ImageUri = "ImageUri";
        
        public static final String Description = "Description";

        public static final String Author = "Author";
        
        public static final String FeedUrl = "FeedUrl";

        public static final String Featured = "Featured";
        
        public static final String SearchId = "SearchId";
        
		/**
		 * Domain's episode projection asks for these two columns, so an episode query has to
		 * supply them.
		 */
		public static final String PODCAST_TITLE = "PodcastTitle";
		public static final String PODCAST_ARTWORK_PATH = "PodcastArtworkPath";
    }

    public interface EpisodeColumns {
	    public static final String Duration = "Duration";
	
	    public static final String Type = "Type";
	    
	    public static final String SourceUri = "SourceUri";
	    
	    /**
	     * The constant names differ from the stored column names (LastPlayPosition,
	     * FurthestPlayPosition), so queries must use the constants rather than the field names.
	     */
	    public static final String LastPlayedPosition = "LastPlayPosition";
	    
	    public static final String FurthestPlayedPosition = "FurthestPlayPosition";
	    
	    public static final String PlayCount = "PlayCount";
	
		public static final String FULL_TITLE = "FullTitle";
		public static final String LOCATION = "Location";
    }
}
