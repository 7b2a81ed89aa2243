package com.valreVel.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map kept in access order that drops its least recently used entry once it holds more than
 * maxSize entries.
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V> {

    protected static final String TAG = "CacheMap";

    private final int maxSize;

    public CacheMap(int maxSize) {
        super(maxSize + 1, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
