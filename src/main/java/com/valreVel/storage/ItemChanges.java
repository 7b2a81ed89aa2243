/*
 * Holds one page of cloud storage changes plus the folder map that turns an id into a slash path.
 * nextLink drives paging through hasMore.
 */
package com.valreVel.storage;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;

public class ItemChanges<T, Z> {

    public HashMap parents = null; // folder id => (name, parent id)
    public List<T> items = null;
    public List<String> trashedIds = null;
    public Z changeId = null;
    public String nextLink = null;

    public String getPath(String fileId, String rootName) {
        return longestCommonPrefix(parents, fileId, rootName);
    }

    /**
     * Walks up parents from fileId, prepending each title. With a→(Music, r) and r→(My Drive,
     * null), fileId a gives /My Drive/Music, and rootName My Drive trims that to /Music; the root
     * alone gives /. An unknown fileId returns null.
     */
    public static String longestCommonPrefix(HashMap parents, String fileId, String rootName) {
        String path = "";
        String itemId = fileId;
        while (true) {
            Pair p = (Pair)parents.get(itemId);
            if (p == null) {
                break;
            }
            path = "/" + p.first + path;
            itemId = (String)p.second;
        }
        if (path.length() == 0) {
            return null;
        }
        if (rootName != null) {
            if (path.startsWith("/" + rootName)) {
                String suffix = path.substring(rootName.length() + 1);
                if (suffix.length() == 0) {
                    return "/";
                }
                return suffix;
            }
        }
        return path;
    }

    public boolean hasMore() {
        return nextLink != null;
    }
}
