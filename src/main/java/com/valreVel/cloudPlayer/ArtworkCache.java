/*
 * Keeps decoded artwork in two LRU caches indexed by size, 0 for medium and 1 for large, shared
 * through one process-wide instance. loadArtwork checks the cache, decodes a local file or HTTP
 * image, possibly into a pooled bitmap, and stores the result; loadArtworkAsync runs the same load
 * on a worker HandlerThread and posts the result back to the caller's thread. Each CacheDrawable
 * counts its holders: callers mark it in use, the cache keeps it pending, and once both counts
 * reach zero its bitmap goes to a per-size pool for reuse. Cache removals and evictions are routed
 * through the main-thread handler, which drops the cache's hold.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.util.LruCache;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.MiscUtils;
import com.valreVel.widget.DTSlidingQueueView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class ArtworkCache implements Handler.Callback {

    /**
     * Returned by loadArtworkAsync so the caller can drop a load it no longer needs.
     */
    public interface AsyncOperation {
        public void cancel();
    }

    /**
     * Receives the loaded drawable on the requesting thread, or null if loading failed; a non-null
     * drawable carries one in-use reference that the receiver must release with setInUse(false).
     */
    public interface Callback {
        public void onArtworkLoaded(CacheDrawable cd);
    }

    public static class AsyncContext implements AsyncOperation {

        public String uri = null;
        public int sampleIndex;
        /**
         * Checked only once, before the worker starts loading; cancelling after that point still
         * delivers the callback.
         */
        public boolean cancelled = false;
        public Callback callback = null;
        public Handler callbackHandler = null;

        public AsyncContext(String uri, int sampleIndex, Callback callback) {
            this.uri = uri;
            this.sampleIndex = sampleIndex;
            this.callback = callback;
            // The no-argument Handler binds to the constructing thread's Looper, so
            // loadArtworkAsync must be called from a thread that has one, and the callback runs on
            // that thread.
            this.callbackHandler = new Handler();
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }
    }

    /**
     * Set by getInstance; requireInstance throws until the first getInstance call.
     */
    public static ArtworkCache instance = null;

    public static String normalizeUri(String uri) {
        if (uri.startsWith(NGMediaStore.fileUri)) {
            return "file://" + uri.substring(NGMediaStore.fileUri.length());
        }
        return uri;
    }

    public static ArtworkCache requireInstance() {
        synchronized (ArtworkCache.class) {
            if (instance == null) {
                throw new UnsupportedOperationException("no context");
            }
            return instance;
        }
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static ArtworkCache getInstance(Context context) {
        synchronized (ArtworkCache.class) {
            if (instance == null) {
                instance = new ArtworkCache(context);
            }
            return instance;
        }
    }

    public Context context = null;
    public Handler workerHandler = null;
    public Handler mainHandler = null;
    /**
     * Pixel size per size index, also appended to local artwork file names when loading.
     */
    public int[] artworkSizes = null;
    /**
     * Decoder downsampling factor, applied only to size index 1.
     */
    public int sampleSize = -1;
    /**
     * Holds one BitmapLruCache per size index, as recycledPools holds one Stack per index; every
     * sizeHint passed in must be 0 or 1.
     */
    public List caches = null;
    public List recycledPools = null;
    public Drawable defaultAlbumArt = null;
    public Drawable defaultAlbumArt2x = null;
    public Drawable defaultArtistArt = null;
    public Drawable defaultArtistArt2x = null;
    public Drawable defaultPodcastArt = null;

    /**
     * Entries are sized by bitmap byte count, so maxSize is a byte budget. Any removal, whether
     * eviction, replacement by put or explicit remove, posts code 2 to the main handler, which
     * drops the cache's pending hold on the old drawable.
     */
    public class BitmapLruCache extends LruCache<String, CacheDrawable> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void entryRemoved(boolean evicted, String key, CacheDrawable oldValue, CacheDrawable newValue) {
            mainHandler.sendMessage(mainHandler.obtainMessage(2, oldValue));
        }

        @Override
        public int sizeOf(String key, CacheDrawable value) {
            return value.getBitmap().getByteCount();
        }

    }

    /**
     * Has two hold counts: referenceCount for callers using the drawable and pendingCount for the
     * cache's own hold. Only when both are zero does tryRecycle hand the bitmap to the pool of its
     * cacheIndex, after which a later load may decode over it; recycled prevents a second
     * hand-off.
     */
    public class CacheDrawable extends BitmapDrawable implements DTSlidingQueueView.CacheDrawable {

        public String uri = null;
        public int cacheIndex = -1;
        public volatile int referenceCount = 0;
        public volatile int pendingCount = 0;
        public volatile boolean recycled = false;

        public CacheDrawable(Resources resources, Bitmap bitmap, String uri, int cacheIndex) {
            super(resources, bitmap);
            this.uri = uri;
            this.cacheIndex = cacheIndex;
        }

        /**
         * Each true must be matched by one false; an extra false throws IllegalStateException, and
         * releasing the last reference may recycle the bitmap.
         */
        @Override
        public void setInUse(boolean inUse) {
            synchronized(this) {
                if (inUse) {
                    ++referenceCount;
                } else {
                    if (referenceCount == 0) {
                        throw new IllegalStateException("refCount already at 0");
                    }
                    --referenceCount;
                    tryRecycle();
                }
            }
        }

        // Once nothing holds the drawable, its bitmap goes to the pool for reuse as inBitmap
        public final void tryRecycle() {
            synchronized (this) {
                if (recycled) {
                    return;
                }

                // Either hold still active keeps the bitmap out of the pool.
                if (pendingCount > 0 || referenceCount > 0) {
                    return;
                }

                Stack pool;
                synchronized (recycledPools) {
                    pool = (Stack)recycledPools.get(cacheIndex);
                }
                // The SoftReference lets the collector reclaim pooled bitmaps under memory
                // pressure; loadArtwork then gets a null referent and decodes into a new bitmap.
                synchronized (pool) {
                    pool.push(new SoftReference<>(getBitmap()));
                }
                recycled = true;
            }
        }

        public String getUri() {
            return uri;
        }

        /**
         * Same counting rules as setInUse, for the cache's hold: loadArtwork sets it once on
         * insert and code 2 clears it after removal.
         */
        public void setPending(boolean pending) {
            synchronized(this) {
                if (pending) {
                    ++pendingCount;
                } else {
                    if (pendingCount == 0) {
                        throw new IllegalStateException("refCount already at 0");
                    }
                    --pendingCount;
                    tryRecycle();
                }
            }
        }
    }

    /**
     * Starts the worker thread for async loads; mainHandler uses the Looper of the constructing
     * thread, the main thread when created from App.onCreate.
     */
    public ArtworkCache(Context context) {
        this.context = context;
        HandlerThread workerThread = new HandlerThread("ArtworkCache");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
        mainHandler = new Handler(this);
        artworkSizes = new int[2];
        caches = new ArrayList();
        recycledPools = new ArrayList();
        for (int i = 0; i < artworkSizes.length; i++) {
            recycledPools.add(new Stack());
        }

        // Each of the two caches gets an eighth of the maximum heap, in bytes.
        int cacheSize = (int)Runtime.getRuntime().maxMemory() / 8;

        caches.add(new BitmapLruCache(cacheSize));
        caches.add(new BitmapLruCache(cacheSize));

        artworkSizes[0] = ArtworkUtils.Companion.getMediumArtworkSize(context);
        artworkSizes[1] = ArtworkUtils.Companion.getLargeArtworkSize(context);
        sampleSize = 1;
        int largeSize = artworkSizes[1];

        // Grow the sample size for large artwork until it fits the cache budget
        while (largeSize * largeSize * 12 > cacheSize) {
            // Worked example: with a budget of 33554432 bytes and a large size of 2048,
            // 2048*2048*12 is 50331648, so sampleSize becomes 2 and largeSize 1024; 1024*1024*12
            // is 12582912, which fits, so the loop stops.
            sampleSize *= 2;
            largeSize /= sampleSize;
        }
    }

    public boolean hasArtwork(MediaItem item) {
        return getArtUri(item) != null;
    }

    /**
     * Prefers the generic art uri and falls back to the album art uri; null means the item has no
     * artwork.
     */
    public final String getArtUri(MediaItem item) {
        MediaMetadataCompat metadata = item.getMetadata();
        String uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        if (uri == null) {
            uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        return uri;
    }

    public CacheDrawable getCachedDrawableForItem(MediaItem item, int sizeHint) {
        String artUrl = getArtUri(item);
        if (artUrl == null) {
            return null;
        }

        return getCachedDrawable(artUrl, sizeHint);
    }

    /**
     * A hit counts as a new in-use reference that the caller must release; a miss returns null
     * without loading anything.
     */
    public CacheDrawable getCachedDrawable(final String uri, int sizeHint) {
        BitmapLruCache cache;
        synchronized (caches) {
            cache = (BitmapLruCache)caches.get(sizeHint);
        }
        // The lookup and setInUse happen under the same cache lock that put and remove use.
        synchronized (cache) {
            CacheDrawable cd = cache.get(normalizeUri(uri));
            if (cd != null) {
                cd.setInUse(true);
            }
            return cd;
        }
    }

    public Drawable getCheckIcon() {
        return context.getResources().getDrawable(R.drawable.avd_check, null);
    }

    // 1: load artwork asynchronously, 2: release a removed cache entry, 3: evict a uri from all caches
    @Override
    public boolean handleMessage(Message msg) {
        // workerHandler and mainHandler share this callback, so code 1 runs on the worker thread
        // and codes 2 and 3 on the main thread.
        switch (msg.what) {
            case 1: {
                final AsyncContext asyncContext = (AsyncContext)msg.obj;
                if (!asyncContext.cancelled) {
                    CacheDrawable loaded = null;
                    try {
                        // Only IllegalArgumentException, thrown for unsupported uri schemes, is
                        // caught here; the callback then receives null.
                        loaded = loadArtwork(asyncContext.uri, asyncContext.sampleIndex);
                    } catch (IllegalArgumentException e) {
                        Log.e("ArtworkCache", "error loading artwork", e);
                    }
                    final CacheDrawable cd = loaded;
                    asyncContext.callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            asyncContext.callback.onArtworkLoaded(cd);
                        }
                    });
                }
                return true;
            }
            case 2: {
                final CacheDrawable cd = (CacheDrawable)msg.obj;
                // Drops the cache's hold on the removed drawable; if no caller still holds it the
                // bitmap is pooled now, otherwise when the last caller releases it.
                cd.setPending(false);
                return true;
            }
            case 3: {
                String uri = (String)msg.obj;
                // Removing from both caches fires entryRemoved for each hit, which queues one code
                // 2 message per removed drawable.
                int[] arr = new int[] {0,1};
                for (int i = 0; i < 2; i++) {
                    int idx = arr[i];
                    BitmapLruCache cache;
                    synchronized (caches) {
                        cache = (BitmapLruCache) caches.get(idx);
                    }
                    synchronized (cache) {
                        cache.remove(normalizeUri(uri));
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each default drawable is created on first request and then reused.
     */
    public Drawable getDefaultArtwork() {
        if (defaultAlbumArt == null) {
            defaultAlbumArt = VectorDrawableCompat.create(context.getResources(), R.drawable.default_album_artwork, null);
        }
        return defaultAlbumArt;
    }

    public Drawable getDefaultArtwork2x() {
        if (defaultAlbumArt2x == null) {
            defaultAlbumArt2x = VectorDrawableCompat.create(context.getResources(), R.drawable.default_album_artwork_2x, null);
        }
        return defaultAlbumArt2x;
    }

    public Drawable getDefaultArtistArtwork() {
        if (defaultArtistArt == null) {
            defaultArtistArt = VectorDrawableCompat.create(context.getResources(), R.drawable.default_artist_artwork, null);
        }
        return defaultArtistArt;
    }

    public Drawable getDefaultArtistArtwork2x() {
        if (defaultArtistArt2x == null) {
            defaultArtistArt2x = VectorDrawableCompat.create(context.getResources(), R.drawable.default_artist_artwork_2x, null);
        }
        return defaultArtistArt2x;
    }

    public Drawable getDefaultPodcastArtwork() {
        if (defaultPodcastArt == null) {
            defaultPodcastArt = VectorDrawableCompat.create(context.getResources(), R.drawable.default_podcast_artwork, null);
        }
        return defaultPodcastArt;
    }

    /**
     * Loads synchronously on the calling thread, including network reads for HTTP uris, which
     * Android rejects on the main thread.
     */
    public CacheDrawable getArtworkForItem(MediaItem item, int sizeHint) {
        String artUrl = getArtUri(item);
        if (artUrl == null) {
            return null;
        }

        return loadArtwork(artUrl, sizeHint);
    }

    /**
     * Returns a drawable carrying one in-use reference for the caller, from the cache or freshly
     * decoded, or null if decoding fails; sizeHint selects the cache, pool, file suffix and
     * downsampling.
     */
    public CacheDrawable loadArtwork(String uri, int sizeHint) {
        CacheDrawable cached = getCachedDrawable(uri, sizeHint);
        if (cached != null) {
            return cached;
        }

        InputStream inputStream = null;
        Bitmap bm = null;
        String artworkFile = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only large artwork is downsampled; medium artwork always decodes at full size.
        if (sizeHint == 1 && sampleSize > 1) {
            options.inSampleSize = sampleSize;
        } else {
            options.inSampleSize = 1;
        }
        // A bitmap must be mutable to serve later as inBitmap, so every decoded bitmap can go back
        // into the pool.
        options.inMutable = true;

        Stack inBitmapPool;
        synchronized (recycledPools) {
            inBitmapPool = (Stack) recycledPools.get(sizeHint);
        }
        synchronized (inBitmapPool) {
            if (!inBitmapPool.empty()) {
                SoftReference<Bitmap> sourceBitmap = (SoftReference<Bitmap>) inBitmapPool.pop();
                options.inBitmap = sourceBitmap.get();
            }
        }

        // Either file prefix becomes a local path, uris starting with http load from the network,
        // and anything else throws IllegalArgumentException before any I/O.
        if (uri.startsWith(NGMediaStore.fileUri)) {
            artworkFile = uri.substring(NGMediaStore.fileUri.length());
        } else if (uri.startsWith("file://")) {
            artworkFile = uri.substring("file://".length());
        } else if (!uri.startsWith("http")) {
            throw new IllegalArgumentException("unsupported uri: " + uri);
        }

        try {
            if (artworkFile != null) {
                // Local artwork is stored per size, e.g. path /x/a with size 512 reads /x/a-512.
                artworkFile = String.format(Locale.US, "%s-%d", artworkFile, artworkSizes[sizeHint]);
                bm = BitmapFactory.decodeFile(artworkFile, options);
            } else {
                URL url = new URL(uri);
                inputStream = url.openStream();
                bm = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception | Error e) {
            Log.e("ArtworkCache", "error decoding artwork", e);
        } finally {
            MiscUtils.closeQuietly(inputStream);
        }

        // A pooled bitmap that does not fit this image makes decodeStream throw and decodeFile
        // return null, so either way the image is decoded again into a new bitmap.
        if (bm == null && options.inBitmap != null) {
            options.inBitmap = null;
            inputStream = null;
            try {
                if (artworkFile != null) {
                    bm = BitmapFactory.decodeFile(artworkFile, options);
                } else {
                    inputStream = new URL(uri).openStream();
                    bm = BitmapFactory.decodeStream(inputStream, null, options);
                }
            } catch (Exception | Error e) {
                Log.e("ArtworkCache", "error decoding artwork", e);
            } finally {
                MiscUtils.closeQuietly(inputStream);
            }
        }

        if (bm == null) {
            Log.d("ArtworkCache", "error decoding artwork: " + artworkFile);
            return null;
        }

        // A fresh drawable starts with one pending hold for the cache and one in-use hold for the
        // caller.
        CacheDrawable cd = new CacheDrawable(context.getResources(), bm, uri, sizeHint);
        cd.setPending(true);
        cd.setInUse(true);
        BitmapLruCache cache;
        synchronized (caches) {
            cache = (BitmapLruCache)caches.get(sizeHint);
        }
        synchronized (cache) {
            // If another load stored the same key meanwhile, put replaces it and entryRemoved
            // releases the cache's hold on the older drawable.
            cache.put(normalizeUri(uri), cd);
        }

        return cd;
    }

    /**
     * The returned handle can only stop loads the worker has not yet started.
     */
    public AsyncOperation loadArtworkAsync(String uri, int sizeHint, Callback callback) {
        AsyncContext ac = new AsyncContext(uri, sizeHint, callback);
        workerHandler.sendMessage(workerHandler.obtainMessage(1, ac));
        return ac;
    }

    /**
     * Static accessors for the main handler and bitmap pools of a given instance.
     */
    public static Handler getMainHandler(ArtworkCache instance) {
        return instance.mainHandler;
    }

    public static List getRecycledPools(ArtworkCache instance) {
        return instance.recycledPools;
    }

    public boolean isCached(MediaItem item, int size) {
        String artUrl = getArtUri(item);
        if (artUrl == null) {
            return false;
        }

        return isCachedUri(artUrl, size);
    }

    /**
     * Looks up the normalized key without taking a reference, so nothing needs releasing, though
     * LruCache.get still marks the entry most recently used.
     */
    public final boolean isCachedUri(String uri, int size) {
        BitmapLruCache cache;
        synchronized (caches) {
            cache = (BitmapLruCache)caches.get(size);
        }
        synchronized (cache) {
            return cache.get(normalizeUri(uri)) != null;
        }
    }

    /**
     * Removal is queued to the main thread rather than done here, so it may finish after this
     * method returns.
     */
    public void evictArtwork(String uri) {
        mainHandler.sendMessage(mainHandler.obtainMessage(3, uri));
    }
}
