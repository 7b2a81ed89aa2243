package com.valreVel.androidPlayer;

/**
 * One album found by ArtworkSearch.searchAlbums: its title, its artist and the address of its
 * artwork.
 */
class SearchResult {
	final String title;
	final String artist;
	final String url;

	SearchResult(String title, String artist, String url) {
		this.title = title;
		this.artist = artist;
		this.url = url;
	}
}
