/*
 * Caches bitmaps by ArtworkKeyV2 on top of ArtCache, which has a fixed capacity. On a miss, get
 * stores a null placeholder, marks the key in progress, posts it to a handler on a named worker
 * thread and returns null. The key stays in the cache, so later calls do not post it again.
 * Listeners hear of evictions and removals. The constructor registers a broadcast receiver for two
 * artwork actions.
 */
package com.valreVel.androidPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.valreVel.util.ArtCache;
import com.valreVel.util.NamedHandlerThread;

import java.util.HashMap;
import java.util.Map;

public class CoverArtCache extends ArtCache {

    public static final String TAG = "CoverArtCache";

    int mAlbumSize = ValreVelApplication.getAlbumArtSize();
    /**
     * The listener is its own key, so adding one twice keeps a single entry.
     */
    HashMap<ArtCacheListener, ArtCacheListener> mListeners = new HashMap<ArtCacheListener, ArtCacheListener>(5);

    // Keys whose artwork is currently being fetched
    HashMap<ArtworkKeyV2, ArtworkKeyV2> mArtInProgress = new HashMap<ArtworkKeyV2, ArtworkKeyV2>();

    NamedHandlerThread mWorker = new NamedHandlerThread(TAG);
    /**
     * The handler runs on the worker thread's looper, so fetch messages are handled off the
     * calling thread.
     */
    Handler mHandler = new ArtFetchHandler(this, mWorker.getWorkerLooper());
    private BroadcastReceiver mArtListener = new ArtChangedReceiver(this);
    Context mContext;    

    public CoverArtCache(Context context, int capacity) {
        super(capacity);
        mContext = context;

        IntentFilter f = new IntentFilter();
        f.addAction("com.valreVel.artwork.changed");
        f.addAction("com.valreVel.androidPlayer.magicradio.artwork.song.result");
        mContext.registerReceiver(mArtListener, f);
    }

    public void addListener(ArtCacheListener listener) {
        mListeners.put(listener, listener);
    }

    public void removeListener(ArtCacheListener listener) {
        mListeners.remove(listener);
    }

    // remove the eldest entry from the cache
    @Override
    protected boolean removeEldestEntry(Map.Entry<ArtworkKeyV2, Bitmap> eldest) {
        // Listeners are told only when the base class actually evicts the entry.
        boolean removed = super.removeEldestEntry(eldest);
        if (removed) {
            for (ArtCacheListener listener : mListeners.values()) {
                listener.onArtEvicted(eldest.getKey());
            }
        }

        return removed;
    }

    @Override
    public Bitmap remove(Object key) {
        Log.d(TAG, "Removing: " + key);
        Bitmap b = super.remove(key);
        // Only ArtworkKeyV2 keys notify listeners; other keys are removed without notice.
        if (key instanceof ArtworkKeyV2) {
            for (ArtCacheListener listener : mListeners.values()) {
                listener.onArtRemoved((ArtworkKeyV2)key);
            }
        }
        return b;
      
    }

    public Bitmap get(MediaPlaybackService m, ArtworkKeyV2 art)
    {
        // Requests from this overload are high priority.
        return get(m, art, true);
    }

    public Bitmap get(MediaPlaybackService m, ArtworkKeyV2 art, boolean high_priority)
    {
        if (art == null) {
            return null;
        }

        // containsKey is true for the null placeholder too, so a second get during a fetch returns
        // null without posting again.
        if (!containsKey(art)) {
            Log.d(TAG, "Doesn't have " + art + " yet");
            // The placeholder goes in before the message is posted, so a repeated call cannot post
            // the same key twice.
            put(art, null); // keep track of in progress after we have checked for existence
            int msg;
            synchronized (mArtInProgress) {
                mArtInProgress.put(art, art);
                // Message code 0 marks a high-priority fetch, 1 a normal one.
                msg = high_priority ? 0 : 1;
            }
            mHandler.sendMessage(mHandler.obtainMessage(msg, art));
            return null;
        }

        try {
            // Returns the bitmap, or null while only the placeholder is stored; a
            // NullPointerException is logged and gives null.
            return get(art);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public boolean isCurrentlyFetchingArt(ArtworkKeyV2 art)
    {
        // Shares the lock used when keys are added, so callers on other threads see a consistent
        // answer.
        synchronized (mArtInProgress) {
            return mArtInProgress.containsKey(art);
        }
    }
}
