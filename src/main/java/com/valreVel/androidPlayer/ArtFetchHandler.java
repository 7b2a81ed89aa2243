package com.valreVel.androidPlayer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The cache's worker: loads the cover of the key in msg.obj (0 high, 1 low priority; high ones
 * are taken first) and stores it in place of the cache's in-progress null.
 */
class ArtFetchHandler extends Handler {
    private final CoverArtCache cache;

    ArtFetchHandler(CoverArtCache cache, Looper looper) {
        super(looper);
        this.cache = cache;
    }

    @Override
    public void handleMessage(Message msg) {
        ArtworkKeyV2 key = (ArtworkKeyV2) msg.obj;
        if (msg.what == 1 && hasMessages(0)) {
            // let the high priority fetches go first
            sendMessage(obtainMessage(1, key));
            return;
        }
        Bitmap b = ArtworkLoader.loadBitmap(cache.mContext, key, cache.mAlbumSize, cache.mAlbumSize, false);
        synchronized (cache.mArtInProgress) {
            if (cache.mArtInProgress.remove(key) != null && cache.containsKey(key)) {
                cache.put(key, b);
            }
        }
    }
}
