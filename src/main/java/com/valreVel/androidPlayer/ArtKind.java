package com.valreVel.androidPlayer;

/**
 * What a piece of artwork belongs to. ArtworkKey and ArtworkKeyV2 parcel the kind by its ordinal.
 */
public enum ArtKind {
	Audio,
	Album,
	Video,
	Playlist,
	Podcast,
	Episode,
	Radio,
	MagicRadio,
	MagicRadioStation
}
