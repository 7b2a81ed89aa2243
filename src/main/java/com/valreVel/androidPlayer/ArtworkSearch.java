package com.valreVel.androidPlayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.helpers.ApiClient;
import com.valreVel.helpers.ApiResponse;
import com.valreVel.util.PreferenceHelper;

import java.util.ArrayList;

/**
 * Online artwork searches of the metadata service. Albums are searched the way the player
 * searches them (ArtworkUtils); artists at the artist info service whose address the
 * "ArtistInfoUrl" setting holds.
 */
class ArtworkSearch {

	/**
	 * Null when the search fails.
	 */
	static ArrayList<SearchResult> searchAlbums(Context context, String album) {
		ArrayList<ArtworkUtils.Companion.AlbumSearchResult> found = ArtworkUtils.Companion.searchItunesAlbums(album);
		if (found == null)
			return null;
		ArrayList<SearchResult> results = new ArrayList<SearchResult>(found.size());
		for (ArtworkUtils.Companion.AlbumSearchResult result : found)
			results.add(new SearchResult(result.getTitle(), result.getArtist(), result.getArtworkUrl()));
		return results;
	}

	/**
	 * The artist info service's answer for the artist (by MusicBrainz id when one is given), or
	 * null when no service is set.
	 */
	static ApiResponse searchArtist(Context context, String name, String mbid) {
		String baseUrl = PreferenceHelper.getString(context, "ArtistInfoUrl", null);
		if (TextUtils.isEmpty(baseUrl))
			return null;
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
			.appendQueryParameter("artist", name)
			.appendQueryParameter("format", "json");
		if (mbid != null)
			builder.appendQueryParameter("mbid", mbid);
		return new ApiClient(context, builder.build().toString()).execute();
	}

	/**
	 * Null when the text is no artist info.
	 */
	static ArtistInfo parseArtistInfo(String text) {
		try {
			ArtworkUtils.Companion.ArtistInfo parsed = ArtworkUtils.Companion.parseArtistInfo(text);
			ArtistInfo info = new ArtistInfo();
			info.biography = parsed.getBiography();
			info.imageUrl = parsed.getImageUrl();
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
