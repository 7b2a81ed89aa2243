package com.valreVel.androidPlayer;

/**
 * Told when a cover leaves the CoverArtCache: pushed out by newer ones, or removed because it
 * changed.
 */
public interface ArtCacheListener {
    void onArtEvicted(ArtworkKeyV2 key);
    void onArtRemoved(ArtworkKeyV2 key);
}
