/*
 * Stand-in for the legacy support library's android.support.v4.util.LruCache, which the served
 * android-priority-jobqueue 2.0.1 uses at run time (NGPodcastProvider's JobManager). The support
 * library itself would put a second copy of AndroidX classes on the class path, so this hands the
 * work on to the served androidx.collection.LruCache.
 */
package android.support.v4.util;

public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
