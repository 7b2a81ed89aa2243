/*
 * Static helpers that make requests to the EldaVia music service. Most methods begin with a fresh
 * client from newClient, which reads the shared apiKey and the current userId, so setUserId only
 * affects calls made after it. The station builders fill a g parameter object with track buckets,
 * seeds and session catalogs, choose a playlist type, and hand the object to the client. The
 * upload methods walk a range of Cursor rows, remove repeats within the batch using an MD5 hex
 * key, and submit the batch to a catalog. The search helpers build j queries and can retry with
 * normalized text or drop duplicate results.
 */
package com.valreVel.androidPlayer.magicradio;

import android.database.Cursor;
import android.util.Log;

import com.valreVel.util.StringSimilarity;
import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.PlaylistParams.PlaylistType;
import com.eldavia.api.v4.b;
import com.eldavia.api.v4.c;
import com.eldavia.api.v4.e;
import com.eldavia.api.v4.f;
import com.eldavia.api.v4.g;
import com.eldavia.api.v4.i;
import com.eldavia.api.v4.j;
import com.eldavia.api.v4.k;
import com.eldavia.api.v4.m;
import com.eldavia.api.v4.n;
import com.eldavia.api.v4.o;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EldaviaBroker {
	/**
	 * Chosen once, when the class loads, from the boolean that the library call returns; every
	 * client built by newClient uses it.
	 */
	private final static String apiKey = com.eldavia.api.v4.a.a.a() ? "YOUR_ELDAVIA_API_KEY" : "YOUR_ELDAVIA_ALT_API_KEY";
	/**
	 * Null until setUserId runs; newClient passes whatever value this holds at the moment the
	 * client is built.
	 */
	private static String userId = null;
	
	/**
	 * Sent with every createCatalogPlaylist request; the array is public and mutable, so a change
	 * here affects all later playlists.
	 */
	public static String[] sessionCatalogs = new String[] { "55", "56" };

	/**
	 * Clients built earlier keep the String they were given, because reassigning this field does
	 * not change a reference already passed to them.
	 */
	public static void setUserId(String inUser) {
		userId = inUser;
	}
	
	/**
	 * Makes a new client each time and sets two boolean flags to false before returning it;
	 * clients are not cached or shared between calls.
	 */
	public static i newClient() {
		i eldavia = new i(apiKey, userId);
		eldavia.b(false);
		eldavia.a(false);

		return eldavia;
	}
	
	/**
	 * Changes musicParams in place, or starts from a new g when it is null. It adds buckets, seeds
	 * and catalogs, then picks the playlist type: without a sessionId the seeds decide it, and
	 * with one the mood or style keys decide it. The station that the client returns has a()
	 * called on it before it is returned.
	 */
	public static k buildRadioStation(String sessionId, String[] catalogs, String[] artistIDs, String[] songIDs, g musicParams, boolean includeTracks, String country)
			throws EldaViaException {
		i eldavia = newClient();
		if (musicParams == null)
			musicParams = new g();
		
		musicParams.b(true);	
		
		// For country "US" the first bucket is "id:7digital-US", which asks for track IDs from
		// that catalog.
		if (includeTracks) {
			musicParams.a("bucket", "id:" + toSevenDigitalCatalog(country));
			musicParams.a("bucket", "tracks");
			musicParams.a("limit",  "true");
		}
		
		if (artistIDs != null) {
			for (String artistID : artistIDs) {
				// Seeds are trimmed before use; a null entry in the array throws
				// NullPointerException here.
				musicParams.c(artistID.trim());
			}
		}
		
		if (songIDs != null) {
			for (String songID : songIDs) {
				musicParams.a("song_id", songID.trim());
			}
		}
		
		// Null entries in catalogs are skipped, which is not true of the artist and song arrays.
		if (catalogs != null) {
			for (String catalog : catalogs)
				if (catalog != null)
					musicParams.a("session_catalog", catalog);
		}
		
		// Without a session, artist seeds come before song seeds; a non-null but empty artistIDs
		// array still selects artist radio.
		if (sessionId == null) {
			if (artistIDs != null)
				musicParams.a(PlaylistType.ARTIST_RADIO);
			else if (songIDs != null)
				musicParams.a(PlaylistType.SONG_RADIO);
			else {
				Log.e("EldaviaBroker", "Station did not include a seed catalog, an artist seed or song seed. Aborting!");
				// Thrown before any request is sent, with an IllegalArgumentException as its
				// cause.
				throw new EldaViaException(new IllegalArgumentException());
			}
		} else {
			// Mood is checked before style, so parameters that hold both keys become artist radio.
			if (musicParams.b().containsKey("mood")) {
				Log.i("EldaviaBroker", "Creating mood playlist with type: " + PlaylistType.ARTIST_RADIO);
				musicParams.a(PlaylistType.ARTIST_RADIO);
				musicParams.b(sessionId);
			} else if (musicParams.b().containsKey("style")) {
				Log.i("EldaviaBroker", "Creating genre playlist with type: " + PlaylistType.GENRE_RADIO);
				// The cast assumes the stored style is a String; any other type throws
				// ClassCastException.
				musicParams.b("genre", (String) musicParams.b().get("style"));
				musicParams.a("style");
				musicParams.a(PlaylistType.GENRE_RADIO);
				musicParams.b(sessionId);
			} else {
				// With neither mood nor style present, the session ID is used as a catalog radio.
				musicParams.a(PlaylistType.CATALOG_RADIO);
				musicParams.b(sessionId);
			}

		}
				
		// Errors from the client propagate as EldaViaException to every create* caller.
		k station = eldavia.c(musicParams);
		station.a();
		return station;
	}
	
	/**
	 * Like the other create* wrappers, this converts settings through
	 * StationSettings.toMusicParams and builds with tracks from the "US" catalog; a null sessionId
	 * makes the single artist the seed of an artist radio.
	 */
	public static k createArtistStation(String[] catalogs, String artistID, String sessionId, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, new String[]{ artistID }, null, musicParams, true, "US");
	}
	
	public static k createSongStation(String[] catalogs, String songID, String sessionId, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, null, new String[]{ songID }, musicParams, true, "US");
	}
	
	public static k createSongStation(String[] catalogs, String[] songIDs, String sessionId, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, null, songIDs, musicParams, true, "US");
	}
	
	/**
	 * The argument order differs from the single-artist overload: sessionId comes before the
	 * artist IDs here.
	 */
	public static k createArtistStation(String[] catalogs, String sessionId, String[] artistIDs, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, artistIDs, null, musicParams, true, "US");
	}
	
	/**
	 * Same as the overload above, except that catalog is applied to the parameters through e()
	 * before building.
	 */
	public static k createArtistStation(String[] catalogs, String sessionId, String[] artistIDs, String catalog, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		musicParams.e(catalog);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, artistIDs, null, musicParams, true, "US");
	}
	
	/**
	 * Differs from the overload above only in applying catalog through d() instead of e().
	 */
	public static k createArtistStation2(String[] catalogs, String sessionId, String[] artistIDs, String catalog, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		musicParams.d(catalog);
		return EldaviaBroker.buildRadioStation(sessionId, catalogs, artistIDs, null, musicParams, true, "US");
	}
	
	/**
	 * Goes through buildDescriptionStation, so no artist or song seeds are added to the
	 * parameters.
	 */
	public static k createDescriptionStation(String[] catalogs, String sessionId, String description, StationSettings settings) throws EldaViaException {
		g musicParams = StationSettings.toMusicParams(settings);
		return EldaviaBroker.buildDescriptionStation(musicParams, sessionId, catalogs, description, true, "US");
	}
	
	/**
	 * Does the same parameter setup as buildRadioStation but always uses ARTIST_DESCRIPTION with
	 * the given text; a sessionId is set only when it is non-null, and the type does not depend on
	 * it.
	 */
	public static k buildDescriptionStation(g musicParams, String sessionId, String[] catalogs, String description, boolean includeTracks, String country) throws EldaViaException {
		i eldavia = newClient();
		if (musicParams == null)
			musicParams = new g();
		
		musicParams.b(true);	
		
		if (includeTracks) {
			musicParams.a("bucket", "id:" + toSevenDigitalCatalog(country));
			musicParams.a("bucket", "tracks");
			musicParams.a("limit",  "true");
		}
		
		musicParams.a("description", description);
		musicParams.a(PlaylistType.ARTIST_DESCRIPTION);
		if(sessionId != null){
			musicParams.b(sessionId);
		}
		k station = eldavia.c(musicParams);
		station.a();
		return station;
	}
	
	/**
	 * The partner catalog whose release images the artwork comes from.
	 */
	public static String getImageParams() {
		// Always "7digital-US", whatever country the stations were built for.
		return getDefaultCatalog();
	}
	
	/**
	 * The station session's next song, with its tracks.
	 */
	public static k getRecommendation(String sessionId) throws EldaViaException {
		i eldavia = newClient();
		return eldavia.next(sessionId);
	}
	
	/**
	 * Ends a station session made only to pick songs (its catalog on the service).
	 */
	public static void clearCatalog(String sessionId) throws EldaViaException {
		i eldavia = newClient();
		// Makes the same client call as deleteById.
		eldavia.b(sessionId);
	}
	
	/**
	 * Passes limit 0, country "US" and no session or catalog.
	 */
	public static k createDefaultCatalogPlaylist(String attribute) throws EldaViaException {
		return createCatalogPlaylist(attribute, 0, "US", null, null);
	}
	
	public static k createPlaylistForCatalog(String attribute, String sessionID, String catalog) throws EldaViaException {
		return createCatalogPlaylist(attribute, 0, "US", sessionID, catalog);
	}
	
	/**
	 * Upper-cases the code, so "us" gives "7digital-US"; a null countryCode throws
	 * NullPointerException.
	 */
	public static String toSevenDigitalCatalog(String countryCode) {
		String outStr = "7digital-" + countryCode.toUpperCase();
		return outStr;
	}
	
	public static String getDefaultCatalog() {
		return toSevenDigitalCatalog("US");
	}
	
	/**
	 * Fails the whole playlist on the first song lacking 7digital details, wrapping
	 * MagicRadioException in EldaViaException.
	 */
	public static k createCatalogPlaylist(String attribute, int limit, String country, String sessionID, String catalog)
			throws EldaViaException {
		i eldavia = newClient();
		// The limit is passed through unchanged; both wrappers pass 0.
		k playlist = eldavia.a(attribute, limit, sessionCatalogs, sessionID, catalog);
		
		for (m song : playlist.a()) {
			song.d(toSevenDigitalCatalog(country));

			// missing 7digital details usually mean the subscription isn't valid
			if (song.c(toSevenDigitalCatalog(country)) == null) {
				Log.e("EldaviaBroker", " *** ERROR! " + "Response did not include 7D details. " + "Probably because the subscription isn't valid.");
				// Songs after the failing one are not checked; the caller finds
				// MagicRadioException as the cause.
				throw new EldaViaException(new EldaviaBroker$MagicRadioException());
			}
		}

		return playlist;		
	}
	
	/**
	 * Sends a one-entry parameter object for the session and returns the client's boolean;
	 * setAdventurousness works the same way.
	 */
	public static boolean setTargetTempo(String sessionId, float tempo) throws EldaViaException  {
		i eldavia = newClient();
		g paramlist = new g();
		paramlist.b("target_tempo", tempo);
		return eldavia.a(sessionId, paramlist);
	}
	
	public static boolean setAdventurousness(String sessionId, float adventureness) throws EldaViaException  {
		i eldavia = newClient();
		g paramlist = new g();
		paramlist.b("adventurousness", adventureness);
		return eldavia.a(sessionId, paramlist);
	}
	
	public static boolean deleteById(String id) throws EldaViaException  {
		i eldavia = newClient();
		return eldavia.b(id);
	}
	
	public static b getSongProfile(String songid) throws EldaViaException {
		i eldavia = newClient();
		b song = eldavia.c(songid);
		return song;
	}
	
	public static n getCatalog(String id) throws EldaViaException {
		i eldavia = newClient();
		n catalog = eldavia.h(id);
		return catalog;
	}
	
	public static void deleteSongEntry(String catalogId) throws EldaViaException {
		i eldavia = newClient();
		// Fetches with the same call as getSongDetails, then calls b() on the result.
		b song = eldavia.e(catalogId);
		song.b();
	}
	
	public static void deleteCatalogEntry(String catalogId) throws EldaViaException {
		i eldavia = newClient();
		// Fetches with the same call as getCatalogSummary, then calls b() on the result.
		n catalog = eldavia.g(catalogId);
		catalog.b();		
	}
	
	public static b getSongSummary(String songid) throws EldaViaException {
		i eldavia = newClient();
		b song = eldavia.d(songid);
		return song;
	}
	
	public static b getSongDetails(String catalogId) throws EldaViaException {
		i eldavia = newClient();
		b song = eldavia.e(catalogId);
		return song;
	}
	
	public static n getCatalogStatus(String ticket) throws EldaViaException {
		i eldavia = newClient();
		n catalogTicket = eldavia.f(ticket);
		return catalogTicket;
	}
	
	public static n getCatalogSummary(String ticket) throws EldaViaException {
		i eldavia = newClient();
		n catalogTicket = eldavia.g(ticket);
		return catalogTicket;
	}
	
	/**
	 * Reads rows from start (inclusive) to end (exclusive), adds each distinct usable artist name
	 * once under the MD5 hex of the name, and returns the string that catalog.a gives for the
	 * batch.
	 */
	public static String uploadArtists(b catalog, Cursor mediaCursor, int start, int end) throws EldaViaException {
		i eldavia = EldaviaBroker.newClient();	
		f update = new f();
		
		HashMap<String, c> uploadedArtists = new HashMap<String, c>(); // indexed by md5sum (or ID)
		
		int artistColumn;
		
		// Uses the ArtistName column when present, otherwise artist; if neither exists the index
		// stays -1.
		artistColumn = (mediaCursor.getColumnIndex("ArtistName") < 0) 
					   ? mediaCursor.getColumnIndex("artist") 
					   : mediaCursor.getColumnIndex("ArtistName");
		
		for (int idx = start; idx < end; idx++) {
			// The result of moveToPosition is ignored, so end must not be larger than the cursor's
			// row count.
			mediaCursor.moveToPosition(idx);

			String name = mediaCursor.getString(artistColumn);
			
			// Skips null and empty names, and "<unknown>" in any letter case.
			if ((name != null) && (!name.equals("")) && (name.compareToIgnoreCase("<unknown>") != 0)) {
				// The key is case-sensitive, so "Abba" and "ABBA" are uploaded as two artists; the
				// map only removes repeats within this one batch.
				String uid = md5Hex(name);
				
				if (!uploadedArtists.containsKey(uid)) {
					c artist = new c(uid);
					artist.a(name);

					update.a(artist);			
					uploadedArtists.put(uid, artist);
				}
			}
		}
		String ticket = catalog.a(update);
		return ticket;	
	}
	
	// NOTE: caution with PlayCount / Rating! These may belong to a different song with same title / artist across the device
	public static String uploadTracks(n catalog, Cursor mediaCursor, int start, int end) throws EldaViaException {
		i eldavia = newClient();
		f itemList = new f();

		HashMap<String, o> uploadedSongs = new HashMap<String, o>(); // indexed by md5sum (or ID)
		
		int titleColumn, artistColumn, playCountColumn, ratingColumn;

		titleColumn = (mediaCursor.getColumnIndex("Title") < 0) 
					  ? mediaCursor.getColumnIndex("title") 
					  : mediaCursor.getColumnIndex("Title");
		artistColumn = (mediaCursor.getColumnIndex("ArtistName") < 0) 
					   ? mediaCursor.getColumnIndex("artist") 
					   : mediaCursor.getColumnIndex("ArtistName");

		ratingColumn = mediaCursor.getColumnIndex("Rating");
		playCountColumn = mediaCursor.getColumnIndex("PlayCount");

		for (int idx = start; idx < end; idx++) {
			mediaCursor.moveToPosition(idx);
			
			String title = mediaCursor.getString(titleColumn);
			String artist = mediaCursor.getString(artistColumn);
			// A missing column gives -1, which never passes the > 0 and >= 10 checks below.
			int playCount = (playCountColumn < 0) ? -1 : mediaCursor.getInt(playCountColumn);	
			int rating = (ratingColumn < 0) ? -1 : mediaCursor.getInt(ratingColumn);
			
			if ((title != null) && (!title.equals("")) && (title.compareToIgnoreCase("<unknown>") != 0)) {
				// A null artist is concatenated as the text "null", so its key differs from that
				// of the same title with an empty artist.
				String uid = md5Hex(title + artist);

				if (!uploadedSongs.containsKey(uid)) {
					o track = new o(uid);
					track.a(title);
					// A null artist is sent as an empty string.
					track.b((artist == null) ? "" : artist);
					
					// Zero or missing play counts are left out rather than sent as 0.
					if (playCount > 0) {
						track.a("play_count", playCount);
					}

					if (rating >= 10) {
						// scale the stored rating down by ten, clamped to 0-10
						int newRating = rating / 10;
						// For example 73 gives 7, and 250 gives 25, which is clamped to 10; the
						// lower bound never applies, because rating is already at least 10.
						newRating = Math.max(0, Math.min(10, newRating));
							
						track.a("rating", newRating);
					}
					
					itemList.a(track);
					uploadedSongs.put(uid,  track);
				}
			}
		}
		
		// Rows that share a title and artist contribute only the first row's play count and
		// rating.
		return catalog.a(itemList);
	}
	
	/**
	 * Returns a() of the match, or null when neither search finds one.
	 */
	public static String lookupSongId(String songTitle, String artistName, boolean beFuzzy) throws EldaViaException {
		m song = findSong(songTitle, artistName, beFuzzy);
		return (song != null) ? song.a() : null;
	}
	
	/**
	 * Tries the raw inputs first; with beFuzzy, a miss is retried once with the normalized title
	 * and artist.
	 */
	public static m findSong(String songTitle, String artistName, boolean beFuzzy) throws EldaViaException {
		m song = searchSong(songTitle, artistName);
		
		if (beFuzzy && song == null) {
			/* 	search with normalized inputs, but don't bother searching
				if the normalized inputs match the raw inputs */
			
			String normArtist = (artistName == null) ? null : StringSimilarity.normalize(artistName);
			String normTitle = (songTitle == null) ? null : StringSimilarity.normalize(songTitle);
			
			// The retry is skipped when normalizing changed neither input, so the same query is
			// not sent twice.
			if (!StringSimilarity.isEqual(normArtist, artistName) || 
				!StringSimilarity.isEqual(normTitle, songTitle)) {				
				song = searchSong(normTitle, normArtist);
			}
		}
		
		return song;
	}
		
	/**
	 * The title is always set, even when null, while the artist is set only when non-null; only
	 * the first result is kept.
	 */
	private static m searchSong(String songTitle, String artistName) throws EldaViaException {
		i eldavia = newClient();
		
		m result = null;		
		j query = new j();
		query.a("title", songTitle);
		if (artistName != null) 
			query.a("artist", artistName);
		
		List<m> searchresults = eldavia.b(query);
		// A null or empty result list gives null.
		if ((searchresults != null) && (searchresults.size() > 0))
			result = searchresults.get(0);

		return result;
	}

	public static List searchSongs(String inTitle, String inArtist, int count, boolean combined) throws EldaViaException {
		return searchSongs(inTitle, inArtist, count, combined, false);
	}

	/**
	 * Without combined, title and artist are sent as separate fields; with combined they are
	 * joined as "title artist", for example "Yesterday Beatles". Results are sorted by
	 * song_hotttnesss in descending order.
	 */
	public static List searchSongs(String inTitle, String inArtist, int count, boolean combined, boolean removeDuplicates) throws EldaViaException {
		i eldavia = newClient();
		List<m> searchresults = null;

		j query = new j();
		if (!combined) {
			if (inTitle != null)
				query.b("title", inTitle);
			if (inArtist != null)
				query.b("artist", inArtist);
		} else {
			if ((inArtist != null) && (inTitle != null))
				query.b("combined", inTitle + " " + inArtist);
			else if (inArtist != null)
				query.b("combined", inArtist);
			else if (inTitle != null)
				query.b("combined", inTitle);
		}
		
		// A count of zero or less sends no results field.
		if (count > 0)
			query.b("results", count);

		query.a("sort", "song_hotttnesss-desc");
		searchresults = eldavia.b(query);
		
		if (removeDuplicates)
			searchresults = removeDuplicateSongs(searchresults);
			
		return searchresults;
	}
	
	/**
	 * Keeps the first song for each case-insensitive key made of b() and c(), in the original
	 * order; null input is returned as null, and the input list itself is not changed.
	 */
	public static List removeDuplicateSongs(List inList) {
		if (inList != null) {
			List outList = new ArrayList();
			HashMap uniqueSongs = new HashMap();
			for (Object obj : inList) {
				m song = (m) obj;
				String key = song.b() + song.c();
				
				if (!uniqueSongs.containsKey(key.toLowerCase())) {
					outList.add(song);
					uniqueSongs.put(key.toLowerCase(), true);
				}
			}
			
			inList = outList;
		}
		
		return inList;
	}
	
	public static List getSimilarArtists(String id, int results) throws EldaViaException {
		i eldavia = newClient();
		// A results value of zero or less uses the one-argument call.
		return (results > 0) ? eldavia.a(id, results) : eldavia.a(id);
	}

	public static List getArtistsByDescription(String desc) throws EldaViaException {
		return searchArtistsByDescription(desc, -1);
	}
	
	/**
	 * A value of zero or less leaves out the results field; getArtistsByDescription passes -1 for
	 * this reason.
	 */
	public static List searchArtistsByDescription(String desc, int originalResults) throws EldaViaException {
		i eldavia = newClient();
		
		List artists;
		
		j query = new j();
		query.b("description", desc);
		if (originalResults > 0)
			query.b("results", originalResults);
		query.b("sort", "hotttnesss-desc");			
		artists = eldavia.a(query);
								
		return artists;
	}
	
	public static List getHottestArtists(int results) throws EldaViaException {
		i eldavia = newClient();
		
		List artists;
		
		j query = new j();
		query.b("sort", "hotttnesss-desc");								
		if (results > 0)
			query.b("results", results);		
		artists = eldavia.a(query);
								
		return artists;
	}
	
	public static List getArtistsByMood(String mood, int results) throws EldaViaException {
		i eldavia = newClient();
		
		List artists;
		j query = new j();
		query.b("mood", mood);
		query.b("sort", "hotttnesss-desc");			
		if (results > 0)
			query.b("results", results);		
		artists = eldavia.a(query);
								
		return artists;
	}
	
    /**
     * Each byte's hex is not zero-padded, so byte 0x0A adds "a", not "0a", and the result can be
     * shorter than 32 characters; equal inputs still give equal keys.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Encodes with the platform's default charset.
            md.update(message.getBytes());
            byte[] array = md.digest();
            
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
              // The & 0xFF turns the signed byte into 0 to 255, so byte -1 prints as "ff" rather
              // than "ffffffff".
              sb.append(Integer.toHexString(array[i] & 0xFF));
           }    
                
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        // Reached only when MD5 is unavailable; every input then gets the same key, so an upload
        // batch keeps just its first item.
        return "";
    }
    
    /**
     * Builds a one-item list with ban set to "true" for the given ID and submits it to
     * catalogTicket; a failure is printed and reported as false instead of being thrown.
     */
    public static boolean banSong(n catalogTicket, String artistId) {
		f catalogList = new f();
		e fav = new e(artistId);
		fav.a("ban", "true");
		catalogList.a(fav);
		boolean success = false;
		try {
			catalogTicket.a(catalogList);
			success = true;
		} catch (EldaViaException e) {
			e.printStackTrace();
		}
		return success;
	}
    
    /**
     * Returns the client's result, or false when the client throws.
     */
    public static boolean addFavorite(String catalogId, String songId) {
		i eldavia = newClient();
		boolean success = false;
		try {
			success = eldavia.a(catalogId, songId);
		} catch (EldaViaException e) {
			e.printStackTrace();
		}
		return success;
	}
	
}
