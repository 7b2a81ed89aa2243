/*
 * Talks to the Google Drive v2 REST API for one Google account. It gets OAuth tokens through
 * GoogleAuthUtil, reads account quota, pages through the change feed, looks up folder metadata,
 * builds authorised download requests and moves files to trash. Each request first obtains a
 * token. fetchChanges, getFileInfo, getDownloadUri and trashFile block on network I/O, so they
 * belong on a background thread, while fetchAbout gets its token on a worker thread and reports
 * back on the caller's thread. fetchChanges fills a Changes object in place and uses cacheParents
 * and getFileInfo to complete each item's folder chain, so Changes can later turn a folder id into
 * a path.
 */
package com.valreVel.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.valreVel.helpers.WebserviceHelper;
import com.valreVel.util.Log;
import com.valreVel.util.PathUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.common.collect.HashMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveClient {

    public String accountName;
    public Context context;

    public GoogleDriveClient(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
    }

    /**
     * Builds paths relative to the Drive root: a chain that starts at a folder titled My Drive
     * loses that prefix. Change ids are longs.
     */
    public static class Changes extends ItemChanges<Item, Long> {
        public String getDrivePath(String fileId) {
            return super.getPath(fileId, "My Drive");
        }
    }

    /**
     * A non-folder file that passed the extension and exclusion filters. parentId is only the
     * first listed parent, and size is the Drive fileSize value.
     */
    public static class Item {
        public String id;
        public String title;
        public String parentId;
        public long size;

        public Item(String id, String title, String parentId, long size) {
            this.id = id;
            this.title = title;
            this.parentId = parentId;
            this.size = size;
        }
    }

    public static class About {
        /**
         * Each field is read with getString or getLong, so a response missing any of them throws
         * JSONException, which fetchAbout turns into onError.
         */
        public About(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            userName = o.getString("name");
            quotaTotal = o.getLong("quotaBytesTotal");
            quotaUsed = o.getLong("quotaBytesUsed");
            quotaUsedAggregate = o.getLong("quotaBytesUsedAggregate");
            quotaUsedInTrash = o.getLong("quotaBytesUsedInTrash");
        }

        @Override
        public String toString() {
            return String.format("About { name=[%s] quotaBytesTotal=%d quotaBytesUsedAggregate=%d }",
                    userName, quotaTotal, quotaUsedAggregate);
        }

        public String userName;
        public long quotaTotal;
        public long quotaUsed;
        public long quotaUsedAggregate;
        public long quotaUsedInTrash;
    }

    public interface AboutCallback {
        void onAbout(About about);
        void onError();
    }

    /**
     * Delivered through getTokenAsync on the thread that called it. onError may receive null when
     * the token came back empty.
     */
    public interface TokenCallback {
        void onToken(String token);
        void onError(Exception e);
    }

    /**
     * Works in two asynchronous hops. The token is fetched on a worker thread and delivered to
     * this thread's Handler, and then the about request runs through WebserviceHelper. Token
     * failures, HTTP failures and parse failures all end in callback.onError.
     */
    public void fetchAbout(final AboutCallback callback) {
        getTokenAsync(new TokenCallback() {
            @Override
            public void onToken(String token) {
                WebserviceHelper webservice = new WebserviceHelper(context, "https://www.googleapis.com/drive/v2/", 1);
                webservice.setBearerToken(token);
                webservice.fetchAsync("about", new WebserviceHelper.AsyncCallback() {
                    @Override
                    public void onResult(WebserviceHelper.Result result) {
                        if (result == null || !result.isSuccess()) {
                            Log.e("GoogleDriveClient", "about error" + (result != null ? " " + result.statusCode : ""));
                            callback.onError();
                        } else {
                            About about = null;
                            // Parsing is kept separate so a malformed body reports onError and
                            // returns before onAbout, which therefore never receives null.
                            try {
                                about = new About(result.getText());
                            } catch (Exception e) {
                                Log.exception("GoogleDriveClient", "error parsing about response", e);
                                callback.onError();
                                return;
                            }
                            callback.onAbout(about);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                callback.onError();
            }
        });
    }

    /**
     * Reads one page of the change feed. It overwrites items, trashedIds, changeId and nextLink on
     * changes, while parents keeps growing across calls. Callers loop while hasMore() and must
     * consume items after each call, because the next call replaces the list. It returns false
     * when there is no token or when the request or parsing fails; changeId and nextLink are then
     * unchanged, so the same page can be retried.
     */
    public boolean fetchChanges(Changes changes, List includedExtensions, List excludedFileIds) {
        String token = getTokenOrNull();
        if (TextUtils.isEmpty(token)) {
            return false;
        }

        WebserviceHelper.Result result;
        // A nextLink from the previous page already carries its query, so it is fetched as-is.
        // Otherwise a fresh request starts at changeId, or at the beginning of the feed when
        // changeId is null.
        if (changes.nextLink != null) {
            WebserviceHelper helper = new WebserviceHelper(context, changes.nextLink, 1);
            helper.setBearerToken(token);
            result = helper.fetchBase();
        } else {
            HashMultimap params = HashMultimap.create();
            if (changes.changeId != null) {
                params.put("startChangeId", String.valueOf(changes.changeId));
            }
            params.put("includeTeamDriveItems", "true");
            params.put("supportsTeamDrives", "true");
            // Team drive items are included, and a page holds at most 200 changes.
            params.put("maxResults", "200");
            WebserviceHelper helper = new WebserviceHelper(context, "https://www.googleapis.com/drive/v2/", 1);
            helper.setBearerToken(token);
            result = helper.fetchWithRetry("changes", params);
        }

        if (result == null || !result.isSuccess()) {
            Log.e("GoogleDriveClient", "changes error" + (result != null ? " " + result.statusCode : ""));
            // A 401 means the cached token was rejected. Clearing it makes the next requestToken
            // fetch a new token instead of returning the same stale one.
            if (result != null && result.statusCode == 401) {
                // token is invalid
                try {
                    GoogleAuthUtil.clearToken(context, token);
                } catch (Exception e) {
                    Log.exception("GoogleDriveClient", "error clearing token", e);
                }
            }
            return false;
        }
        ArrayList Items = new ArrayList();
        ArrayList trashedFileIds = new ArrayList();
        HashMap parents = changes.parents;
        if (parents == null) {
            parents = new HashMap();
        }
        long largestChangeId;
        String nextLink;
        try {
            JSONObject r = new JSONObject(result.getText());
            JSONArray items = r.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Deleted, explicitly trashed and trash-labelled entries all go to trashedFileIds
                // so the caller can drop them, and they are not examined further.
                if (item.has("deleted") && item.getBoolean("deleted")) {
                    String fileId = item.optString("fileId");
                    if (fileId != null) {
                        trashedFileIds.add(fileId);
                    }
                    continue;
                }
                JSONObject file = item.optJSONObject("file");
                // A change entry without a file object carries nothing to index and is skipped.
                if (file == null) {
                    Log.debug("GoogleDriveClient", "non-file object: " + item.toString(4));
                    continue;
                }
                String fileId = file.getString("id");
                // skip explicitly trashed files
                if (file.has("explicitlyTrashed") && file.getBoolean("explicitlyTrashed")) {
                    trashedFileIds.add(fileId);
                    continue;
                }
                JSONObject labels = file.optJSONObject("labels");
                if (labels != null && labels.has("trashed") && labels.getBoolean("trashed")) {
                    trashedFileIds.add(fileId);
                    continue;
                }
                String fileName = file.getString("title");
                String mimeType = file.optString("mimeType");
                JSONArray parentsJson = file.optJSONArray("parents");
                String parentId = null;
                // Only the first parent is kept, so a file listed in several folders is placed
                // under that one.
                if (parentsJson != null && parentsJson.length() > 0) {
                    JSONObject parent = parentsJson.getJSONObject(0);
                    parentId = parent.optString("id");
                }
                // Folders are recorded in parents as (title, parent id) for building paths and
                // never become items. A folder without a parent is not stored here.
                if ("application/vnd.google-apps.folder".equals(mimeType)) {
                    if (parentId != null) {
                        parents.put(fileId, new Pair(fileName, parentId));
                    }
                } else if (!excludedFileIds.contains(fileId.toLowerCase())) {
                    String extension = PathUtils.getExtension(fileName);
                    if (extension != null && includedExtensions.contains(extension)) {
                        // A file without fileSize gets the default -1 and is left out, even when
                        // its extension matches.
                        long size = file.optLong("fileSize", -1);
                        if (size != -1) {
                            Items.add(new Item(fileId, fileName, parentId, size));
                        }
                    }
                }
            }
            // largestChangeId is read only after the whole page has parsed. If it is missing, the
            // page is aborted like any other parse error.
            largestChangeId = r.getLong("largestChangeId");
            nextLink = r.optString("nextLink", null);
        } catch (Exception e) {
            Log.exception("GoogleDriveClient", "error parsing changes response", e);
            return false;
        }
        // For each item, walks up its folders so every ancestor ends up in parents. Unknown
        // ancestors are fetched one request at a time through getFileInfo, which makes this loop
        // the costly part of a page.
        Iterator iterator = Items.iterator();
        // resolve the full parent chain of each item
        while (iterator.hasNext()) {
            Item i = ((Item) iterator.next());
            cacheParents(i.parentId, parents);
        }

        changes.parents = parents;
        changes.items = Items;
        changes.trashedIds = trashedFileIds;
        // The next feed request starts after the largest change seen; for example, largestChangeId
        // 4815 gives a next startChangeId of 4816. A non-null nextLink still takes precedence on
        // the next call.
        changes.changeId = largestChangeId + 1;
        changes.nextLink = nextLink;
        return true;
    }

    /**
     * Returns (title, first parent id) for one file or folder, with a null parent when the parents
     * array is empty. It returns null on a token, HTTP or parse failure, and a missing parents
     * array counts as a parse failure.
     */
    public Pair getFileInfo(String fileId) {
        String token = getTokenOrNull();
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        WebserviceHelper helper = new WebserviceHelper(context, "https://www.googleapis.com/drive/v2/", 1);
        helper.setBearerToken(token);
        WebserviceHelper.Result result = helper.fetchPath("files/" + Uri.encode(fileId));
        if (result == null || !result.isSuccess()) {
            Log.e("GoogleDriveClient", "get file error" + (result != null ? " " + result.statusCode : ""));
            return null;
        }
        try {
            JSONObject f = new JSONObject(result.getText());
            String fileName = f.getString("title");
            JSONArray jsonArray = f.getJSONArray("parents");
            String parentId = jsonArray.length() > 0 ? jsonArray.getJSONObject(0).optString("id") : null;
            return new Pair(fileName, parentId);
        } catch (Exception e) {
            Log.exception("GoogleDriveClient", "getFile: error parsing response", e);
            return null;
        }
    }

    /**
     * Follows parent ids upward from parentId, using cached pairs where present and fetching the
     * rest, and stores each pair in parents. It stops at a pair whose parent is null, or silently
     * on a failed fetch. After a failed fetch the chain stays incomplete, so a path built later
     * begins at the last folder that could be resolved.
     */
    public void cacheParents(String parentId, HashMap parents) {
        while (parentId != null) {
            Pair p;
            if (parents.containsKey(parentId)) {
                p = (Pair) parents.get(parentId);
            } else {
                p = getFileInfo(parentId);
            }
            if (p == null) {
                return;
            }
            parents.put(parentId, p);
            parentId = (String) p.second;
        }
    }

    /**
     * Blocks on Google Play services. When the user must grant consent, the recovery intent is
     * started as a new task, because context need not be an activity. The exception is still
     * thrown, so this call fails, and a later call can succeed once consent is given.
     */
    public final String requestToken() throws GoogleAuthException, IOException {
        try {
            String token = GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/drive", null);
            return token;
        } catch (UserRecoverableAuthException e) {
            Intent recover = e.getIntent();
            recover.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(recover);
            throw e;
        }
    }

    public void getTokenAsync(final TokenCallback callback) {
        // Created on the calling thread, so that thread needs a Looper and receives both
        // callbacks. requestToken runs on a new thread because it blocks.
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String token = requestToken();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty token is treated as a failure and reported with a null
                            // exception.
                            if (TextUtils.isEmpty(token)) {
                                callback.onError(null);
                            } else {
                                callback.onToken(token);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.exception("GoogleDriveClient", "getTokenAsync error", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * The synchronous form used by the blocking methods. Any failure, including the consent case,
     * is logged and turned into null.
     */
    public final String getTokenOrNull() {
        try {
            String token = requestToken();
            return token;
        } catch (Exception e) {
            Log.exception("GoogleDriveClient", "error getting token", e);
            return null;
        }
    }

    /**
     * Does not download anything. It returns a direct media URL plus an Authorization header for
     * the caller to use, or null when no token could be obtained.
     */
    public Pair<Uri, Map<String, String>> getDownloadUri(String fileId) {
        String token = getTokenOrNull();
        if (token == null) {
            Log.e("GoogleDriveClient", "getUri: error getting token");
            return null;
        }
        Uri uri = Uri.parse("https://www.googleapis.com/drive/v2/files/" + Uri.encode(fileId) + "?alt=media");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return new Pair<>(uri, headers);
    }

    public boolean trashFile(String fileId) {
        String token = getTokenOrNull();
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        WebserviceHelper helper = new WebserviceHelper(context, "https://www.googleapis.com/drive/v2/", 1);
        helper.setBearerToken(token);
        WebserviceHelper.Result result = helper.post("files/" + Uri.encode(fileId) + "/trash");
        // A 404 counts as success, since the file is already gone, which is the outcome trashing
        // aims for.
        if (result == null || (!result.isSuccess() && result.statusCode != 404)) {
            Log.e("GoogleDriveClient", "trash error" + (result != null ? " " + result.statusCode : ""));
            return false;
        }
        return true;
    }
}
