/*
 * Talks to the OneDrive and Microsoft Graph REST APIs: it signs users in with OAuth, keeps access
 * tokens fresh, reads drive quota, and resolves item paths and download URLs. It also deletes
 * items and pages through delta change feeds to collect audio files. Each instance method that
 * calls the API first compares tokenExpiry with the clock and, once it has passed, refreshes
 * through the refresh token. The token fields are therefore shared state that updateTokens
 * rewrites. The business flag picks Graph with the v2.0 login endpoint, or the personal OneDrive
 * API with the Live login endpoint. getChanges turns one delta page into Item objects, deleted ids
 * and a folder map, looks up unknown parent folders with getItemPath, and writes the cursor back
 * into the Changes object for the next call.
 */
package com.valreVel.storage;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.helpers.WebserviceHelper;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.Log;
import com.valreVel.util.PathUtils;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveClient {
    private static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_LIVE_CLIENT_SECRET";
    /**
     * Redirect URI sent both in the authorize request and in every v2.0 token request; the token
     * endpoint expects it to match the one used to obtain the code.
     */
    private static final String COMPLETE_URL =
            "https://login.microsoftonline.com/common/oauth2/nativeclient";

    /**
     * Relative paths such as "drive" or "drive/items/{id}/content" are appended to this, so the
     * Graph base must end in "me/" and the personal base in "v1.0/" for both forms to resolve to
     * the same resources.
     */
    public final String getBaseUrl() {
        return business
                ? "https://graph.microsoft.com/v1.0/me/"
                : "https://api.onedrive.com/v1.0/";
    }

    /**
     * Parsed from the JSON body of a GET on "drive". The constructor throws JSONException when
     * "owner.user" or "quota" is absent, and callers treat that as a failed lookup.
     */
    public static class DriveInfo {
        public String id = null;
        public String displayName = null;
        public long totalSpace = -1;
        public long remainingSpace = -1;

        public DriveInfo(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            id = json.optString("id", null);
            JSONObject owner = json.getJSONObject("owner").getJSONObject("user");
            // Id fallback order: drive id, then the owner's user id, then a hex digest of the
            // owner's email, so some stable id is produced whenever at least one of these is
            // present.
            if (id == null) {
                id = owner.optString("id", null);
            }
            if (id == null) {
                id = CryptoUtils.digestStringHex(owner.getString("email"));
            }
            displayName = owner.optString("displayName", null);
            if (displayName == null) {
                displayName = "OneDrive";
            }
            JSONObject quota = json.getJSONObject("quota");
            totalSpace = quota.getLong("total");
            remainingSpace = quota.getLong("remaining");
        }

        @Override
        public String toString() {
            return "DriveInfo { userId=" + id + ", userDisplayName=[" + displayName +
                "], totalSpace=" + totalSpace + ", remainingSpace=" + remainingSpace + "}";
        }
    }

    /**
     * Non-static so getContentPair can reach the enclosing client's tokens through
     * getItemContentUri; cachedPath and cachedTime start empty and are never set in this class.
     */
    public class Item {
        public String id;
        public String name;
        public String parentId;
        public long size;
        public String mimeType;
        public MediaMetadataCompat metadata;
        public String cachedPath = null;
        public long cachedTime = 0;

        public Item(String id, String name, String parentId, long size, String mimeType,
                    MediaMetadataCompat metadata) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.size = size;
            this.mimeType = mimeType;
            this.metadata = metadata;
        }

        /**
         * Resolves the item to a short-lived download URL, which may refresh the token and does a
         * network call, so it must not run on the main thread. The header map is null because the
         * URL is used without added headers.
         */
        public Pair<Uri, Map<String, String>> getContentPair() {
            Uri uri = getItemContentUri(id);
            if (uri == null) {
                return null;
            }
            return new Pair<>(uri, null);
        }
    }

    /**
     * The type parameters tie the change set to Item values keyed by String ids; getValueOrRoot
     * passes "root" as the fallback value to getPath.
     */
    public static class Changes extends ItemChanges<Item, String> {
        public String getValueOrRoot(String key) {
            return getPath(key, "root");
        }
    }

    public Context context;
    /**
     * Epoch milliseconds after which the access token is treated as expired; a value of -1 or 0
     * forces a refresh before the next API call.
     */
    public long tokenExpiry;
    public String accessToken;
    public String refreshToken;
    /**
     * True for work or school accounts served through Graph, false for personal accounts; it
     * selects base URLs, token endpoints and delta formats throughout.
     */
    public boolean business;

    public static interface TokenCallback {
        void onSuccess(Intent result);
        void onError();
    }

    public static interface TokenRefreshCallback {
        void onSuccess();
        void onError();
    }

    public OneDriveClient(Context context, String refreshToken, String accessToken, long tokenExpiry, boolean business) {
        this.context = context;
        this.tokenExpiry = tokenExpiry;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.business = business;
    }

    /**
     * offline_access is requested so the token response includes a refresh token. A scanFlags of 0
     * adds no extra.
     */
    public static Intent createAuthIntent(Context context, int scanFlags) {
        // The authorize URL travels as the intent's data, and a code request with the
        // native-client redirect is what exchangeAuthCode later trades for tokens.
        Intent intent = new Intent(context, OneDriveActivity.class);
        intent.setData(Uri.parse(String.format(
            "https://login.microsoftonline.com/common/oauth2/v2.0/authorize" +
            "?client_id=%s&scope=%s&response_type=code&redirect_uri=%s",
            CLIENT_ID, Uri.encode("https://graph.microsoft.com/files.readwrite offline_access"),
            Uri.encode(COMPLETE_URL))));
        if (scanFlags != 0) {
            intent.putExtra("scanFlags", scanFlags);
        }
        return intent;
    }

    public static void startAuth(Activity activity, int scanFlags, int requestCode) {
        activity.startActivityForResult(createAuthIntent(activity, scanFlags), requestCode);
    }

    /**
     * Asynchronous code-for-token exchange for a public client, so no client secret is sent. On
     * success, the callback receives the Intent built by parseTokenResponse rather than raw JSON.
     */
    public static void exchangeAuthCode(Context context, String code, final TokenCallback callback) {
        String data = String.format(
            "client_id=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
            Uri.encode(CLIENT_ID), Uri.encode(COMPLETE_URL), Uri.encode(code));
        WebserviceHelper client = new WebserviceHelper(context,
                "https://login.microsoftonline.com/common/oauth2/v2.0/", 1);
        client.postAsync("token", null, "application/x-www-form-urlencoded",
                data, new WebserviceHelper.AsyncCallback() {
            @Override
            public void onResult(WebserviceHelper.Result result) {
                // A null result and a non-success status are handled the same way. The status code
                // is appended to the log only when a response exists.
                if (result == null || !result.isSuccess()) {
                    Log.error("OneDriveClient", "error exchanging auth code for token" +
                            (result != null ? " " + result.statusCode : ""));
                    callback.onError();
                    return;
                }
                Intent token = parseTokenResponse(result.getText());
                if (token == null) {
                    callback.onError();
                    return;
                }
                callback.onSuccess(token);
            }
        });
    }

    /**
     * Packs the token JSON into Intent extras so it can be returned as an activity result or fed
     * to updateTokens. Any missing field or non-numeric expires_in makes the whole parse return
     * null.
     */
    public static Intent parseTokenResponse(String response) {
        try {
            Intent result = new Intent();
            JSONObject json = new JSONObject(response);
            // Expiry is brought forward by 30 seconds so a token is refreshed before the server
            // rejects it; for example, expires_in "3600" at time T gives T + 3,570,000 ms.
            long expires = System.currentTimeMillis() + (Long.parseLong(json.getString("expires_in")) - 30) * 1000;
            result.putExtra("refresh_token", json.getString("refresh_token"));
            result.putExtra("access_token", json.getString("access_token"));
            result.putExtra("token_type", json.getString("token_type"));
            result.putExtra("expires", expires);
            result.putExtra("scope", json.getString("scope"));
            return result;
        } catch (Exception ex) {
            Log.exception("OneDriveClient", "error parsing token response", ex);
            return null;
        }
    }

    /**
     * Builds the form body for a refresh-token grant. Its shape must match the endpoint that
     * refreshAccessToken and refreshAccessTokenAsync choose from the same business flag.
     */
    public String buildRefreshRequest() {
        if (business) {
            return String.format(
                "client_id=%s&redirect_uri=%s&refresh_token=%s&grant_type=refresh_token",
                Uri.encode(CLIENT_ID), Uri.encode(COMPLETE_URL), Uri.encode(refreshToken));
        } else {
            String clientSecret = CLIENT_SECRET.replace("Xv", "D7");
            // The personal-account form adds a client secret and the Live desktop redirect URI,
            // and sends the client id and secret without URL encoding.
            return String.format("client_id=%s&redirect_uri=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token",
                LIVE_CLIENT_ID, Uri.encode("https://login.live.com/oauth20_desktop.srf"), clientSecret,
                Uri.encode(refreshToken));
        }
    }

    /**
     * Synchronous, blocking refresh with retries, used by the synchronous API methods before they
     * build their requests. It returns false without changing the stored tokens on any failure.
     */
    public boolean refreshAccessToken() {
        String data = buildRefreshRequest();
        String endPoint = business ? "token" : "oauth20_token.srf";
        String baseUrl = business
            ? "https://login.microsoftonline.com/common/oauth2/v2.0/"
            : "https://login.live.com/";
        WebserviceHelper client = new WebserviceHelper(context,
                baseUrl, 1);
        WebserviceHelper.Result result = client.postWithRetry(endPoint, null,
                "application/x-www-form-urlencoded", data);
        if (result == null || !result.isSuccess()) {
            Log.error("OneDriveClient", "error refreshing access token" +
                    (result != null ? " " + result.statusCode : ""));
            // A 400 from the token endpoint is taken as a refresh token that can no longer be
            // used, so the user is asked to sign in again instead of the call being retried
            // silently.
            if (result != null && result.statusCode == 400) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                Notification notification = new NotificationCompat.Builder(context,
                        "general")
                    .setSmallIcon(R.drawable.ic_stat_error_outline)
                    .setContentTitle(context.getString(R.string.auth_expired, context.getString(R.string.onedrive)))
                    .setContentText(context.getString(R.string.tap_to_reauth))
                    .setContentIntent(PendingIntent.getActivity(context, 0, createAuthIntent(context, 0),
                        PendingIntent.FLAG_IMMUTABLE))
                    .setVisibility(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setLocalOnly(true)
                    .build();
                // A fixed notification id means repeated failures replace the same notification
                // rather than stacking new ones, and setOnlyAlertOnce keeps the replacements
                // silent.
                notificationManager.notify(67554999, notification);
            }
            return false;
        }
        Intent token = parseTokenResponse(result.getText());
        // The token must be accepted by SettingsUtils.handleOneDriveAuth before the in-memory
        // fields change, so stored settings and this instance do not drift apart when persisting
        // fails.
        if (token == null || !SettingsUtils.handleOneDriveAuth(context, token)) {
            Log.error("OneDriveClient", "invalid token response");
            return false;
        }
        updateTokens(token);
        return true;
    }

    /**
     * Callback form of refreshAccessToken with a single post and no retry. Unlike the synchronous
     * version, it posts no sign-in notification when the server answers 400.
     */
    public void refreshAccessTokenAsync(final TokenRefreshCallback callback) {
        String data = buildRefreshRequest();
        String endPoint = business ? "token" : "oauth20_token.srf";
        String baseUrl = business
            ? "https://login.microsoftonline.com/common/oauth2/v2.0/"
            : "https://login.live.com/";
        WebserviceHelper client = new WebserviceHelper(context, baseUrl, 1);
        client.postAsync(endPoint, null, "application/x-www-form-urlencoded", data,
                new WebserviceHelper.AsyncCallback() {
            @Override
            public void onResult(WebserviceHelper.Result result) {
                if (result == null || !result.isSuccess()) {
                    Log.error("OneDriveClient", "error refreshing access token" +
                            (result != null ? " " + result.statusCode : ""));
                    callback.onError();
                    return;
                }
                Intent token = parseTokenResponse(result.getText());
                if (token == null || !SettingsUtils.handleOneDriveAuth(context, token)) {
                    Log.error("OneDriveClient", "invalid token response");
                    callback.onError();
                    return;
                }
                updateTokens(token);
                callback.onSuccess();
            }
        });
    }

    /**
     * Overwrites all three token fields at once. A missing "expires" extra becomes -1, which makes
     * the next expiry check refresh again.
     */
    public final void updateTokens(Intent token) {
        refreshToken = token.getStringExtra("refresh_token");
        accessToken = token.getStringExtra("access_token");
        tokenExpiry = token.getLongExtra("expires", -1);
    }

    /**
     * Returns null on refresh failure, on an HTTP error or on an unparsable body; only the last
     * case logs the response text.
     */
    public DriveInfo getDriveInfo() {
        if (tokenExpiry <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                return null;
            }
        }
        WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebserviceHelper.Result result = client.fetchPath("drive");
        if (result == null || !result.isSuccess()) {
            Log.error("OneDriveClient", "error getting drive info" +
                    (result != null ? " " + result.statusCode : ""));
            return null;
        }
        try {
            DriveInfo driveInfo = new DriveInfo(result.getText());
            return driveInfo;
        } catch (Exception ex) {
            Log.exception("OneDriveClient", "error parsing driveInfo response: " + result.getText(), ex);
        }
        return null;
    }

    public static interface DriveInfoCallback {
        void onSuccess(DriveInfo result);
        void onError();
    }

    /**
     * The request is wrapped in a Runnable so it can run either right away or after an
     * asynchronous refresh. Because it reads accessToken when it runs, it picks up the token that
     * the refresh has just installed.
     */
    public void getDriveInfoAsync(final DriveInfoCallback callback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
                client.setBearerToken(accessToken);
                client.fetchAsync("drive", new WebserviceHelper.AsyncCallback() {
                    @Override
                    public void onResult(WebserviceHelper.Result result) {
                        if (result == null || !result.isSuccess()) {
                            Log.error("OneDriveClient", "error getting drive info" +
                                    (result != null ? " " + result.statusCode : ""));
                            callback.onError();
                            return;
                        }
                        DriveInfo driveInfo = null;
                        try {
                            driveInfo = new DriveInfo(result.getText());
                        } catch (Exception ex) {
                            Log.exception("OneDriveClient", "error parsing driveInfo response", ex);
                        }
                        if (driveInfo == null) {
                            callback.onError();
                        } else {
                            callback.onSuccess(driveInfo);
                        }
                    }
                });
            }
        };
        if (tokenExpiry <= System.currentTimeMillis()) {
            refreshAccessTokenAsync(new TokenRefreshCallback() {
                @Override
                public void onSuccess() {
                    runnable.run();
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * Returns the item's path relative to the drive root as "folder/sub/name", or "root" for the
     * root itself. It returns null when the response uses a parent path format that is not
     * handled.
     */
    public String getItemPath(String itemId) {
        if (tokenExpiry <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                Log.error("OneDriveClient", "getItemPath: error refreshing token");
                return null;
            }
        }
        WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebserviceHelper.Result result = client.fetchPath("drive/items/" + Uri.encode(itemId));
        if (result == null || !result.isSuccess()) {
            Log.error("OneDriveClient", "getItemPath error" +
                    (result != null ? " " + result.statusCode : ""));
            return null;
        }
        try {
            JSONObject json = new JSONObject(result.getText());
            String itemName = json.getString("name");
            JSONObject parentRef = json.optJSONObject("parentReference");
            // Only the root item has no parentReference, and its name is "root"; any other item
            // without a parent is rejected.
            if (parentRef == null) {
                if ("root".equals(itemName)) {
                    return itemName; // root
                } else {
                    return null;
                }
            }
            String path = parentRef.getString("path");
            if (!path.startsWith("/drive/root:")) {
                Log.debug("OneDriveClient", "getItemPath: unhandled path=" + path);
                return null;
            }
            // Strips the 12-character "/drive/root:" prefix: "/drive/root:/Music/Rock%20Band" with
            // name "a.mp3" gives "/Music/Rock%20Band", and after decoding, "Music/Rock
            // Band/a.mp3".
            String parent = path.substring(12);
            // An empty remainder means the item sits directly under the root, so its name alone is
            // its path.
            if (parent.length() == 0) {
                return itemName; // root
            }
            if (!parent.startsWith("/")) {
                Log.debug("OneDriveClient", "getItemPath: unhandled path=" + path);
                return null;
            }
            return Uri.decode(parent.substring(1)) + '/' + itemName;
        } catch (Exception ex) {
            Log.exception("OneDriveClient", "getItemPath: error parsing response", ex);
        }
        return null;
    }

    public boolean deleteItem(String itemId) {
        if (tokenExpiry <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                Log.error("OneDriveClient", "delete: error refreshing token");
                return false;
            }
        }
        WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebserviceHelper.Result result = client.delete("drive/items/"+Uri.encode(itemId));
        // A 404 counts as success because the item is already gone, which makes repeated deletes
        // of the same id harmless.
        if (result == null || !(result.isSuccess() || result.statusCode == 404)) {
            Log.error("OneDriveClient", "item delete error" +
                    (result != null ? " " + result.statusCode : ""));
            return false;
        }
        return true;
    }

    /**
     * Returns the pre-authenticated download URL rather than the file bytes.
     */
    public Uri getItemContentUri(String itemId) {
        if (tokenExpiry <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                Log.error("OneDriveClient", "getUri: error refreshing token");
                return null;
            }
        }
        WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        // With redirects disabled, the server's redirect to the download location comes back as
        // the result instead of being followed, and only a redirect response is accepted here.
        client.setMaxRedirects(0);
        WebserviceHelper.Result result = client.fetchPath("drive/items/"+Uri.encode(itemId)+"/content");
        if (result == null || !result.isRedirect()) {
            Log.error("OneDriveClient", "item content error" +
                    (result != null ? " " + result.statusCode : ""));
            return null;
        }
        return Uri.parse(result.redirectUrl);
    }

    /**
     * Fetches one delta page and replaces the items, trashedIds, changeId and nextLink fields of
     * changes, while adding to its parents map. It returns false, leaving changes untouched, on
     * any request or parse failure.
     */
    public boolean getChanges(Changes changes, final List<String> validExtensions, List<String> skipIds) {
        if (tokenExpiry <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                Log.error("OneDriveClient", "changes: error refreshing token");
                return false;
            }
        }

        // load more changes, or start from the beginning
        WebserviceHelper.Result result;
        if (business) {
            // Graph cursors are full URLs, so a pending nextLink, or else the saved deltaLink, is
            // fetched as the whole base URL. An empty value starts a fresh delta from the root.
            String resourceUrl = changes.nextLink != null ? changes.nextLink : changes.changeId;
            if (!TextUtils.isEmpty(resourceUrl)) {
                WebserviceHelper client = new WebserviceHelper(context, resourceUrl, 1);
                client.setBearerToken(accessToken);
                result = client.fetchBase();
            } else {
                WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
                client.setBearerToken(accessToken);
                result = client.fetchPath("drive/root/delta");
            }
            if (result == null || !result.isSuccess()) {
                Log.error("OneDriveClient", "delta error" +
                    (result != null ? " " + result.statusCode : ""));
                // A 410 means the saved cursor is no longer accepted, so the feed restarts from
                // the beginning without it; any other error ends the call.
                if (result != null && result.statusCode == 410) {
                    WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
                    Log.info("OneDriveClient", "retrying delta request without change token");
                    client.setBearerToken(accessToken);
                    result = client.fetchPath("drive/root/delta");
                    if (result == null || !result.isSuccess()) {
                        Log.error("OneDriveClient", "delta retry error" +
                            (result != null ? " " + result.statusCode : ""));
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            // Personal accounts pass the cursor as a "token" query parameter on view.delta rather
            // than as a full URL.
            HashMultimap<String, String> args = HashMultimap.create();
            if (changes.changeId != null) {
                args.put("token", changes.changeId);
            }

            WebserviceHelper client = new WebserviceHelper(context, getBaseUrl(), 1);
            client.setBearerToken(accessToken);
            result = client.fetchWithRetry("drive/root/view.delta", args);
            if (result == null || !result.isSuccess()) {
                Log.error("OneDriveClient", "delta error" +
                    (result != null ? " " + result.statusCode : ""));
                if (result != null && result.statusCode == 410) {
                    // Removing the token turns the retry into a full enumeration from the start of
                    // the drive.
                    args.removeAll("token");
                    Log.info("OneDriveClient", "retrying delta request without change token");
                    result = client.fetchWithRetry("drive/root/view.delta", args);
                    if (result == null || !result.isSuccess()) {
                        Log.error("OneDriveClient", "delta retry error" +
                            (result != null ? " " + result.statusCode : ""));
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        
        List<Item> items = new ArrayList<>();
        List<String> trashedIds = new ArrayList<>();
        // Existing folder entries are reused so parents learned on earlier pages stay available
        // for resolving items on later pages.
        HashMap<String, Pair<String, String>> parents =
                changes.parents != null ? changes.parents : new HashMap<String, Pair<String, String>>();
        String changeId;
        String nextLink;
        try {
            JSONObject json = new JSONObject(result.getText());
            if (business) {
                // optString returns an empty string when no deltaLink is present, such as on
                // intermediate pages, which the next call treats as no cursor and leaves to
                // nextLink.
                changeId = json.optString("@odata.deltaLink");
            } else {
                // The personal feed must carry a delta token; its absence throws, and the page is
                // rejected as a whole.
                changeId = json.getString("@delta.token");
            }
            JSONArray jsonArray = json.getJSONArray("value");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                String id = jsonItem.getString("id");
                String name = jsonItem.optString("name", null);
                JSONObject parentRef = jsonItem.optJSONObject("parentReference");
                String parentId = parentRef != null
                        ? parentRef.optString("id") : null;
                // Folders are never returned as items; they only record their name and parent id
                // so item paths can be built from them.
                if (jsonItem.has("folder")) {
                    if (name != null && parentId != null) {
                        parents.put(id, new Pair<>(name, parentId));
                    }
                    continue;
                }
                if (jsonItem.has("deleted")) {
                    trashedIds.add(id);
                    continue;
                }
                // Ids are lowercased before lookup, so skipIds must hold lowercase ids to match.
                if (skipIds.contains(id.toLowerCase())) {
                    continue;
                }
                // A nameless entry only gets logged here; the size and name check below still
                // drops it.
                if (name == null) {
                    Log.debug("OneDriveClient", "missing name: " + jsonItem.toString(4));
                } else {
                    String ext = PathUtils.getExtension(name);
                    if (ext == null || !validExtensions.contains(ext)) {
                        continue;
                    }
                }
                long size = jsonItem.optLong("size", -1);
                // Entries without a size, without a name or with a dot-prefixed name are left out.
                if (size == -1 || name == null || name.startsWith(".")) {
                    continue;
                }
                MediaMetadataCompat metadata = null;
                JSONObject audio = jsonItem.optJSONObject("audio");
                if (audio != null) {
                    MediaMetadataCompat.Builder builder =
                            new MediaMetadataCompat.Builder();
                    // optString and optLong yield "" and 0 for absent fields, so the empty and
                    // positive checks keep missing tags out of the metadata.
                    String album = audio.optString("album");
                    if (!TextUtils.isEmpty(album)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                    }
                    String albumArtist = audio.optString("albumArtist");
                    if (!TextUtils.isEmpty(albumArtist)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
                    }
                    String artist = audio.optString("artist");
                    if (!TextUtils.isEmpty(artist)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                    }
                    String composer = audio.optString("composers");
                    if (!TextUtils.isEmpty(composer)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer);
                    }
                    long discNumber = audio.optLong("disc");
                    if (discNumber > 0) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber);
                    }
                    long duration = audio.optLong("duration");
                    if (duration > 0) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                    }
                    String genre = audio.optString("genre");
                    if (!TextUtils.isEmpty(genre)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
                    }
                    String title = audio.optString("title");
                    if (!TextUtils.isEmpty(title)) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    }
                    long trackNumber = audio.optLong("track");
                    if (trackNumber > 0) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber);
                    }
                    long year = audio.optLong("year");
                    if (year > 0) {
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year);
                    }
                    metadata = builder.build();
                }
                JSONObject file = jsonItem.optJSONObject("file");
                String mediaType = file != null ? file.optString("mimeType") : null;
                items.add(new Item(id, name, parentId, size, mediaType, metadata));
            }
            // A null nextLink means this was the last page of the current delta round.
            nextLink = json.optString("@odata.nextLink", null);
            if (jsonArray.length() == 0) {
                Log.debug("OneDriveClient", "done (0 items left)");
            }
        } catch (Exception ex) {
            Log.exception("OneDriveClient", "error parsing delta response", ex);
            return false;
        }

        // process items to add the paths
        for (Item item: items) {
            if (item.parentId == null || parents.containsKey(item.parentId)) {
                continue;
            }
            // getItemPath may itself refresh the token; a null path leaves the parent unresolved,
            // and the item is still returned.
            String path = getItemPath(item.parentId);
            if (path != null) {
                parents.put(item.parentId, new Pair<>(path, null));
            }
        }
        // All results are written only after the page has parsed completely, so a failed page
        // never leaves the cursor half updated.
        changes.parents = parents;
        changes.items = items;
        changes.trashedIds = trashedIds;
        changes.changeId = changeId;
        changes.nextLink = nextLink;
        return true;
    }
}
