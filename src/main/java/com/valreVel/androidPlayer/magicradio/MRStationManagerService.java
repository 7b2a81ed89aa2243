package com.valreVel.androidPlayer.magicradio;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valreVel.providers.magicradio.shared.DtMagicRadioStore;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Makes Magic Radio stations. A station starts from a seed: a song, album, playlist or artist of
 * the library (remoteSeed false) or an Eldavia id (remoteSeed true). The station is written to
 * the station provider, named after its seed, and the result is broadcast with its id
 * ("…station.create.result", extras "stationId" (-1 when none was made) and "play").
 */
public class MRStationManagerService extends IntentService {
	private static final String TAG = "MRStationManagerService";

	public static final String STATION_CREATE_ACTION = "com.valreVel.androidPlayer.magicradio.station.create";
	public static final String STATION_CREATE_RESULT = "com.valreVel.androidPlayer.magicradio.station.create.result";

	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_SEED = "seed";
	private static final String EXTRA_REMOTE_SEED = "remoteSeed";
	private static final String EXTRA_PLAY = "play";

	public MRStationManagerService() {
		super(TAG);
	}

	public static void startStation(Context context, DtMagicRadioStore.StationType type, long seedId, boolean remoteSeed, boolean play) {
		Intent i = new Intent(context, MRStationManagerService.class);
		i.setAction(STATION_CREATE_ACTION);
		i.putExtra(EXTRA_TYPE, type.ordinal());
		i.putExtra(EXTRA_SEED, seedId);
		i.putExtra(EXTRA_REMOTE_SEED, remoteSeed);
		i.putExtra(EXTRA_PLAY, play);
		context.startService(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !STATION_CREATE_ACTION.equals(intent.getAction())) {
			return;
		}
		DtMagicRadioStore.StationType type = DtMagicRadioStore.StationType.values()[intent.getIntExtra(EXTRA_TYPE, 0)];
		long seed = intent.getLongExtra(EXTRA_SEED, -1);
		boolean remoteSeed = intent.getBooleanExtra(EXTRA_REMOTE_SEED, false);

		long stationId = -1;
		String[] names = remoteSeed ? new String[] { null, null } : seedNames(type, seed);
		if (names != null) {
			ContentValues values = new ContentValues();
			values.put("Type", type.Value());
			values.put("Seed", String.valueOf(seed));
			values.put("Name", names[0] != null ? names[0] : String.valueOf(seed));
			values.put("Title", names[0]);
			values.put("ArtistName", names[1]);
			values.put("DateCreated", System.currentTimeMillis());
			try {
				Uri uri = getContentResolver().insert(StationUris.CONTENT_URI, values);
				if (uri != null) {
					stationId = ContentUris.parseId(uri);
				}
			} catch (Exception e) {
				Log.e(TAG, "station insert failed", e);
			}
		} else {
			Log.d(TAG, "no " + type + " " + seed + " in the library");
		}

		Intent result = new Intent(STATION_CREATE_RESULT);
		result.setPackage(getPackageName());
		result.putExtra("stationId", stationId);
		result.putExtra(EXTRA_PLAY, intent.getBooleanExtra(EXTRA_PLAY, false));
		sendBroadcast(result);
	}

	/**
	 * The seed's title and artist as the library names them, or null when the library has no such
	 * item.
	 */
	private String[] seedNames(DtMagicRadioStore.StationType type, long id) {
		Uri uri;
		String[] cols;
		switch (type) {
			case Artist:
				uri = ContentUris.withAppendedId(DtMediaStore.Artist.CONTENT_URI, id);
				cols = new String[] { "Name", "Name" };
				break;
			case Album:
				uri = ContentUris.withAppendedId(DtMediaStore.Album.CONTENT_URI, id);
				cols = new String[] { "AlbumName", "ArtistName" };
				break;
			case Playlist:
				uri = ContentUris.withAppendedId(DtMediaStore.MediaCollections.CONTENT_URI, id);
				cols = new String[] { "Name", "NULL" };
				break;
			case Song:
				uri = DtMediaStore.Media.getContentUri(id);
				cols = new String[] { "Title", "ArtistName" };
				break;
			default:
				return new String[] { null, null };
		}
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, cols, null, null, null);
			if (c != null && c.moveToFirst()) {
				return new String[] { c.getString(0), c.getString(1) };
			}
		} catch (Exception e) {
			Log.e(TAG, "seed query failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
