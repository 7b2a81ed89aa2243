package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A cover that changed ("artwork_key" of the broadcast) is dropped from the cache, so the next
 * get fetches it again.
 */
class ArtChangedReceiver extends BroadcastReceiver {
    private final CoverArtCache cache;

    ArtChangedReceiver(CoverArtCache cache) {
        this.cache = cache;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object key = intent.getParcelableExtra("artwork_key");
        if (key == null && intent.getStringExtra("art_key_str") != null) {
            key = ArtworkKeyV2.fromString(intent.getStringExtra("art_key_str"));
        }
        if (key != null) {
            cache.remove(key);
        }
    }
}
