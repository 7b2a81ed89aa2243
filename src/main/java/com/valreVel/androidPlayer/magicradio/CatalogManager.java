package com.valreVel.androidPlayer.magicradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.n;

import java.util.ArrayList;

/**
 * The user's taste catalogs on the Eldavia service: the song catalog (the songs of the library
 * and the song stations) and the item catalog (their artists). Their ids are kept in the
 * preferences; a catalog the service no longer has throws CatalogNotFoundException.
 */
final class CatalogManager {
	private static final String TAG = "CatalogManager";
	static final String SONG_CATALOG_ID = "MagicRadioSongCatalogId";
	static final String ITEM_CATALOG_ID = "MagicRadioItemCatalogId";
	static final String CATALOGS_UPDATED = "MagicRadioCatalogsUpdated";

	private CatalogManager() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static String getSongCatalogId(Context context) {
		return prefs(context).getString(SONG_CATALOG_ID, null);
	}

	/**
	 * The ids of the catalogs made so far; null when there is none.
	 */
	static String[] getSessionCatalogs(Context context) {
		ArrayList<String> ids = new ArrayList<String>();
		for (String key : new String[] { SONG_CATALOG_ID, ITEM_CATALOG_ID }) {
			String id = prefs(context).getString(key, null);
			if (id != null)
				ids.add(id);
		}
		return ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
	}

	static boolean isSongCatalogCreated(Context context) {
		return prefs(context).getString(SONG_CATALOG_ID, null) != null;
	}

	static boolean isItemCatalogCreated(Context context) {
		return prefs(context).getString(ITEM_CATALOG_ID, null) != null;
	}

	static String createSongCatalog(Context context, boolean replace) {
		return createCatalog(context, SONG_CATALOG_ID, "song", "-songs", replace);
	}

	static String createItemCatalog(Context context, boolean replace) {
		return createCatalog(context, ITEM_CATALOG_ID, "artist", "-artists", replace);
	}

	/**
	 * Makes the catalog on the service, named after the user's account, and keeps its id. An
	 * existing one is kept unless replace is set. Null without an account or when the service fails.
	 */
	private static String createCatalog(Context context, String key, String type, String suffix, boolean replace) {
		String id = prefs(context).getString(key, null);
		if (id != null && !replace)
			return id;
		String email = MagicRadioLibrary.getMagicRadioEmail(context);
		if (email == null)
			return null;
		EldaviaBroker.setUserId(email);
		try {
			n catalog = EldaviaBroker.newClient().createCatalog(EldaviaBroker.md5Hex(email) + suffix, type);
			id = catalog.getId();
		} catch (EldaViaException e) {
			Log.e(TAG, "Could not create the " + type + " catalog", e);
			return null;
		}
		if (id != null)
			prefs(context).edit().putString(key, id).commit();
		return id;
	}

	static int createSongCatalogEntries(Context context, Cursor c, int count) throws EldaviaBroker$CatalogNotFoundException {
		return updateSongCatalogRange(context, c, 0, count);
	}

	static int createItemCatalogEntries(Context context, Cursor c, int count) throws EldaviaBroker$CatalogNotFoundException {
		return updateItemCatalogRange(context, c, 0, count);
	}

	/**
	 * Sends rows start (inclusive) to end (exclusive) to the song catalog; gives the number of rows
	 * sent, 0 when the service failed.
	 */
	static int updateSongCatalogRange(Context context, Cursor c, int start, int end) throws EldaviaBroker$CatalogNotFoundException {
		return updateRange(context, SONG_CATALOG_ID, c, start, end);
	}

	static int updateItemCatalogRange(Context context, Cursor c, int start, int end) throws EldaviaBroker$CatalogNotFoundException {
		return updateRange(context, ITEM_CATALOG_ID, c, start, end);
	}

	private static int updateRange(Context context, String key, Cursor c, int start, int end) throws EldaviaBroker$CatalogNotFoundException {
		String id = prefs(context).getString(key, null);
		if (id == null)
			return 0;
		EldaviaBroker.setUserId(MagicRadioLibrary.getMagicRadioEmail(context));
		try {
			n catalog = EldaviaBroker.getCatalog(id);
			String ticket = key.equals(SONG_CATALOG_ID)
					? EldaviaBroker.uploadTracks(catalog, c, start, end)
					: EldaviaBroker.uploadArtists(catalog, c, start, end);
			return (ticket != null) ? end - start : 0;
		} catch (EldaViaException e) {
			if (e.getCode() == EldaViaException.CODE_NOT_FOUND)
				throw new EldaviaBroker$CatalogNotFoundException(e);
			Log.e(TAG, "Catalog update failed", e);
			return 0;
		}
	}

	static void resetSongCatalog(Context context) {
		prefs(context).edit().remove(SONG_CATALOG_ID).commit();
	}

	static void resetItemCatalog(Context context) {
		prefs(context).edit().remove(ITEM_CATALOG_ID).commit();
	}

	static void markCatalogsUpdated(Context context) {
		prefs(context).edit().putLong(CATALOGS_UPDATED, System.currentTimeMillis()).commit();
	}

	/**
	 * The service lost the user's catalogs: they are made and filled again.
	 */
	static void onCatalogNotFound(Context context) {
		resetSongCatalog(context);
		resetItemCatalog(context);
		MRCatalogManagerService.startCatalogUpdate(context);
	}
}
