/*
 * Static helpers shared by the player's screens. They bind activities to MediaPlaybackService and
 * keep the bound instance in sService, which many playback helpers read, treating null as "not
 * bound". Library lookups go through query() to build id arrays, SQL selection strings and
 * playlist members, and playAll turns those arrays into a service queue and opens the player
 * screen. Other helpers swap the list UI for storage, sync and empty-state panels, and check free
 * space on a background thread. CancelHandler drives a countdown on the sync cancel button. Labels
 * and times are formatted with one shared Formatter, so those calls belong on a single thread.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valreVel.animation.DTRotateAnimation;
import com.valreVel.cloudPlayer.EqualizerActivity;
import com.valreVel.helpers.HttpHelper;
import com.valreVel.providers.media.DtMediaProvider;
import com.valreVel.providers.media.DtMediaProviderUtil;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.providers.radio.DtRadioStore;
import com.valreVel.sync.SyncService;
import com.valreVel.util.PathUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SystemUtils;
import com.valreVel.widget.DTBreadcrumb;

import java.io.File;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public final class MusicUtils {
    public static final String EXTRA_KEYGUARD_MODE = "extraKeyguardMode";
    public static final String EXTRA_LAUNCHED_FROM_PACKAGE_MANAGER = "launchedFromPackageManagerExtra";
    public static final String EXTRA_CLOSE_NOW = "extraCloseNow";
    public static final String EXTRA_PAIRING_RETURN = "returnLocationExtra";
    public static final String PREFERENCES_NAME = "dTPlayer";
    public static final String PREF_SHOW_DATA_WARNING = "showDataWarning";
    private static final String TAG = "MusicUtils";
    public static final String NOW_PLAYING = "nowplaying";
    public static final String MOST_PLAYED = "mostplayed";
    public static final String RECENTLY_ADDED = "recentlyadded";
    public static final String TOP_RATED = "toprated";
    public static final String PODCASTS = "podcasts";
    public static final String LAST_FULL_NAG_NAME = "lastFullNag";
    public static final String PREF_SHOW_AIRSYNC_INTRO = "ShowAirSyncIntro";
    public static final String PREF_SHOW_LIST = "showListView";
    /**
     * Screen ids read by activateScreen. The value 10 is not assigned here, so it falls to the
     * default case there and does nothing.
     */
    public static final int SCREEN_CATEGORY = 1;
    public static final int SCREEN_ARTISTS = 2;
    public static final int SCREEN_ALBUMS = 3;
    public static final int SCREEN_SONGS = 4;
    public static final int SCREEN_PLAYLISTS = 5;
    public static final int SCREEN_VIDEOS = 6;
    public static final int SCREEN_PODCASTS = 7;
    public static final int SCREEN_AUDIOPLAYER = 8;
    public static final int SCREEN_RADIO = 9;
    public static final int SCREEN_EQ = 11;
    /**
     * Names matched case-insensitively by isWellKnownPlaylist.
     */
    private static final String[] WELL_KNOWN_PLAYLISTS = { NOW_PLAYING, PODCASTS, TOP_RATED, MOST_PLAYED, RECENTLY_ADDED };

    static int sActiveTabIndex = -1;

    /**
     * A null name gives false, because equalsIgnoreCase(null) is false. "NowPlaying" matches
     * "nowplaying".
     */
    public static boolean isWellKnownPlaylist(String playlist) {
    	for (String name : WELL_KNOWN_PLAYLISTS) {
    		if (name.equalsIgnoreCase(playlist))
    			return true;
    	}
    	return false;
    }

    /**
     * True only when none of the ten listed characters occur, so a dot is rejected too: "Road
     * Trip" passes and "mix.v2" fails.
     */
    public static boolean isFilesystemNameSafe(String name) {
    	return name.indexOf('/') == -1 && 
    		name.indexOf('.') == -1 && 
    		name.indexOf('\\') == -1 && 
    		name.indexOf(':') == -1 && 
    		name.indexOf('*') == -1 && 
    		name.indexOf('?') == -1 && 
    		name.indexOf('"') == -1 && 
    		name.indexOf('<') == -1 && 
    		name.indexOf('>') == -1 && 
    		name.indexOf('|') == -1;
    }

    /**
     * For an unknown artist or album it gives only the song count, using the one-song text for
     * exactly 1. For a known album it gives the album count followed by the separator string, with
     * no song count.
     */
    public static String makeAlbumsLabel(Context context, int numalbums, int numsongs, boolean isUnknown) {
        // There are two formats for the albums/songs information:
        // "N Song(s)"  - used for unknown artist/album
        // "N Album(s)" - used for known albums
        
        StringBuilder songs_albums = new StringBuilder();

        Resources r = context.getResources();
        if (isUnknown) {
            if (numsongs == 1) {
                songs_albums.append(context.getString(R.string.onesong));
            } else {
                String f = r.getQuantityText(R.plurals.Nsongs, numsongs).toString();
                // The shared builder is cleared before each format because sFormatter appends into
                // it. Without this, text from an earlier label or time string would prefix the
                // result.
                sFormatBuilder.setLength(0);
                sFormatter.format(f, Integer.valueOf(numsongs));
                songs_albums.append(sFormatBuilder);
            }
        } else {
            String f = r.getQuantityText(R.plurals.Nalbums, numalbums).toString();
            sFormatBuilder.setLength(0);
            sFormatter.format(f, Integer.valueOf(numalbums));
            songs_albums.append(sFormatBuilder);
            songs_albums.append(context.getString(R.string.albumsongseparator));
        }

        return songs_albums.toString();
    }
    
    /**
     * Unlike makeAlbumsLabel, a known album gets both counts here.
     */
    public static String makeAlbumsSongsLabel(Context context, int numalbums, int numsongs, boolean isUnknown) {
        // There are two formats for the albums/songs information:
        // "N Song(s)"  - used for unknown artist/album
        // "N Album(s)" - used for known albums

        StringBuilder songs_albums = new StringBuilder();

        // A single song takes precedence over everything else: even a known album then yields only
        // the one-song text, with no album count.
        if (numsongs == 1) {
            songs_albums.append(context.getString(R.string.onesong));
        } else {
            Resources r = context.getResources();
            // Example: a known album with 5 albums and 12 songs gives the Nalbums plural for 5,
            // the separator, then the Nsongs plural for 12. An unknown one drops the album part.
            if (!isUnknown) {
                String f = r.getQuantityText(R.plurals.Nalbums, numalbums).toString();
                sFormatBuilder.setLength(0);
                sFormatter.format(f, Integer.valueOf(numalbums));
                songs_albums.append(sFormatBuilder);
                songs_albums.append(context.getString(R.string.albumsongseparator));
            }

            String f = r.getQuantityText(R.plurals.Nsongs, numsongs).toString();
            sFormatBuilder.setLength(0);
            sFormatter.format(f, Integer.valueOf(numsongs));
            songs_albums.append(sFormatBuilder);
        }

        return songs_albums.toString();
    }

    /**
     * Set by ServiceBinder.onServiceConnected. It is cleared on disconnect or when the last
     * registered Context unbinds. Null means no bound service.
     */
    public static MediaPlaybackService sService = null;
    /**
     * Holds one binder per Context, so unbindFromService can find the connection that context
     * registered. Binding the same Context again replaces the stored binder.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    /**
     * Shared because a zero-length array holds nothing that could be changed.
     */
    private static final long [] sEmptyList = new long[0];

    /**
     * Start of the cancel countdown in milliseconds since the epoch. The value 0 means no start
     * time yet, and CancelHandler and updateCancelButton treat that case separately.
     */
    public static long cancelTime = 0;
    public static boolean cancelCountdownStarted = false;
    /**
     * Created lazily on the thread of the first cancel click or startUpdatesOnButton call, and
     * bound to that thread's Looper.
     */
    private static volatile CancelHandler mCancelHandler = null;

    // worker thread and handler for asynchronous playlist inserts
    private static BackgroundWorker sAsyncBuilkInsertWorker;
    /**
     * Created together with its worker thread on the first asynchronous addToPlaylist call, then
     * reused by later calls.
     */
    private static BulkInserter sAsyncBulkInserter;

    /**
     * Last unrecognized external-storage state that was logged, so displayDatabaseError logs each
     * new state once rather than on every call.
     */
    private static String mLastSdStatus;

    public static boolean bindToService(Context context) {
        return bindToService(context, null);
    }
    
    /**
     * The service is started before binding so it keeps running after clients unbind. Binding with
     * flags 0 does not create the service, so the preceding startService is what lets the
     * connection form. The return value is bindService's result; sService is set only later, when
     * onServiceConnected runs.
     */
    public static boolean bindToService(Context context, ServiceConnection callback) {
        context.startService(new Intent(context, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        sConnectionMap.put(context, sb);
        return context.bindService((new Intent()).setClass(context,
                MediaPlaybackService.class), sb, 0);
    }

    /**
     * A Context that never bound is logged and ignored.
     */
    public static void unbindFromService(Context context) {
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb == null) {
            Log.e("MusicUtils", "Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(sb);
        if (sConnectionMap.isEmpty()) {
            // presumably there is nobody interested in the service at this point,
            // so don't hang on to the ServiceConnection
            sService = null;
        }
    }

    /**
     * Returns -1 when no service is bound; getCurrentArtistId and getCurrentAudioId use the same
     * sentinel.
     */
    public static long getCurrentAlbumId() {
        if (sService != null) {
            return sService.getCurrentAlbumId();
        }
        return -1;
    }

    /**
     * Returns the first row's ArtistId. It returns -1 when unbound, when the query yields no
     * cursor, or when the row is missing. The finally block closes the cursor on every path.
     */
    public static long getCurrentArtistId() {
        if (sService != null) {
            // The service keeps no artist id: it is read from the library row of the current item.
            Cursor c = sService.getContentResolver().query(DtMediaStore.Media.getContentUri(sService.getCurrentId()),
                    new String[] { "ArtistId" }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return -1;
    }

    public static long getCurrentAudioId() {
    	if (sService != null) {
            return sService.getCurrentId();
        }
        return -1;
    }

    /**
     * Reports shuffle mode 0 when no service is bound.
     */
    public static int getCurrentShuffleMode() {
        int mode = 0;
        if (sService != null) {
            mode = sService.getShuffleMode();
        }
        return mode;
    }

    /**
     * Appends " AND Type IN (a , b) " using the enum ordinals. The builder must already hold a
     * condition for the leading AND to form valid SQL.
     */
    public static void appendIsOfType1OrType2(StringBuilder where, DtMediaStore.MediaType mediaType1, DtMediaStore.MediaType mediaType2) {
    	where.append(" AND ");
    	where.append("Type");
    	where.append(" IN (");
    	where.append(mediaType1.ordinal());
    	where.append(" , ");
    	where.append(mediaType2.ordinal());
    	where.append(") ");
    }

    /**
     * Appends " AND Type=<ordinal>". Like appendIsOfType1OrType2, it needs a preceding condition.
     */
    public static void appendIsOfType(StringBuilder where, DtMediaStore.MediaType mediaType) {
    	where.append(" AND ");
    	where.append("Type");
    	where.append("=");
    	where.append(mediaType.ordinal());
    }
    
    /**
     * Selects audio played at least once: "PlayCount > 0 AND Type=" followed by the Audio ordinal.
     */
    public static String getMostPlayedWhere(Context context) {
		StringBuilder where = new StringBuilder();
    	where.append("PlayCount");
    	where.append(" > 0");

    	appendIsOfType(where, DtMediaStore.MediaType.Audio);

    	return where.toString();
    }
    
    /**
     * Scale between stored rating values and the star number from getCurrentTrackRating. The
     * top-rated filters compare against three times it, which is 60.
     */
    public static final int RATING_FACTOR = 20;
    /**
     * Keeps audio rated strictly above 60, so a stored 60 is excluded and 80 is included.
     */
    public static String getTopTracksWhere(Context context) {
		StringBuilder where = new StringBuilder();
    	where.append("Rating");
    	where.append(" > ");
    	where.append(MusicUtils.RATING_FACTOR * 3);

    	appendIsOfType(where, DtMediaStore.MediaType.Audio);
    	
    	return where.toString();
    }

    /**
     * Same rating threshold as getTopTracksWhere, but with no Type condition.
     */
    public static String getTopRadioWhere(Context context) {
		StringBuilder where = new StringBuilder();
    	where.append("Rating");
    	where.append(" > ");
    	where.append(MusicUtils.RATING_FACTOR * 3);
    	return where.toString();
    }


    /**
     * Keeps audio and video imported within the last numweeks weeks, comparing ImportDate with
     * epoch seconds. With the default of 2 weeks the cut-off is now minus 1,209,600 seconds.
     */
    public static String getRecentlyAddedWhere(Context context) {
		StringBuilder where = new StringBuilder();
        final int ONE_WEEK_SECONDS = 604800;
        final int numWeeks = PrefUtils.getIntPrefCached(context, "numweeks", 2); // defaults to 2 weeks
        final int delta = numWeeks * ONE_WEEK_SECONDS;
        
        where.append("ImportDate");
        where.append(" > ");
        where.append((System.currentTimeMillis() / 1000) - delta);
        appendIsOfType1OrType2(where, DtMediaStore.MediaType.Video, DtMediaStore.MediaType.Audio);
        
        return where.toString();
    }

    /**
     * "Loaded" means a bound service with a current path name, whether or not it is playing.
     */
    public static boolean isMusicLoaded() {
    	return sService != null && sService.getCurrentPathName() != null;
    }
    
    /**
     * Reads every row's id into an array sized by getCount(). It prefers a MediaId column, as in
     * playlist member rows, and falls back to _id. The cursor is left past its last row, so
     * callers that reuse it must reposition. A null cursor gives the shared empty array; an empty
     * cursor gives a new zero-length array.
     */
    public static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return sEmptyList;
        }
        int len = cursor.getCount();
        long[] list = new long[len];
        cursor.moveToFirst();
        int colidx = -1;
        try{
        	colidx = cursor.getColumnIndexOrThrow("MediaId");
        }catch(IllegalArgumentException ex) {
        	colidx = cursor.getColumnIndexOrThrow("_id");
        }
        for (int i = 0; i < len; i++) {
            list[i] = cursor.getLong(colidx);
            cursor.moveToNext();
        }
        return list;
    }
    
    /**
     * Returns the ids of all media with this artist, ordered by album name and then track number.
     * The cursor is closed here.
     */
    public static long[] getSongListForArtist(Context context, long id) {
    	final String[] ccols = new String [] { "_id" };
        String where = "ArtistId=" + id;
        Cursor cursor = query(context, DtMediaStore.Media.CONTENT_URI, ccols, where, null, "AlbumName,TrackNumber");
        
        if (cursor != null) {
            long [] list = getSongListForCursor(cursor);
            cursor.close();
            return list;
        }
        return sEmptyList;
    }

    /**
     * Starts the launch activity with CLEAR_TOP, which removes the activities above it in the
     * task, and then finishes the caller.
     */
    public static void goHome(Activity context) {
    	Intent i = SystemUtils.getLaunchIntent(context);
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	context.startActivity(i);
    	context.finish();
    }

    /**
     * Returns the album's media ids in track-number order.
     */
    public static long[] getSongListForAlbum(Context context, long id) {
    	final String[] ccols = new String [] { "_id" };
        String where = "AlbumId=" + id;
        Cursor cursor = query(context, DtMediaStore.Media.CONTENT_URI, ccols, where, null, "TrackNumber");
        if (cursor != null) {
            long [] list = getSongListForCursor(cursor);
            cursor.close();
            return list;
        }
        return sEmptyList;
    }

    /**
     * Member rows carry MediaId, which getSongListForCursor prefers. They are returned in
     * PlayOrder.
     */
    public static long[] getSongListForPlaylist(Context context, long plid) {
    	final String[] ccols = new String [] { "MediaId" };
        Cursor cursor = query(context, DtMediaStore.MediaCollections.Members.getContentUri(plid), ccols, null, null, "PlayOrder");
        if (cursor != null) {
            long [] list = getSongListForCursor(cursor);
            cursor.close();
            return list;
        }
        return sEmptyList;
    }

    /**
     * Plays from the start of the list. Position -1 skips playAll's already-playing check and is
     * then turned into 0.
     */
    public static void playPlaylist(Context context, long plid) {
        long [] list = getSongListForPlaylist(context, plid);
        if (list != null) {
            playAll(context, list, -1, false);
        }
    }
    
    /**
     * Returns null rather than an empty array when there are no audio rows or the query fails, so
     * callers must test for null. Here Type is matched against MediaType.Audio.Value(). Each
     * moveToNext from the cursor's initial position before row 0 lands on the next row in turn.
     */
    public static long [] getAllSongs(Context context) {
    	Cursor c = query(context, DtMediaStore.Media.CONTENT_URI, new String[] {"_id"}, "Type==" + DtMediaStore.MediaType.Audio.Value(), null, null);
    	try {
    		if (c == null || c.getCount() == 0) {
    			return null;
    		}
    		int len = c.getCount();
    		long [] list = new long[len];
    		for (int i = 0; i < len; i++) {
    			c.moveToNext();
    			list[i] = c.getLong(0);
    		}
    		
    		return list;
    	}
    	finally {
    		if (c != null) {
    			c.close();
    			c = null;
    		}
    	}
    }
    
    /**
     * Follows the same null-on-empty rule as getAllSongs, for podcast episodes that belong to no
     * podcast collection.
     */
    public static long[] getOtherPodcastEpisodes(Context context) {
    	Cursor cursor = getOtherPodcastEpisodesCursor(context, new String[] { "_id" });
    	try {
    		if (cursor == null || cursor.getCount() == 0) {
    			return null;
    		}
    		int len = cursor.getCount();
    		long [] list = new long[len];
    		for (int i = 0; i < len; i++) {
    			cursor.moveToNext();
    			list[i] = cursor.getLong(0);
    		}
    		
    		return list;
    	}
    	finally {
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    	}
    }
    
    /**
     * Maps the stored rating to a star number with integer division: 0 gives 1, 45 gives 3, 80
     * gives 5. Returns 0 when no service is bound.
     */
    public static int getCurrentTrackRating(Context context) {
    	if (sService == null) {
    		return 0;
    	}
    	else {
    		return (sService.getCurrentRating() / MusicUtils.RATING_FACTOR) + 1;
    	}
    }
    
    /**
     * Sorted by SortTitle with the UNICODE collation.
     */
    public static Cursor getOtherPodcastEpisodesCursor(Context context, String [] projection) {
    	String where = getOtherPodcastEpisodesWhere();
		return query(context, DtMediaStore.Media.CONTENT_URI, projection, where, null, "SortTitle COLLATE UNICODE");
    }

    /**
     * Keeps titled podcast episodes that no podcast-type collection contains, using a NOT EXISTS
     * subquery over the membership table joined to MediaCollections. Only podcast collections are
     * tested, so an episode that sits in an ordinary playlist still qualifies.
     */
    public static String getOtherPodcastEpisodesWhere() {
		StringBuilder where = new StringBuilder();
		where.append("Title != ''");
		where.append(" AND Kind=" + DtMediaStore.MediaKind.PodcastEpisode.ordinal());
		where.append(" AND NOT EXISTS (SELECT 1 FROM MediaCollection_Media");
		where.append(" LEFT OUTER JOIN MediaCollections ON MediaCollections._id=MediaCollection_Media.MediaCollectionId");
		where.append(" WHERE MediaCollection_Media.MediaId=MediaInfo._id AND MediaCollections.MediaCollectionType=" + DtMediaStore.MediaCollectionType.Podcast.ordinal() + ")");

		return where.toString();
    }

    /**
     * Rebuilds the submenu. It starts with the new-playlist item, then adds one PLAYLIST_SELECTED
     * item per named, non-podcast collection in name order, each carrying the collection id in the
     * intent extra "playlist". With no resolver the menu is left unchanged.
     */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        String [] cols = new String [] { "_id", "Name", "Type" };
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            System.out.println("resolver = null");
        } else {
            String whereclause = "Name != '' AND Type != " + DtMediaStore.MediaCollectionType.Podcast.ordinal();
            Cursor cur = resolver.query(DtMediaStore.MediaCollections.CONTENT_URI, cols, whereclause, null, "Name");
            sub.clear();
            sub.add(1, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    Intent intent = new Intent();
                    intent.putExtra("playlist", cur.getLong(0));
                    sub.add(1, Defs.PLAYLIST_SELECTED, 0, cur.getString(1)).setIntent(intent);
                    cur.moveToNext();
                }
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns null instead of throwing when there is no resolver or the provider raises
     * UnsupportedOperationException, so every caller must handle null. A positive limit is passed
     * as a "limit" query parameter, so limit 20 adds ?limit=20 to the URI. A limit of 0 or below
     * leaves the URI unchanged.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, 
            String selection, String[] selectionArgs, String sortOrder, int limit) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Unlimited form of query.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, 
            String selection, String[] selectionArgs, String sortOrder) {
        return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }
    
    /**
     * Shows a centered long toast and returns true only when the schema-update property equals
     * "UpgradeFromVersionZero".
     */
    public static boolean shouldDbNag(Activity act) {
    	final String key = DtMediaStore.Property.getProperty(act.getContentResolver(), "SchemaUpdateType");
    	if (key.equals("UpgradeFromVersionZero")) {
    		Toast nagToast = makeToast(act.getApplicationContext(), 
    				R.string.upgrade_nag, Toast.LENGTH_LONG);
    		nagToast.setGravity(Gravity.CENTER, 0, 0);
    		nagToast.show();
    		return true;
    	}
    	return false;
    }
    
    
	/**
	 * True from the first cancel click until resetCancelTimer runs.
	 */
	public static boolean InCancelCountdown() {
		return cancelCountdownStarted;
	}
	
    /**
     * Pending countdown updates are removed before the state is cleared. Otherwise a queued
     * message could redraw the button after the reset.
     */
    public static void resetCancelTimer() {
    	clearCurrentButtonTimer();
    	cancelTime = 0;
    	cancelCountdownStarted = false;
    }
    /**
     * Removes every pending message on the shared handler, not only those for one view.
     */
    public static void clearCurrentButtonTimer() {
    	if (mCancelHandler != null) {
    		mCancelHandler.removeCallbacksAndMessages(null);
    	}
    }
    /**
     * Returns the milliseconds left of a 10-second countdown from cancelTime, clamped at 0.
     * Example: a countdown started 3,500 ms ago gives 6,500, which updateCancelButton shows as 6.
     */
    private static long TimeLeft () {
    	final long cancelDuration = 10 * 1000;	// 10 seconds
    	long secondsLeft = cancelDuration - (System.currentTimeMillis() - cancelTime);
    	if (secondsLeft < 0)
    		secondsLeft = 0;
    	return secondsLeft;
    }    
    
    /**
     * The first click sets the countdown flag and asks SyncService to cancel; later clicks only
     * refresh the label. Every click queues a refresh 1.1 s later and hands the clicked view to
     * CancelHandler.
     */
    public static class AirsyncCancelButtonListener implements OnClickListener {
    	@Override
		public void onClick(View v) {
    		if (!InCancelCountdown()) {
    			cancelCountdownStarted = true;
    			SyncService.cancelSync(v.getContext());
    		} 

    		MusicUtils.updateCancelButton(v);
    		
    		// Created on the click's thread, the UI thread, so its messages later update views
    		// there.
    		if (mCancelHandler == null) {
    			mCancelHandler = new CancelHandler();
    		}
    		
    		Message m = mCancelHandler.obtainMessage();
			m.obj = v;

    		mCancelHandler.sendMessageDelayed(m, 1100);
		}
    }
    
    /**
     * Each message first clears every pending message, so only one refresh chain is active at a
     * time. Once cancelTime is set, it redraws the label and reposts itself every second until
     * TimeLeft reaches 0.
     */
    public static class CancelHandler extends Handler {
    	@Override
    	public void handleMessage(Message m) {
    		removeCallbacksAndMessages(null);
    		if (cancelTime != 0) {
    			try {
    				View v = (View)m.obj;
    				updateCancelButton (v);
    				if (TimeLeft() != 0)
    					sendMessageDelayed(obtainMessage(0, v), 1000);
    			} catch (Exception e) {
    				Log.e(TAG, "Failed to update cancel button", e);
    			}
    		} else {
    			// the cancel countdown has not started yet, check again later
    			sendMessageDelayed(obtainMessage(0, m.obj), 1000);
    		}
    	}
    }

    /**
     * Draws the label now, then starts a refresh chain unless a what-0 message for this same view
     * is already queued. An existing chain for a different view is dropped first.
     */
    public static void startUpdatesOnButton(View v) {
    	updateCancelButton(v);
    	if (mCancelHandler == null) {
    		mCancelHandler = new CancelHandler();
    	}
    	if (!mCancelHandler.hasMessages(0, v)) {
    		mCancelHandler.removeCallbacksAndMessages(null);
    		mCancelHandler.sendMessage(mCancelHandler.obtainMessage(0, v));
    	}
    }
    
    /**
     * Before cancelTime is set, the label shows the canceling text followed by "...". After that
     * it shows whole seconds left, such as "(6)" for 6,500 ms. Nothing happens if the view has no
     * sdcard_button_text child.
     */
    public static void updateCancelButton( View myView) {
    	TextView tv = (TextView)myView.findViewById(R.id.sdcard_button_text);
    	if (tv != null) {
    		if (cancelTime == 0) {
    			tv.setText(myView.getContext().getResources().getString(R.string.canceling) + "...");
    			
    		} else {            	
    			tv.setText(myView.getContext().getResources().getString(R.string.canceling) + " (" + TimeLeft() / 1000 + ")");
    		}
    		}
    	}
    
    /**
     * Ids not found in the activity's layout are skipped. Each changed view also has its drawing
     * cache dropped.
     */
    public static void setVisibilityForViews(Activity activity, int[] viewIds, int visibility) {
    	for (int viewId : viewIds) {
    		View v = activity.findViewById(viewId);
    		if (v != null) {
    			v.setVisibility(visibility);
				v.destroyDrawingCache();
    		}
    	}
    }
    
	/**
	 * Replaces the list UI with the storage panel and picks its image, title and message from the
	 * external storage state. The checks run in order: shared or unmounted storage wins over an
	 * active sync, which wins over the removed, checking, read-only and mounted cases. Any other
	 * state keeps the card-error defaults. During a sync the panel also gets a spinning orb and a
	 * cancel button, and the activity is locked to portrait.
	 */
	public static void displayDatabaseError(final Activity activity) {

        String status = Environment.getExternalStorageState();
        int image = R.drawable.sdcard_image;
        int title = R.string.sdcard_error_title;
        int message = R.string.sdcard_error_message;
        
        boolean isSyncing = ((ValreVelApplication)activity.getApplication()).isSyncing();
        
        // The stub inflates only the first time; after that it is no longer in the layout and
        // findViewById returns null.
        ViewStub vs = (ViewStub)activity.findViewById(R.id.sdcard_stub);
		if (vs != null) {
			vs.inflate();
		}

		// Stops and hides an orb left over from an earlier sync when no sync is running now.
		if (!isSyncing) {
			ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image_ontop);
			if (iv != null && iv.getVisibility() == View.VISIBLE) {
				iv.clearAnimation();
				iv.setVisibility(View.GONE);
			}
		}
		
        if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
            image = R.drawable.sdcard_computer;
            title = R.string.sdcard_connected_title;
            message = R.string.sdcard_connected_message;
        } else if (isSyncing) {
        	image = R.drawable.sdcard_airsync_bg;
        	title = R.string.sdcard_airsync_title;
        	message = R.string.sdcard_airsync_message;
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            image = R.drawable.sdcard_removed;
            title = R.string.sdcard_missing_title;
            message = R.string.sdcard_missing_message;
        } else if (status.equals(Environment.MEDIA_CHECKING)) {
            image = R.drawable.sdcard_scanning;
            title = R.string.sdcard_scanning_title;
            message = R.string.sdcard_scanning_message;
        } else if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            title = R.string.sdcard_read_only_title;
            message = R.string.sdcard_read_only_message;
            image = R.drawable.sdcard_removed;
        } else if (status.equals(Environment.MEDIA_MOUNTED)){
        	// check if we are in low sdcard mode
            Cursor result = null;
            // Even while mounted, the media provider may report a full or unmounted card. Its
            // StatusCode column holds the enum ordinal, so the int is used to index the constants
            // array.
            try {
                final String[] cols = new String[] { "StatusCode" };
                result = activity.getContentResolver().query(DtMediaStore.MediaProviderStatus.CONTENT_URI, cols, null, null, null);
                if (result != null && result.moveToFirst()) {
                    final int statusCodeIdx = result.getColumnIndex("StatusCode");
                    DtMediaStore.StatusCode statusCode = DtMediaStore.StatusCode.class.getEnumConstants()[result.getInt(statusCodeIdx)];
                    if (statusCode == DtMediaStore.StatusCode.SDCardFull) {
                        image = R.drawable.sdcard_full;
                        title = R.string.sdcard_full_title;
                        message = R.string.sdcard_full_message;
                    } else if (statusCode == DtMediaStore.StatusCode.SDCardUnmounted) {
                        image = R.drawable.sdcard_scanning;
                        title = R.string.sdcard_scanning_title;
                        message = R.string.sdcard_scanning_message;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error trying to get media provider status", e);
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        } else {
            if (!TextUtils.equals(mLastSdStatus, status)) {
                Log.d(TAG, "SD card status: " + status);
                mLastSdStatus = status;
            }
        }

		// The breadcrumb, empty view, list and now-playing bar are hidden before the panel is
		// shown.
		int[] hideViewIds = new int[] { R.id.breadcrumb, R.id.empty_list, android.R.id.list, R.id.nowplaying };
    	setVisibilityForViews(activity, hideViewIds, View.GONE);

		ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image);
		if (iv != null) {
			iv.setImageResource(image);
			
			// During a sync the image fills its view through CENTER_CROP; otherwise the layout's
			// scale type is kept.
			if (isSyncing) {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
		
		TextView tv = (TextView)activity.findViewById(R.id.sdcard_title);
		if (tv != null) {
			tv.setText(title);
		}
		
		tv = (TextView)activity.findViewById(R.id.sdcard_message);
		if (tv != null) {
			tv.setText(message);
		}
		
    	int[] showViewIds = new int[] { R.id.sdcard };
    	setVisibilityForViews(activity, showViewIds, View.VISIBLE);

		// The orb animation starts only if none is attached, so repeated calls don't restart the
		// rotation. A repeat count of -1 repeats without end, with each turn lasting 2 s.
		if (isSyncing) {
			iv = (ImageView)activity.findViewById(R.id.sdcard_image_ontop);
			if (iv != null) {
				iv.setImageResource(R.drawable.sdcard_airsync_orb);

				iv.setVisibility(View.VISIBLE);
				if (iv.getAnimation() == null) {
					Animation am = new DTRotateAnimation();
					am.setRepeatCount(-1);
					am.setDuration(2000);
					iv.startAnimation(am);
				}
			}

        	// A fresh cancel listener is attached on each call. Before the first cancel click the
        	// label reads cancel_sync; during a countdown the per-second updates resume for this
        	// button.
        	View btn = activity.findViewById(R.id.sdcard_button);
    		if (btn != null) {
    			btn.setOnClickListener(new AirsyncCancelButtonListener());
    			if (!InCancelCountdown()) {
    				TextView tv1 =  (TextView)activity.findViewById(R.id.sdcard_button_text);
    				tv1.setText(R.string.cancel_sync);
    			}
    			else {
    				MusicUtils.startUpdatesOnButton(btn);
    			}
    			
    			btn.setVisibility(View.VISIBLE);
    		}
			forcePortrait(activity);
		}
		else {
			// Without a sync the button is hidden and its listener removed, so the hidden button
			// holds no cancel action.
			View btn = activity.findViewById(R.id.sdcard_button);
			if (btn != null) {
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(null);
			}
		}
	}
	
	/**
	 * Stops the orb rotation while the activity is paused, and re-attaches the cancel listener to
	 * the button.
	 */
	public static void pauseSyncAnimationIfShowing(Activity activity) {
		ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image_ontop);
		if (iv != null && iv.getVisibility() == View.VISIBLE) {
			iv.clearAnimation();
		}

		// make sure the cancel button has the cancel click listener
		View btn = activity.findViewById(R.id.sdcard_button);
		if (btn != null) {
			btn.setOnClickListener(new AirsyncCancelButtonListener());
		}
	}
	
	/**
	 * Restarts the rotation only when the orb is visible and has no animation attached; it pairs
	 * with pauseSyncAnimationIfShowing.
	 */
	public static void resumeSyncAnimationIfShowing(Activity activity) {
		ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image_ontop);
		if (iv != null &&  iv.getVisibility() == View.VISIBLE) {
			if (iv.getAnimation() == null) {
				Animation am = new DTRotateAnimation();
				am.setRepeatCount(-1);
				am.setDuration(2000);
				iv.startAnimation(am);
			}
		}
	}
	
	/**
	 * Undoes displayDatabaseError. It hides the orb and storage panel, restores the orientation
	 * setting and the list, shows the breadcrumb only when the starting intent carried a
	 * "breadcrumb" extra, and refreshes the now-playing bar.
	 */
	public static void hideDatabaseError(Activity activity) {
		ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image_ontop);
		if (iv != null && iv.getVisibility() == View.VISIBLE) {
			iv.setVisibility(View.GONE);
			iv.clearAnimation();
		}

		setVisibilityForViews(activity, new int[] { R.id.sdcard_button_holder, R.id.sdcard_button, R.id.sdcard }, View.GONE);
    	resetOrientation(activity);
		setVisibilityForViews(activity, new int[] { android.R.id.list }, View.VISIBLE);

    	// only show breadcrumb if invoked from another activity
		if (activity.getIntent().hasExtra("breadcrumb")) {
        	setVisibilityForViews(activity, new int[] { R.id.breadcrumb }, View.VISIBLE);
		}

		updateNowPlaying(activity);
	}

    /**
     * Constructs a file Uri for a path location.
     */
    protected static Uri getContentURIForPath(String path) {
        return Uri.fromFile(new File(path));
    }
    
    /**
     * Storage counts as full when it is mounted with under 64 KiB free, or when the media provider
     * reports SDCardFull. Unmounted storage never counts as full. Provider errors are logged and
     * leave the answer at not full.
     */
    private static boolean isExternalStorageFull(ContentResolver resolver) {
    	String status = Environment.getExternalStorageState();
		boolean full = false;
    	if (Environment.MEDIA_MOUNTED.equals(status)) {
	        final long freeSpace = PathUtils.bytesFreeOnExternalStorage();
	        full = freeSpace < 65536; // 64k
	        Log.d(TAG, "free space on external storage: " + freeSpace);
	        if (!full) {
	            // also check whether the media provider reported the storage as full
		        Cursor result = null;
		        try {
			        final String[] cols = new String[] { "StatusCode", "StatusText", "IsInsertOrUpdateError" };
			        result = resolver.query(DtMediaStore.MediaProviderStatus.CONTENT_URI, cols, null, null, null);
			        if (result != null && result.moveToFirst()) {
		                final int statusCodeIdx = result.getColumnIndex("StatusCode");
		                DtMediaStore.StatusCode statusCode = DtMediaStore.StatusCode.class.getEnumConstants()[result.getInt(statusCodeIdx)];
		                full = statusCode == DtMediaStore.StatusCode.SDCardFull;
			        }
		        } catch (Exception e) {
		        	Log.e(TAG, "error trying to get media provider status", e);
		        } finally {
			        if (result != null) {
			        	result.close();
			        }
		        }
	        }
    	}
		return full;
    }

    /**
     * Same test for internal storage, using the radio provider's status table and its StorageFull
     * code.
     */
    private static boolean isInternalStorageFull(ContentResolver resolver) {
        final long freeSpace = PathUtils.bytesFreeOnInternalStorage();
        boolean full = freeSpace < 65536; // 64k
        Log.d(TAG, "free space on internal storage: " + freeSpace);
        if (!full) {
	        Cursor result = null;
	        try {
		        final String[] cols = new String[] { "StatusCode", "StatusText", "IsInsertOrUpdateError" };
		        result = resolver.query(DtRadioStore.RadioProviderStatus.CONTENT_URI, cols, null, null, null);
		        if (result != null && result.moveToFirst()) {
	                final int statusCodeIdx = result.getColumnIndex("StatusCode");
	                DtRadioStore.StatusCode statusCode = DtRadioStore.StatusCode.class.getEnumConstants()[result.getInt(statusCodeIdx)];
	                full = statusCode == DtRadioStore.StatusCode.StorageFull;
		        }
	        } catch (Exception e) {
	        	Log.e(TAG, "error trying to get radio provider status", e);
	        } finally {
		        if (result != null) {
		        	result.close();
		        }
	        }
        }
		return full;
    }

	/**
	 * Shows the storage panel with the full-card image, the given title and message, and a
	 * continue button, then locks portrait. Continue shows the hidden views again, hides the
	 * container and restores the orientation setting. The panel only appears when the layout has
	 * an sdcard_container.
	 */
	private static void showStorageFullNag(final Activity activity, final int title, final int message) {
    	final int[] hideViewIds = new int[] { R.id.breadcrumb, R.id.empty_list, android.R.id.list, R.id.nowplaying };
		setVisibilityForViews(activity, hideViewIds, View.GONE);
        ViewStub vs = (ViewStub)activity.findViewById(R.id.sdcard_stub);
		if (vs != null) {
			vs.inflate();
		}

		ImageView iv = (ImageView)activity.findViewById(R.id.sdcard_image);
		if (iv != null) {
			iv.setImageResource(R.drawable.sdcard_full);
		}
		
		TextView tv = (TextView)activity.findViewById(R.id.sdcard_title);
		if (tv != null) {
			tv.setText(title);
		}

		tv = (TextView)activity.findViewById(R.id.sdcard_message);
		if (tv != null) {
			tv.setText(message);
		}

		tv = (TextView)activity.findViewById(R.id.sdcard_button_text);
		if (tv != null) {
			tv.setText(R.string.continue_label);
		}

		final View sdcardContainer = activity.findViewById(R.id.sdcard_container);
		if (sdcardContainer != null) {
			View btn = activity.findViewById(R.id.sdcard_button);
			if (btn != null) {
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
			        	setVisibilityForViews(activity, hideViewIds, View.VISIBLE);
						sdcardContainer.setVisibility(View.GONE);
				    	resetOrientation(activity);
					}
				});
			}
			forcePortrait(activity);

			sdcardContainer.setVisibility(View.VISIBLE);
		}
		
	}

    /**
     * Always returns false.
     */
    public static boolean showFreeUserNag(Context context) {
    	boolean nag = false;
    	return nag;
    }
    
    /**
     * Any state other than MEDIA_MOUNTED counts here, including a read-only mount.
     */
    public static boolean isSdCardMissingOrUnmounted(Context context) {
        String state = Environment.getExternalStorageState();
        return !(Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Shows a cancelable dialog whose positive button opens the system Wi-Fi settings; the
     * negative button only dismisses it.
     */
    public static void showWifiNotification(final Activity context, final int stringID) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.no_wifi_title);
        builder.setMessage(stringID);
        builder.setPositiveButton(R.string.configure_wifi_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Intent wifiSettings = new Intent();
            	wifiSettings.setAction(Settings.ACTION_WIFI_SETTINGS);

            	wifiSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            context.startActivity(wifiSettings);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();

    }
    
    /**
     * Checks external storage only.
     */
    public static void nagIfExternalStorageIsFull(final Activity activity, final boolean respectTimeout) {
        nagIfStorageIsFull(activity, respectTimeout, true);
    }

    /**
     * Checks internal storage only.
     */
    public static void nagIfInternalStorageIsFull(final Activity activity, final boolean respectTimeout) {
        nagIfStorageIsFull(activity, respectTimeout, false);
    }

    /**
     * Checks external storage and then internal storage.
     */
    public static void nagIfStorageIsFull(final Activity activity, final boolean respectTimeout) {
        nagIfStorageIsFull(activity, respectTimeout, null);
    }

    /**
     * Runs the storage checks on a new thread because they do disk I/O and provider queries.
     * External storage is checked first, so only one nag is shown. external true checks only
     * external storage, false only internal storage, null both.
     */
    private static void nagIfStorageIsFull(final Activity activity, final boolean respectTimeout, final Boolean external) {
    	// checks storage on a new thread since it does disk io
    	(new Thread() {
			// Records the nag time on this worker thread, then posts showStorageFullNag to the UI
			// thread, since views may only be touched there.
			private void doNag(final Activity activity, final int title, final int message) {
				if (activity == null) {
					Log.d(TAG, "Activity reference was stale");
				}
				else {
					PrefUtils.setLongPref(activity, MusicUtils.LAST_FULL_NAG_NAME, System.currentTimeMillis());
	    			activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "show storage full: " + activity + ", " + title + ", " + message);
							showStorageFullNag(activity, title, message);
						}
	    			});
				}
			}
    		// Only the first full store found is reported, and external storage is tested before
    		// internal. The Boolean comparisons are by reference, so callers must pass autoboxed
    		// literals, the Boolean constants, or null, as the shown callers do.
    		public void run() {
        		int title = -1;
        		int message = -1;

    			if (external != Boolean.FALSE && isExternalStorageFull(activity.getContentResolver()))
    			{
    				title = R.string.sdcard_full_title;
    				message = R.string.sdcard_full_message;
    			}
    			else if (external != Boolean.TRUE && isInternalStorageFull(activity.getContentResolver()))
    			{
    				title = R.string.internal_memory_full_title;
    				message = R.string.internal_memory_full_message;
    			}
    			
    			if (title != -1) {
    				// With no stored time, the first full check stores "now" and shows no nag when
    				// the timeout is respected; the nag comes once a day has passed. The time is
    				// recorded before the nag is posted to the UI thread.
    				long lastNag = PrefUtils.getLongPref(activity, MusicUtils.LAST_FULL_NAG_NAME, 0);
    				if (lastNag == 0) {
    					lastNag = System.currentTimeMillis();
    					PrefUtils.setLongPref(activity, MusicUtils.LAST_FULL_NAG_NAME, lastNag);
    				}
    				// only nag if more than a day has elapsed (86400000 ms)
    				if ((System.currentTimeMillis() - lastNag) > 86400000 || !respectTimeout) {
    					doNag(activity, title, message);
    				}
    			}
    		}
    	}).start();
    }
    
    /**
     * Milliseconds per second, minute, hour and day, indexed from the rightmost colon field.
     */
    static final int timeMults [] = {1000, 60000, 3600000, 86400000};
    /**
     * Parses colon-separated fields from the right and drops any fraction after a dot. For
     * example, "1:02:03.5" gives 3*1000 + 2*60000 + 1*3600000 = 3,723,000 ms. A null string or a
     * non-numeric field gives -1.
     */
    public static long parseTimeString(String timeString) {

		if (timeString != null) {
            final String [] fields = timeString.split(":");
	        final int len = fields.length;
	        long mult = 0;
	        for (int i = 0; i < len; i++) {
	        	try {
	        		final int val = Integer.parseInt(fields[len - 1 - i].split("\\.")[0]);
	        		mult += val * timeMults[i];
	        	}
	        	catch (NumberFormatException ex) {
	        		Log.d(TAG, "Error parsing time string " + timeString + ": " + ex);
	        		return -1;
	        	}
	        }
	        return mult;
        }
        else {
        	return -1;
        }
	}

    /**
     * Values below 3600 seconds use the short format; 3600 and above use the long one.
     */
    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
        
        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        return makeTimeString(secs, durationformat);
    }

    /**
     * Fills five arguments the format can pick from: hours, total minutes, minutes within the
     * hour, total seconds and seconds within the minute. For 3,725 s they are 1, 62, 2, 3725 and
     * 5. The shared builder and argument array make this single-threaded.
     */
    public static String makeTimeString(long secs, String format) {
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(format, timeArgs).toString();
    }

    /**
     * Shared by the label and time formatters. The Formatter writes into sFormatBuilder, and its
     * locale is fixed when the class loads.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Shuffles every row of the cursor. When it has no audio rows, playAll opens one random row in
     * the video player instead.
     */
    public static void shuffleAll(Context context, Cursor cursor) {
        playAll(context, cursor, 0, true);
    }
    
    /**
     * True only if the row exists and its Type equals MediaType.Video.Value(); an id with no row
     * gives false.
     */
    public static boolean isVideo(Context ctx, long idi) {
    	boolean isvideo = false;
    	String id = String.valueOf(idi);
    	Cursor cursor = ctx.getContentResolver().query(
    			DtMediaStore.Media.CONTENT_URI, new String[] {
    					"Type" }, "_id=" + id, null, null);
    	try {
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		final int type = cursor.getInt(cursor
	        				.getColumnIndex("Type"));
	        			isvideo = (type ==  DtMediaStore.MediaType.Video.Value());
	        	}
	        }
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }
	    
		return isvideo;
    	
    }

    /**
     * Does nothing when no service is bound. A video pauses any playing audio and opens in the
     * video player, with a MIME type derived from the row's container format. Audio picked from a
     * list is queued from the cursor by playAll. A notification tap instead opens just that track,
     * unless it is already current, and ensures it plays. The player screen then opens, marked
     * oneshot for a tap.
     */
    public static void playFromMixedCursor(Context context, Cursor from, int position, String idCol, boolean notificationTap) {
    	if (sService != null) {
    		from.moveToPosition(position);
    		int mediaType = from.getInt(from.getColumnIndex("Type"));
    		int id = from.getInt(from.getColumnIndex(idCol));
    		if (mediaType == DtMediaStore.MediaType.Video.ordinal()) {
    			if (sService.isPlaying()) {
    				context.sendBroadcast(new Intent("com.valreVel.androidPlayer.musicservicecommand.pause"));
    			}
    			Intent intent = new Intent(context, VideoPlaybackActivity.class);
    			int dtContainerType = from.getInt(from.getColumnIndexOrThrow("ContainerFormat"));
    			String mimeType = MediaFile.getVideoMimeTypeForDtContainerType(dtContainerType);
    			Log.i("TrackBrowserActivity mimetype = " , (mimeType == null ? "unknown!" : mimeType));
				intent.setDataAndType(ContentUris.withAppendedId(DtMediaStore.Media.CONTENT_URI, id), mimeType);
				context.startActivity(intent);				
			}
    		else if (mediaType == DtMediaStore.MediaType.Audio.ordinal()) {
    			if (!notificationTap)
    				playAll(context, from, position, false);
    			else {
        			Uri trackUri = ContentUris.withAppendedId(DtMediaStore.Media.CONTENT_URI, id);
        			if (sService.getCurrentId() != id) {
        				sService.stop();
        				sService.openUrl(trackUri.toString(), notificationTap);
        			}
        			if (!sService.isPlaying())
        				sService.play();
    			}
        		Intent i = new Intent(context, MediaPlaybackActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		if (notificationTap)
        			i.putExtra("oneshot", true);
        		context.startActivity(i);
    		}
    	}
    }
    
    /**
     * Keeps only audio rows and shifts the position left by each non-audio row before it. Example:
     * rows video, audio, video, audio with position 3 give the ids of rows 1 and 3 and position 1.
     * A shuffle over a cursor with no audio plays one random row as video instead, and an empty
     * cursor only shows a toast.
     */
    public static void playAll(Context context, Cursor cursor, int position, boolean force_shuffle) {
    	int audioPos = 0;
    	
    	long [] tmpIdList = new long[cursor.getCount()];
		boolean hasAudio = false;

    	cursor.moveToFirst();
    	int newPosition = position;
        int colidx = -1;
        try{
        	colidx = cursor.getColumnIndexOrThrow("MediaId");
        }catch(IllegalArgumentException ex) {
        	colidx = cursor.getColumnIndexOrThrow("_id");
        }
        final int idxMediaType = cursor.getColumnIndexOrThrow("Type");
    	// curPos is read after moveToFirst, so the cursor is later returned to its first row.
    	int curPos = cursor.getPosition();
        
    	cursor.moveToFirst();
    	
    	for (int i = 0; i < tmpIdList.length && !cursor.isAfterLast(); i++) {
    		final int type = cursor.getInt(idxMediaType);
    		if (type == DtMediaStore.MediaType.Audio.ordinal()) {
    			tmpIdList[audioPos] = cursor.getLong(colidx);
    			audioPos++;
    			hasAudio = true;
    		}
    		else {
    			if (i < position)
    				newPosition--;
    		}
    		cursor.moveToNext();
    	}
    	if (force_shuffle && !hasAudio) {
    		
    		if (cursor.getCount() == 0) {
    			makeToast(context, "No Audio to Shuffle", Toast.LENGTH_LONG).show();
    		}
    		else {
    			
    			Random ran = new Random();
    			int rand = ran.nextInt(cursor.getCount());
    			cursor.moveToPosition(rand);
    			
    			Intent intent = new Intent(context.getApplicationContext(), VideoPlaybackActivity.class);
    			final int dtContainerType = cursor.getInt(cursor.getColumnIndexOrThrow("ContainerFormat"));
    			final String mimeType = MediaFile.getVideoMimeTypeForDtContainerType(dtContainerType);
    			Log.i("VideoBrowserActivity mimetype = " , (mimeType == null ? "unknown!" : mimeType));
    			int id_index;
    			try {
    				id_index = cursor.getColumnIndexOrThrow("MediaId");
    			}catch(Exception e) {
    				id_index = cursor.getColumnIndex("_id");
    			}
    			intent.setDataAndType(ContentUris.withAppendedId(DtMediaStore.Media.CONTENT_URI, cursor.getLong(id_index)), mimeType);
    			context.startActivity(intent);
    			cursor.moveToPosition(curPos);
    		}
    	}
    	else {
    		cursor.moveToPosition(curPos);

    		long [] idList = new long[audioPos];
    		System.arraycopy(tmpIdList, 0, idList, 0, audioPos);
			playAll(context, idList, newPosition, force_shuffle);
    	}    	
    }

    /**
     * An empty list or an unbound service only shows the empty-playlist toast. Shuffling turns
     * shuffle on and clears repeat mode 1. If the chosen track is already current at the same
     * queue position and the queue equals the list, playback simply resumes. Otherwise any running
     * radio station is stopped and the list is opened at the position, or at -1 when shuffling.
     * The finally block opens the player screen on every path inside the try, including that early
     * return and any exception.
     */
    public static void playAll(Context context, long [] list, int position, boolean force_shuffle) {
        if (list.length == 0 || sService == null) {
            Log.d("MusicUtils", "attempt to play empty song list");
            // Don't try to play empty playlists.
            
            final String message = context.getString(R.string.emptyplaylist, list.length);
            Toast toast = makeToast(context, message, Toast.LENGTH_SHORT);
            toast.show();
            
            return;
        }
        try {
            if (force_shuffle) {
                sService.setShuffleMode(1);
                
                // leave repeat mode 1 when shuffling
                if(sService.getRepeatMode() == 1)
                    sService.setRepeatMode(0);
            }
            long curid = sService.getCurrentId();
            int curpos = sService.getQueuePosition();
            if (position != -1 && curpos == position && curid == list[position]) {
                long [] playlist = sService.getQueue();
                if (Arrays.equals(list, playlist)) {
                    // the selected IDs are already queued, so nothing to do,
                    // unless we're not already playing
                    sService.play();
                    return;
                }
            }
            if (position < 0) {
                position = 0;
            }
            
            if (sService.getStationId() != -1) {
            	sService.stop();
            }
            sService.openDomain(MediaDomain.Type.DtMedia, list, force_shuffle ? -1 : position);
            sService.play();
        } finally {
    		Intent intent = new Intent(context, MediaPlaybackActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    		context.startActivity(intent);
        }
    }

    /**
     * Switching stations stops playback and opens the radio domain with the single station id. The
     * same station is only resumed, and only when it is neither playing nor buffering. A failure
     * shows a centered toast and skips the player screen; otherwise the player opens in a new task
     * marked oneshot. Nothing happens when no service is bound.
     */
    public static void playRadioStation(Context context, int id) {
        
    	if (sService != null) {
    		MediaPlaybackService service = sService;
    		try {
    			if(service.getStationId() != id) {
    				service.stop();
    				service.openDomain(MediaDomain.Type.DtRadio, new long[] { id }, 0);
    			}
    			else if (!service.isPlaying() && !service.isBuffering()) {
    	            service.play();
    			}
    	    } catch (Exception e) {
	    			
	    			Toast playFail = makeToast(context, R.string.radio_playback_failure, Toast.LENGTH_SHORT);
	    	        playFail.setGravity(Gravity.CENTER, 0, 0);
	    	        playFail.show();
	    	        Log.e("MusicUtils", "Failed to load station", e);
	    	        return;
    		}
			Intent intent = new Intent(context, MediaPlaybackActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtra("oneshot", true);

    		context.startActivity(intent);
    	}
    }
    
    /**
     * Needs a bound service, because sService is not checked here. A null queue counts as length
     * 0.
     */
    public static int getQueueLength() {
    	long [] queue = sService.getQueue();
    	return queue != null ? queue.length : 0;
    }
    
    /**
     * Removes every queued id; needs a bound service.
     */
    public static void clearQueue() {
    	sService.removeIds(sService.getQueue());
    }

    /**
     * Appends the ids to the service queue and toasts how many were added. Nothing happens when no
     * service is bound.
     */
    public static void addToCurrentPlaylist(Context context, long [] list) {
        if (sService == null) {
            return;
        }
        sService.openQueue(MediaDomain.Type.DtMedia, list, 3);
        String message = context.getResources().getQuantityString(R.plurals.NNNtrackstoplayqueue, list.length, Integer.valueOf(list.length));
        Toast addPlaylistSuccess = makeToast(context, message, Toast.LENGTH_SHORT);
        addPlaylistSuccess.show();
    }
    
    public static DtContentObserver getEmptyObserver(ListActivity act, Handler uiThreadHandler) {
    	return new DtContentObserver(act, uiThreadHandler);	
    }

    /**
     * Maps the track's file path to matching ids in the system media store. It flags the first one
     * as ringtone and alarm and sets it as the system ringtone, stopping after the first id whose
     * update does not throw. A missing path, no matching ids, or a failure ends in the
     * ringtone_not_set toast.
     */
    static void setRingtone(Context context, long id) {
        String path = getPath(context, id);
        boolean setSuccessful = false;
        if (!TextUtils.isEmpty(path)) {
            long [] builtInSongIds = DtMediaProviderUtil.getBuiltInSongIds(context, path);
            if (builtInSongIds != null) {
                for (int i = 0; i < builtInSongIds.length; i++) {
                    Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, builtInSongIds[i]);
                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                    values.put(MediaStore.Audio.Media.IS_ALARM, "1");
                    try {
                        context.getContentResolver().update(ringUri, values, null, null);
                        setSuccessful = setSystemRingtone(context, ringUri, builtInSongIds[i]);
                        break;
                    } catch (IllegalStateException ex) {
                        Log.e(TAG, "couldn't set ringtone flag for id " + id);
                    } catch (UnsupportedOperationException ex) {
                        Log.e(TAG, "couldn't set ringtone flag for id " + id);
                    }
                }
            }
        }
        if (!setSuccessful) {
            makeToast(context, R.string.ringtone_not_set, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the ringtone only when the system row exists exactly once, then toasts that row's title
     * from column 2.
     */
    private static boolean setSystemRingtone(Context context, Uri ringUri, long id) {
        final String [] cols = new String [] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
        final String where = MediaStore.Audio.Media._ID + "=" + id;
        Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, null);
        try {
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                if (Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, ringUri.toString())) {
                    String message = context.getString(R.string.ringtone_set, cursor.getString(2));
                    makeToast(context, message, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Reads LocalPath under the alias Location and converts it to an external storage path.
     * Returns null when the row is missing.
     */
    private static String getPath(Context context, long songId) {
        String path = null;
        Cursor cursor = query(context, DtMediaStore.Media.CONTENT_URI, new String [] { "LocalPath AS Location" }, "_id=" + songId, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    path = DtMediaProviderUtil.externalStoragePathFromLocation(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
    
    /**
     * On each change it shows the empty-list view when the list's SimpleCursorAdapter cursor has
     * no rows, and hides it otherwise. Other adapter types, and layouts without empty_list, are
     * left alone, and in those cases the base onChange is not called.
     */
    static class DtContentObserver extends ContentObserver {
    	ListActivity lAct;
    	public DtContentObserver(ListActivity act, Handler h) {
    		super(h);
    		lAct = act;
    	}
    	@Override
    	public void onChange(boolean selfChange) {
   			View tv = lAct.findViewById(R.id.empty_list);
   			if (tv != null) {
   	    		tv.postInvalidate();
   				final Adapter adapter = lAct.getListAdapter();
   				if (adapter != null && adapter instanceof SimpleCursorAdapter) {
   					final Cursor cursor = ((SimpleCursorAdapter)adapter).getCursor();
   					if (cursor != null && cursor.getCount() == 0) {
   						tv.setVisibility(View.VISIBLE);
   					}
   					else {
   						tv.setVisibility(View.GONE);
   					}
   	    			super.onChange(selfChange);
   				}
   			}
    	}
    }
    
    /**
     * Posts a request to send a message to the given address, with the locale and, when known, the
     * device brand and model. It runs off the UI thread because of the network call, and the
     * outcome toast is posted back to the activity's UI thread. A null address does nothing.
     */
    public static class EmailThread implements Runnable {
    	final Activity mContext;
    	String mEmailAddress;
    	public EmailThread(Activity context, String address) {
    		mContext = context;
    		mEmailAddress = address;
    	}
    	
    	public void run() {
    		if (mEmailAddress != null) {
    			HttpHelper helper = new HttpHelper();
    			HashMap<String, String> params = new HashMap<String, String>();
    			params.put("type", "1");
    			params.put("rcpt", mEmailAddress);
    			params.put("locale", Locale.getDefault().toString());
        		params.put("token", "YOUR_EMAIL_API_TOKEN");
                if (!TextUtils.isEmpty(Build.BRAND)) {
        			params.put("brand", Build.BRAND);
        		}
                if (!TextUtils.isEmpty(Build.MODEL)) {
        			params.put("model", Build.MODEL);
        		}
    			// The system property "mailer.url" points the mail at another server (a test server).
    			String resp = helper.performPost(System.getProperty("mailer.url", "https://www.mailer.example/api/email/send"), params);
    			String displayText = null;
    			// A null response, or one starting with HTTP_RESPONSE_ERROR, counts as failure.
    			if (resp != null && !resp.startsWith("HTTP_RESPONSE_ERROR")) {
    				displayText = mContext.getString(R.string.send_email_success);
    			}
    			else {
    				displayText = mContext.getString(R.string.send_email_failed);
    			}

    			final String s = displayText;
    			mContext.runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = MusicUtils.makeToast(mContext, s, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM, 0, 40);
						toast.show();
					}
    			});
    		}
    	}
    }
    
    public static void deleteTracks(Context context, long [] list) {

        final String [] cols = new String [] { "_id", "LocalPath AS Location", "AlbumId" };

        StringBuilder where = new StringBuilder();
        where.append("_id IN (");
        for (int i = 0; i < list.length; i++) {
            where.append(list[i]);
            if (i < list.length - 1) {
                where.append(",");
            }
        }
        where.append(")");
        Cursor c = query(context, DtMediaStore.Media.CONTENT_URI, cols, where.toString(), null, null);
        if (c != null) {
            
            // step 1: remove selected tracks from the current play queue
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // remove the track from the play queue
                long id = c.getLong(0);
                if (sService != null) {
                    sService.removeIds(new long[] { id });
                }
                c.moveToNext();
            }
            
            // step 2: remove selected tracks from the database
            context.getContentResolver().delete(DtMediaStore.Media.CONTENT_URI, where.toString(), null);

            // step 3: remove files from card
            c.moveToFirst();
            // Both branches advance the cursor, so a file that cannot be deleted does not stall
            // the loop.
            while (!c.isAfterLast()) {
                String name = DtMediaProviderUtil.externalStoragePathFromLocation(c.getString(1));
                File f = new File(name);
                try {  // File.delete can throw a security exception
                    if (!f.delete()) {
                        Log.e("MusicUtils", "Failed to delete file " + name);
                    }
                    c.moveToNext();
                } catch (SecurityException ex) {
                    c.moveToNext();
                }
            }
            
            c.close();
        }
        
        String message = context.getResources().getQuantityString(
                R.plurals.NNNtracksdeleted, list.length,
                Integer.valueOf(list.length));
        
        makeToast(context, message, Toast.LENGTH_SHORT).show();
        // notify observers that the media content changed
        
        context.getContentResolver().notifyChange(Uri.parse("content://dtmedia"), null);
    }
    
    /**
     * Returns the signature of one media row, or null when the query fails or the row is missing.
     */
    private static String getMediaSignature(ContentResolver resolver, long id) {
        Cursor c = resolver.query(DtMediaStore.Media.getContentUri(id), new String[] { "Signature" }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * New members get PlayOrder values that continue after the current member count: with 5
     * members, three ids get 5, 6 and 7. Each member is stored by its media signature.
     * Asynchronous inserts run 100 ms later on a low-priority worker thread and report there;
     * synchronous inserts happen and toast at once. A null id array is only logged.
     */
    public static void addToPlaylist(Context context, long [] ids, long mediaCollectionId, boolean async) {
        if (ids == null) {
            // this shouldn't happen (the menuitems shouldn't be visible
            // unless the selected item represents something playable
            Log.e("MusicBase", "ListSelection null");
        } else {
            int size = ids.length;
            ContentValues [] values = new ContentValues[size];
            ContentResolver resolver = context.getContentResolver();
            // need to determine the number of items currently in the playlist,
            // so the play_order field can be maintained.

            String [] cols = new String [] { "count(*)" };
            Uri uri = DtMediaStore.MediaCollections.Members.getContentUri(mediaCollectionId);
            Cursor cur = resolver.query(uri, cols, null, null, null);
            cur.moveToFirst();
            int base = cur.getInt(0);
            cur.close();
            for (int i =  0; i < size; i++) {
                values[i] = new ContentValues();
        		values[i].put("PlayOrder", base + i);
        		// the library's playlist members name their media by signature
        		values[i].put("Signature", getMediaSignature(resolver, ids[i]));
            }
            // The worker and handler are created on first use and then shared. They hold the
            // application context, so no activity is kept alive by them.
            if (async) {
            	if (sAsyncBuilkInsertWorker == null) {
            		sAsyncBuilkInsertWorker = new BackgroundWorker("bulk insert worker");
            		sAsyncBulkInserter = new BulkInserter(context.getApplicationContext(), sAsyncBuilkInsertWorker.getLooper());
            	}
            	
            	Message msg = sAsyncBulkInserter.obtainMessage();
            	BulkInsertParams params = new BulkInsertParams();
            	params.uri = uri;
            	params.values = values;
            	msg.obj = params;
            	
            	sAsyncBulkInserter.sendMessageDelayed(msg, 100 /* ms */);
            }
            else {
     	   		resolver.bulkInsert(uri, values);
    	   		String message = context.getResources().getQuantityString(
       	                R.plurals.NNNtrackstoplaylist, size,
       	                Integer.valueOf(size));
     	   		
       	   		makeToast(context, message, Toast.LENGTH_SHORT).show();
            }
        }
   }
    
    /**
     * Carries one bulk insert from addToPlaylist to BulkInserter.
     */
    private static class BulkInsertParams {
    	public Uri uri;
    	public ContentValues[] values;
    }
    
    /**
     * Runs inserts on the worker's Looper. Any failure is logged and reported with a toast rather
     * than ending the thread.
     */
    private static class BulkInserter extends Handler {
    	Context context;
    	public BulkInserter(Context appContext, Looper looper) {
    		super(looper);
    		context = appContext;
    	}
        
        @Override
        public void handleMessage(Message msg) {
			try {
				final BulkInsertParams params = (BulkInsertParams)msg.obj;

				final ContentResolver resolver = context.getContentResolver();
				resolver.bulkInsert(params.uri, params.values);
				String message = context.getResources().getQuantityString(
		                R.plurals.NNNtrackstoplaylist, params.values.length,
		                Integer.valueOf(params.values.length));
		
				makeToast(context, message, Toast.LENGTH_SHORT).show();

			} catch (Exception e) {
				Log.e("dt", "Failed to do bulk insert", e);
				makeToast(context, "Failed to add songs to your playlist", Toast.LENGTH_SHORT).show();
			}
        }

    }
    
    /**
     * Deletes through the collection's members URI with no selection.
     */
    public static void clearPlaylist(Context context, int plid) {
        Uri uri = DtMediaStore.MediaCollections.Members.getContentUri(plid);
        context.getContentResolver().delete(uri, null, null);
    }
    
    /**
     * Menu item ids shared by the screens. CHILD_MENU_BASE follows the last fixed id, so sub-menu
     * ids start above all of them.
     */
    public interface Defs {
        public final static int OPEN_URL = 0;
        public final static int ADD_TO_PLAYLIST = 1;
        public final static int USE_AS_RINGTONE = 2;
        public final static int PLAYLIST_SELECTED = 3;
        public final static int NEW_PLAYLIST = 4;
        public final static int PLAY_SELECTION = 5;
        public final static int GOTO_START = 6;
        public final static int GOTO_PLAYBACK = 7;
        public final static int GOTO_SETTINGS = 8;
        public final static int SHUFFLE_ALL = 9;
        public final static int DELETE_ITEM = 10;
        public final static int SCAN_DONE = 11;
        public final static int QUEUE = 12;
        public final static int GOTO_PLAYLIST = 13;
        public final static int TWIST_TO = 14;
        public final static int GOTO_EQ = 15;
        
        // Base for sub-menu IDs
        public final static int CHILD_MENU_BASE = 16;
    }

    /**
     * Publishes the bound service in sService before forwarding to the caller's callback, so the
     * callback can already use these helpers. On disconnect the callback runs first and sService
     * is cleared after it.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }
        
        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = ((MediaPlaybackService.LocalBinder)service).getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    /**
     * Buffering counts as playing.
     */
    public static boolean isPlaying() {
        return (sService != null && (sService.isPlaying() || sService.isBuffering()));
    }
    
    static void updateBreadcrumbTitle(final Activity activity, Intent intent, String title, int currentIcon) {
    	updateBreadcrumbTitle(activity, intent, title, currentIcon, false);
    }

    /**
     * When the intent carries a "breadcrumb" icon, that icon is shown and -1 is passed in place of
     * the current icon; otherwise -1 comes first and currentIcon second. The last argument is 2
     * when hideBottomSeparator is set, else 0. Home returns to the launch screen, and back
     * finishes the activity.
     */
    static void updateBreadcrumbTitle(final Activity activity, Intent intent, String title, int currentIcon, boolean hideBottomSeparator) {
    	int breadcrumbIcon = intent.getIntExtra("breadcrumb", -1);
		DTBreadcrumb breadcrumb = (DTBreadcrumb)activity.findViewById(R.id.breadcrumb);
		if (breadcrumb != null) {
			breadcrumb.setState(breadcrumbIcon, breadcrumbIcon != -1 ? -1 : currentIcon, title, hideBottomSeparator ? 2 : 0);
			breadcrumb.setHomeClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MusicUtils.goHome(activity);
				}
			});
			breadcrumb.setBackClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}
    
    /**
     * The player and equalizer screens start directly and return, ignoring breadcrumb and
     * popCurrent; unknown ids do nothing. The others are ACTION_PICK intents chosen by MIME type,
     * except the podcast list (playlist browser with podcastList) and the category screen (launch
     * intent). A breadcrumb of -1 adds no extra. popCurrent clears the task above the target and
     * finishes the caller.
     */
    static void activateScreen(Activity activity, int id, int breadcrumb, boolean popCurrent) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        switch (id) {
        case MusicUtils.SCREEN_AUDIOPLAYER:
            intent = new Intent(activity, MediaPlaybackActivity.class);
        	activity.startActivity(intent);
        	return;
        case MusicUtils.SCREEN_PODCASTS:
            intent = new Intent(activity.getApplicationContext(), PlaylistBrowserActivity.class);
            intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/playlist");
            intent.putExtra("podcastList", true);
            break;
        case MusicUtils.SCREEN_CATEGORY:
            intent = SystemUtils.getLaunchIntent(activity.getApplicationContext());
            break;
        case MusicUtils.SCREEN_ARTISTS:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/artistalbum");
            break;
        case MusicUtils.SCREEN_ALBUMS:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/album");
            break;
        case MusicUtils.SCREEN_SONGS:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/track");
            break;
        case MusicUtils.SCREEN_PLAYLISTS:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/playlist");
            break;
        case MusicUtils.SCREEN_VIDEOS:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/video");
            break;
        case MusicUtils.SCREEN_RADIO:
        	intent.setDataAndType(Uri.EMPTY, "vnd.valrevel.cursor.dir/radio");
            break;
        case MusicUtils.SCREEN_EQ:
        	{
        		Intent i = new Intent(activity.getApplicationContext(), EqualizerActivity.class);
	        	activity.startActivity(i);
	        	return;
        	}
        default:
        	return;
        }
        if (breadcrumb != -1) {
        	intent.putExtra("breadcrumb", breadcrumb);
        }
        
        if (popCurrent) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        activity.startActivity(intent);
        
        if (popCurrent) activity.finish();
    }
    
    /**
     * hideDatabaseError runs first because it makes the list and breadcrumb visible again, so they
     * are hidden after it. The stub inflates only once.
     */
    static void showEmptyList(Activity activity, int stringID, int imageID) {
		MusicUtils.hideDatabaseError(activity);
    	final int[] hideViewIds = new int[] { R.id.nowplaying, R.id.breadcrumb, android.R.id.list };
		setVisibilityForViews(activity, hideViewIds, View.GONE);
        ViewStub vs = (ViewStub)activity.findViewById(R.id.empty_list_stub);
		if (vs != null) {
			vs.inflate();
		}

		View v = activity.findViewById(R.id.empty_list);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
		
		ImageView img = (ImageView)activity.findViewById(R.id.empty_list_image);
		if (img != null) {
			img.setImageResource(imageID);
		}
		
		TextView tv = (TextView)activity.findViewById(R.id.empty_list_text);
		if (tv != null) {
			tv.setText(stringID);
		}		
	}
    
    /**
     * Unlike hideDatabaseError, this shows the breadcrumb regardless of intent extras. It only
     * applies the portrait lock and never unlocks the orientation.
     */
    static void hideEmptyList(Activity activity) {

		View v = activity.findViewById(R.id.empty_list);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		
		MusicUtils.setOrientation(activity);
		setVisibilityForViews(activity, new int[] { R.id.breadcrumb, android.R.id.list }, View.VISIBLE);

		updateNowPlaying(activity);
	}

	/**
	 * The bar appears only with a bound service, mounted storage, and a non-empty title or artist.
	 * It shows the title in bold, two spaces, then the artist, for example "Song  Artist" with
	 * "Song" in bold. A null title or artist counts as empty.
	 */
	public static void updateNowPlaying(Activity activity) {

		View nowPlayingView = activity.findViewById(R.id.nowplaying);
		if (nowPlayingView != null) {
			Log.e("MusicUtils", "Env:" + Environment.getExternalStorageState());
			if (sService != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				nowPlayingView.setVisibility(View.VISIBLE);
				nowPlayingView.setOnClickListener(mNowPlayingClickListener);
				String track = sService.getCurrentTitle();
				String artist = sService.getCurrentArtist();
				if (track == null)
					track = "";
				if (artist == null)
					artist = "";

				// we don't render if there is no track or artist name
				if (track.length() == 0 && artist.length() == 0) {
					nowPlayingView.setVisibility(View.GONE);
				}
				else {
					SpannableStringBuilder sb = new SpannableStringBuilder(track);
					final StyleSpan bold = new StyleSpan(Typeface.BOLD);
					sb.setSpan(bold, 0, track.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Set bold text
					sb.append("  ");
					sb.append(artist);
					TextView tv = (TextView)activity.findViewById(R.id.grid_track_info);
					if (tv != null) {
						tv.setText(sb);
		                // Selection lets a marquee-ellipsized TextView scroll.
		                tv.setSelected(true);
					}
					ArtworkUtils.updateNowPlayingArtwork(activity, sService.getCurrentId());
				}
			}
			else {
				nowPlayingView.setVisibility(View.GONE);
			}
		}
	}

	
    /**
     * Shared listener that opens the player screen with CLEAR_TOP.
     */
    final static private OnClickListener mNowPlayingClickListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			Context c = v.getContext();
			Intent i = new Intent(c.getApplicationContext(), MediaPlaybackActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(i);
		}    	
    };

	/**
	 * Needs a bound service. It hands the queue ids to CreatePlaylist, whose result returns to the
	 * activity under the given request code. A null queue is only logged.
	 */
	public static void saveCurrentQueueAsPlaylist(Activity activity, int code) {
		// save this queue as a playlist
		final long [] ids = sService.getQueue();		
		if (ids == null) {
			Log.d("MusicUtils", "No ids to save");
		}
		else { 
			Log.d("MusicUtils", "ids: " + ids.length);
			Intent intent = new Intent();
			intent.setClass(activity, CreatePlaylist.class);
			intent.putExtra("ids", ids);
			activity.startActivityForResult(intent, code);
		}
	}
	
    /**
     * Builds a toast from the dt_toast layout with the string resource. The Toast uses the
     * application context, so it does not hold the calling activity.
     */
    public static Toast makeToast(Context context, int resid, int duration) {
    	View v = LayoutInflater.from(context).inflate(R.layout.dt_toast, null);
    	
    	TextView tv = (TextView)v.findViewById(R.id.toast_text);
    	if (tv != null)
    		tv.setText(resid);
    	
    	Toast toast = new Toast(context.getApplicationContext());
    	
    	toast.setView(v);
    	toast.setDuration(duration);
    	
    	return toast;
    }
    
    /**
     * Same as the resource form, but with literal text.
     */
    public static Toast makeToast(Context context, String text, int duration) {
    	View v = LayoutInflater.from(context).inflate(R.layout.dt_toast, null);
    	
    	TextView tv = (TextView)v.findViewById(R.id.toast_text);
    	if (tv != null)
    		tv.setText(text);
    	
    	Toast toast = new Toast(context.getApplicationContext());
    	toast.setView(v);
    	toast.setDuration(duration);
    	
    	return toast;    	
    }
    
    /**
     * Requests portrait only when another orientation is set.
     */
    static void forcePortrait(Activity activity) {
    	if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    /**
     * Locks portrait when the setting is on, and otherwise leaves the current request alone, so it
     * will not undo forcePortrait.
     */
    static void setOrientation(Activity activity) {
        if (SettingsUtils.getPortraitLockSetting(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    /**
     * Locks portrait when the setting is on, and otherwise unlocks to UNSPECIFIED; this is how
     * forcePortrait is undone.
     */
    static void resetOrientation(Activity activity) {
        if (SettingsUtils.getPortraitLockSetting(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Starts a minimum-priority thread with its own Looper for Handlers to post to.
     */
    public static class BackgroundWorker implements Runnable {
    	private Thread t;
    	private Looper mLooper;
    	private final Object mLock = new Object();
    	
    	public BackgroundWorker(String name) {
    		t = new Thread(null, this, name);
    		t.setPriority(Thread.MIN_PRIORITY);
        	t.start();
        	// Waits in a loop because wait can return early. Interruptions are ignored and the
        	// wait continues until run has set mLooper, so getLooper never returns null.
        	synchronized (mLock) {
        		// wait until the worker thread has prepared its looper
        		while (mLooper == null) {
        			try {
        				mLock.wait();
        			} catch (InterruptedException e) {
        			}
        		}
        	}
    	}
    	
    	public Looper getLooper() {
    		return mLooper;
    	}

    	public void interrupt() {
    		t.interrupt();
    	}
    	
		@Override
		public void run() {
        	// Prepares and publishes the Looper under the lock, then wakes the constructor. loop()
        	// runs outside the lock so the constructor can acquire it.
        	synchronized (mLock) {
            	Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
        	}
        	
        	Looper.loop();
			
		}
		
		/**
		 * Ends the message loop, so the thread's run method returns.
		 */
		public void quit() {
			mLooper.quit();
		}

    }
    
	/**
	 * When external storage is mounted and the media database file does not exist, it broadcasts
	 * sync-started and then sync-stopped. Both carry the preferred storage directory as a file
	 * URI.
	 */
	static void verifyDatabaseFile(Context context) {
		// check if the database file has been created
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
			File databaseFile = new File(DtMediaProvider.getDatabasePath());
			if (!databaseFile.exists()) {
				Intent intent = new Intent("com.valreVel.intent.action.SYNC_STARTED");
				intent.setData(Uri.parse("file://" + PathUtils.getPreferredStorageDirectory().getPath()));
				context.sendBroadcast(intent);	
				
				intent = new Intent("com.valreVel.intent.action.SYNC_STOPPED");
				intent.setData(Uri.parse("file://" + PathUtils.getPreferredStorageDirectory().getPath()));
				context.sendBroadcast(intent);
			}
        }
	}

}
