package com.valreVel.androidPlayer;

import java.util.ArrayList;

/**
 * The releases of one search, or the one release whose cover was loaded.
 */
class ArtResultSet {
	ArrayList<ReleaseArt> items = new ArrayList<ReleaseArt>();
}
