package com.valreVel.store;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The older store's feature list, cached as the features file it was read from (store-features.json
 * in the app's files). The cache holds for a day.
 */
public class FeatureStore {
    private static final String TAG = "FeatureStore";
    private static final String CACHE_FILE = "store-features.json";
    private static final long CACHE_TIME_MS = 24 * 60 * 60 * 1000L;

    /**
     * The cached features, or null when there is no readable cache.
     */
    public static ArrayList<Feature> getCachedFeatures(Context context) {
        final File file = context.getFileStreamPath(CACHE_FILE);
        if (!file.exists()) {
            return null;
        }

        try {
            return FeatureFetcher.parseStream(new FileInputStream(file));
        } catch (Exception e) {
            Log.e(TAG, "error reading feature cache", e);
            return null;
        }
    }

    /**
     * Keeps the features file as the cache and returns its features (null when it holds none).
     */
    public static ArrayList<Feature> cacheFeatures(Context context, InputStream in) {
        final File file = context.getFileStreamPath(CACHE_FILE);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e(TAG, "error writing feature cache", e);
            file.delete();
            return null;
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "close error", e);
            }
        }

        return getCachedFeatures(context);
    }

    public static boolean isCacheValid(Context context) {
        final File file = context.getFileStreamPath(CACHE_FILE);
        return file.exists() && System.currentTimeMillis() - file.lastModified() < CACHE_TIME_MS;
    }

    public static void invalidate(Context context) {
        context.getFileStreamPath(CACHE_FILE).delete();
    }

    /**
     * The features this install can use (FeatureCache.filterFeatures).
     */
    public static ArrayList<Feature> prepareFeatures(Context context, ArrayList<Feature> features) {
        return FeatureCache.filterFeatures(context, features);
    }
}
