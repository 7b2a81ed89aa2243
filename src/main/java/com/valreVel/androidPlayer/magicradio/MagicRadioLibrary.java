package com.valreVel.androidPlayer.magicradio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.k;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;
import com.valreVel.providers.magicradio.shared.StationUris;

/**
 * The Magic Radio library: the stations of the station provider (content://dtmagicradio), the
 * seeds they hold, and the user's Magic Radio account (the device's Google account).
 */
public class MagicRadioLibrary {
	private static final String TAG = "MagicRadioLibrary";

	/**
	 * The email of the device's Google account, which names the user's catalogs; null without one.
	 */
	public static String getMagicRadioEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return (accounts != null && accounts.length > 0) ? accounts[0].name : null;
	}

	/**
	 * Magic Radio needs the user's account.
	 */
	public static boolean isAvailable(Context context) {
		return getMagicRadioEmail(context) != null;
	}

	public static Cursor queryStations(Context context) {
		return context.getContentResolver().query(StationUris.getContentUri(), null, null, null, "_id");
	}

	/**
	 * The seed songs of the song stations, with their titles and artists.
	 */
	public static Cursor querySongs(Context context) {
		return context.getContentResolver().query(StationUris.getContentUri(), new String[] { "_id", "Title", "ArtistName" },
				"Type = ? AND Title IS NOT NULL", new String[] { Integer.toString(StationType.Song.Value()) }, "_id");
	}

	/**
	 * The seed artists of the artist stations.
	 */
	public static Cursor queryItems(Context context) {
		return context.getContentResolver().query(StationUris.getContentUri(), new String[] { "_id", "ArtistName" },
				"Type = ? AND ArtistName IS NOT NULL", new String[] { Integer.toString(StationType.Artist.Value()) }, "_id");
	}

	/**
	 * Opens a session of the station on the Eldavia service, from its seed and the user's
	 * catalogs. Null when the station is unknown or the service fails; a catalog the service no
	 * longer has throws.
	 */
	public static k getStationCatalog(Context context, long stationId) throws EldaviaBroker$CatalogNotFoundException {
		Cursor c = context.getContentResolver().query(StationUris.getStationUri(stationId), new String[] { "Type", "Seed" }, null, null, null);
		if (c == null)
			return null;
		int type;
		String seed;
		try {
			if (!c.moveToFirst())
				return null;
			type = c.getInt(0);
			seed = c.getString(1);
		} finally {
			c.close();
		}

		EldaviaBroker.setUserId(getMagicRadioEmail(context));
		String[] catalogs = CatalogManager.getSessionCatalogs(context);
		String songCatalog = CatalogManager.getSongCatalogId(context);
		String[] seeds = (seed == null) ? null : seed.split(",");
		try {
			if (type == StationType.Artist.Value()) {
				return EldaviaBroker.createArtistStation(catalogs, null, seeds, null);
			} else if (type == StationType.Song.Value() || type == StationType.Album.Value() || type == StationType.Playlist.Value()) {
				return EldaviaBroker.createSongStation(catalogs, seeds, null, null);
			} else if (type == StationType.Semantic.Value()) {
				return EldaviaBroker.createDescriptionStation(catalogs, null, seed, null);
			} else if (type == StationType.Genre.Value() && songCatalog != null) {
				return EldaviaBroker.createArtistStation(catalogs, songCatalog, (String[]) null, new StationSettings(null, seed));
			} else if (type == StationType.Mood.Value() && songCatalog != null) {
				return EldaviaBroker.createArtistStation(catalogs, songCatalog, (String[]) null, new StationSettings(seed, null));
			} else if (type == StationType.Catalog.Value() && songCatalog != null) {
				return EldaviaBroker.buildRadioStation(songCatalog, catalogs, null, null, null, true, "US");
			}
			Log.e(TAG, "No session for station " + stationId + " of type " + type);
		} catch (EldaViaException e) {
			if (e.getCode() == EldaViaException.CODE_NOT_FOUND)
				throw new EldaviaBroker$CatalogNotFoundException(e);
			Log.e(TAG, "Station session failed", e);
		}
		return null;
	}
}
