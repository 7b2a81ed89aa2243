package com.valreVel.androidPlayer;

/**
 * What an artist search gives: the biography and the address of the artist's image, each null
 * when the answer has none.
 */
class ArtistInfo {
	String biography;
	String imageUrl;
}
