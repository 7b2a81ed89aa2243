package com.valreVel.androidPlayer.magicradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.eldavia.api.v4.EldaViaException;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.providers.media.shared.DtMediaStore;

import java.util.ArrayList;

/**
 * Makes a Magic Radio station for an item of the library (an artist, an album, a playlist): its seed
 * is the artist, or the Eldavia ids of the item's songs (at most five, looked up by title and
 * artist). The station goes to the station provider, its artwork is queued, and
 * "com.valreVel.androidPlayer.magicradio.station.create.result" tells the outcome (ActionResult,
 * StationId). With replace, an earlier station of the same seed is dropped; otherwise it is kept and
 * named in the result. Playing the station (play) is the playback service's Magic Radio domain,
 * which this build does not make.
 */
public class MRStationManagerService extends IntentService {
	private static final String TAG = "MRStationManagerService";
	private static final String CREATE_ACTION = "com.valreVel.androidPlayer.magicradio.station.create";
	private static final int MAX_SEED_SONGS = 5;

	public MRStationManagerService() {
		super(TAG);
	}

	public static void startStation(Context context, StationType type, long id, boolean replace, boolean play) {
		Intent intent = new Intent(context, MRStationManagerService.class);
		intent.setAction(CREATE_ACTION);
		intent.putExtra("StationType", type.Value());
		intent.putExtra("ItemId", id);
		intent.putExtra("Replace", replace);
		intent.putExtra("Play", play);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !CREATE_ACTION.equals(intent.getAction()))
			return;
		int type = intent.getIntExtra("StationType", StationType.Artist.Value());
		long itemId = intent.getLongExtra("ItemId", -1);
		long stationId = createStation(type, itemId, intent.getBooleanExtra("Replace", false));

		Intent result = new Intent(CREATE_ACTION + ".result");
		result.putExtra("ActionResult", stationId >= 0);
		result.putExtra("StationId", stationId);
		result.putExtra("OriginalData", intent.getExtras());
		sendBroadcast(result);
	}

	private long createStation(int type, long itemId, boolean replace) {
		String name = null;
		String artist = null;
		String seed = null;
		if (type == StationType.Artist.Value()) {
			name = artist = queryString(DtMediaStore.Artist.CONTENT_URI.buildUpon().appendPath(Long.toString(itemId)).build(), "Name");
			// The service takes the artist's name where it asks for the artist
			seed = artist;
		} else if (type == StationType.Album.Value() || type == StationType.Playlist.Value()) {
			Cursor c = (type == StationType.Album.Value())
					? getContentResolver().query(DtMediaStore.Media.CONTENT_URI, new String[] { "Title", "ArtistName", "AlbumName" },
							"AlbumId = ?", new String[] { Long.toString(itemId) }, "_id")
					: getContentResolver().query(DtMediaStore.MediaCollections.Members.getContentUri(itemId), null, null, null, null);
			ArrayList<String> songIds = new ArrayList<String>();
			if (c != null) {
				try {
					int titleColumn = c.getColumnIndex("Title");
					int artistColumn = c.getColumnIndex("ArtistName");
					int albumColumn = c.getColumnIndex("AlbumName");
					while (c.moveToNext() && songIds.size() < MAX_SEED_SONGS) {
						String title = c.getString(titleColumn);
						String songArtist = (artistColumn < 0) ? null : c.getString(artistColumn);
						if (artist == null) {
							artist = songArtist;
							name = (albumColumn < 0) ? songArtist : c.getString(albumColumn);
						}
						try {
							String songId = EldaviaBroker.lookupSongId(title, songArtist, true);
							if (songId != null)
								songIds.add(songId);
						} catch (EldaViaException e) {
							Log.e(TAG, "Song lookup failed for " + title, e);
						}
					}
				} finally {
					c.close();
				}
			}
			if (!songIds.isEmpty())
				seed = TextUtils.join(",", songIds);
		}
		if (seed == null) {
			Log.e(TAG, "No seed for item " + itemId + " of type " + type);
			return -1;
		}

		Cursor existing = getContentResolver().query(StationUris.getContentUri(), new String[] { "_id" }, "Type = ? AND Seed = ?",
				new String[] { Integer.toString(type), seed }, null);
		if (existing != null) {
			try {
				if (existing.moveToFirst()) {
					if (!replace)
						return existing.getLong(0);
					getContentResolver().delete(StationUris.getStationUri(existing.getLong(0)), null, null);
					MRArtworkService.deleteStationArtwork(existing.getLong(0));
				}
			} finally {
				existing.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put("Type", type);
		values.put("Name", name);
		values.put("Seed", seed);
		values.put("ArtistName", artist);
		values.put("DateCreated", System.currentTimeMillis());
		Uri uri = getContentResolver().insert(StationUris.getContentUri(), values);
		if (uri == null)
			return -1;
		long stationId = Long.parseLong(uri.getLastPathSegment());
		MRArtworkService.enqueueStationArtwork(this, stationId);
		return stationId;
	}

	private String queryString(Uri uri, String column) {
		Cursor c = getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (c == null)
			return null;
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
