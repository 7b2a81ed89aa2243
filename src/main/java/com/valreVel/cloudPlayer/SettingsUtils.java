/*
 * Reads and writes the app's user settings through PrefUtils, and mirrors the keys listed in
 * settingTypes to a per-user Firestore document. Typed setters go through saveBooleanSetting,
 * saveIntSetting, saveStringSetting or saveStringSetSetting, which write locally first and then
 * call pushSettingToCloud. syncCloudSettings does a one-time pull of the cloud document, or seeds
 * it from local prefs when it is absent. For Dropbox, OneDrive and Google Drive it stores
 * credentials, builds a client lazily into a static field that the disconnect methods reset, and
 * records links and unlinks in the Firebase Realtime Database through syncAccount. Several getters
 * only return true when the stored flag and a PremiumUtils access check both pass.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.androidPlayer.R;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.models.Account;
import com.valreVel.storage.GoogleDriveClient;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SystemUtils;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for Settings
 */
public class SettingsUtils {

    /**
     * Copies App.isClassicPlayer. It decides whether navKeys holds the podcasts entry and whether
     * getAvailableScreens trims the resource list.
     */
    public static final boolean fullVersion = App.isClassicPlayer;

    /**
     * navKeys and navIds are parallel arrays: the same index pairs a screen key with its
     * navigation menu id. Both are filled in the static block below.
     */
    public static final String[] navKeys;
    public static final int[] navIds;

    /**
     * Registry of the keys that syncCloudSettings pulls and pushes, each mapped to the value class
     * that picks the matching PrefUtils getter or setter. A pulled key missing from this map is
     * skipped. It is a raw HashMap, so readers cast the values to Class.
     */
    public static final HashMap settingTypes = new HashMap();

    public static int getGridColumnsLandscape(Context ctx) {
        return getGridColumnsOrDefault(ctx, "GridColumnsL", true);
    }

    /**
     * A null id removes only GoogleDriveUserId and leaves GoogleDriveLinked as it was. A non-null
     * id also marks the drive as linked and records the account under type 3 in the Realtime
     * Database.
     */
    public static void setGoogleDriveUserId(Context ctx, String userid) {
        if (userid == null) {
            PrefUtils.removePref(ctx, "GoogleDriveUserId");
        } else {
            PrefUtils.setStringPref(ctx, "GoogleDriveUserId", userid);

            PrefUtils.setBooleanPref(ctx, "GoogleDriveLinked", true);

            Account account = new Account(3, userid);
            syncAccount(account, false);
        }
    }

    static {
        // Sized 10 when podcasts is included and 9 otherwise. index is incremented after every
        // entry, so "videos" always lands in the last slot: index 9 in the full version, index 8
        // otherwise.
        navKeys = new String[fullVersion ? 10 : 9];
        navIds = new int[navKeys.length];

        int index = 0;
        navKeys[index] = "albums";
        navIds[index] = R.id.nav_albums;

        index++;
        navKeys[index] = "artists";
        navIds[index] = R.id.nav_artists;
        index++;
        navKeys[index] = "playlists";
        navIds[index] = R.id.nav_playlists;
        index++;
        navKeys[index] = "folders";
        navIds[index] = R.id.nav_folders;
        index++;
        navKeys[index] = "songs";
        navIds[index] = R.id.nav_songs;
        index++;
        navKeys[index] = "genres";
        navIds[index] = R.id.nav_genres;
        index++;
        navKeys[index] = "composers";
        navIds[index] = R.id.nav_composers;
        index++;
        navKeys[index] = "radio";
        navIds[index] = R.id.nav_radio;
        index++;
        if (fullVersion) {
            navKeys[index] = "podcasts";
            navIds[index] = R.id.nav_podcasts;
            index++;
        }
        navKeys[index] = "videos";
        navIds[index] = R.id.nav_videos;

        // Types used when converting between Firestore values and prefs. Keys not listed here,
        // such as PlaybackSpeed or AirSyncEnabled, stay local only.
        settingTypes.put("DownloadArtwork", Boolean.class);
        settingTypes.put("StreamingCache", Integer.class);
        settingTypes.put("LockPlayer", Boolean.class);
        settingTypes.put("DefaultScreen", String.class);
        settingTypes.put("EnabledScreens", String[].class);
        settingTypes.put("AppTheme", String.class);
        settingTypes.put("GridColumnsP", Integer.class);
        settingTypes.put("GridColumnsL", Integer.class);
        settingTypes.put("PortraitLock", Boolean.class);
        settingTypes.put("DefaultToListView", Boolean.class);
        settingTypes.put("FlatGrid", Boolean.class);
        settingTypes.put("GaplessPlayback", Boolean.class);
        settingTypes.put("LoudnessNorm", Boolean.class);
        settingTypes.put("RespectAudioDucking", Boolean.class);
        settingTypes.put("RespectAudioFocus", Boolean.class);
        settingTypes.put("HeadsetAutoplay", Boolean.class);
        settingTypes.put("BluetoothAutoplay", Boolean.class);
        settingTypes.put("LastFmScrobble", Boolean.class);
        settingTypes.put("Bookmarking", Boolean.class);
        settingTypes.put("BookmarkThreshold", Integer.class);
        settingTypes.put("PodcastDownloadCount", Integer.class);
        settingTypes.put("PodcastRefreshInterval", Integer.class);
    }

    public static int getGridColumnsPortrait(Context ctx) {
        return getGridColumnsOrDefault(ctx, "GridColumnsP", false);
    }

    /**
     * Both orientations are saved together, and each value goes through saveIntSetting, so each
     * also gets its own cloud push.
     */
    public static void setGridColumns(Context ctx, int portrait, int landscape) {
        saveIntSetting(ctx, "GridColumnsP", portrait);
        saveIntSetting(ctx, "GridColumnsL", landscape);
    }

    public static boolean isHeadsetAutoplay(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "HeadsetAutoplay", false);
    }

    public static void setHeadsetAutoplay(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "HeadsetAutoplay", status);
    }

    public static boolean isLastFmScrobble(Context ctx) {
        // Only runs while the user has never set the value. The first installed scrobbler package
        // turns the setting on and persists it, which also pushes it to the cloud, so later calls
        // just read the pref. If none of the packages is installed, nothing is saved and the
        // package check repeats on every call.
        if (!PrefUtils.existsInCacheOrPrefs(ctx, "LastFmScrobble")) {
            String[] lastFmESApps = {"fm.last.android", "com.adam.aslfms", "fr.outadev.lastfm.scrobb"};

            for (String app : lastFmESApps) {
                if (SystemUtils.isPackageInstalled(ctx, app)) {
                    setLastFmScrobble(ctx, true);
                    return true;
                }
            }
        }

        return PrefUtils.getCachedBoolean(ctx, "LastFmScrobble", false);
    }

    /**
     * The local write comes first. The cloud push quietly does nothing when hasTwistpass is false
     * or no Firebase user is signed in, so the local value holds either way.
     */
    public static void saveIntSetting(Context ctx, String key, int value) {
        PrefUtils.setIntPref(ctx, key, value);
        pushSettingToCloud(ctx, key, value);
    }

    public static boolean isDefaultToListView(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "DefaultToListView", false);
    }

    public static void setLastFmScrobble(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "LastFmScrobble", status);
    }

    public static boolean isLocalMediaImport(Context ctx) {
        // Reads from prefs rather than the cache, and defaults to true when unset.
        return PrefUtils.getBooleanFromPrefs(ctx, "LocalMediaImport", true);
    }

    public static void setDefaultToListView(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "DefaultToListView", status);
        // After the global default changes, PrefUtils cache entries under these per-screen
        // prefixes are cleared so they are not served stale.
        PrefUtils.clearCacheWithPrefixes(ctx, new String[]{
                "AlbumsListView", "ArtistsListView", "PlaylistsListView"});
    }

    public static boolean isLockPlayer(Context ctx) {
        // The stored flag alone is not enough: the player must also be the classic variant, or
        // PremiumUtils.isAdsRestricted must be true.
        return (PrefUtils.getCachedBoolean(ctx, "LockPlayer", false)) && (App.isClassicPlayer ||
                PremiumUtils.isAdsRestricted(ctx));
    }

    public static void setLocalMediaImport(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "LocalMediaImport", status);
    }

    public static boolean isLoudnessNorm(Context ctx) {
        // The stored flag only counts while PremiumUtils.hasLoudnessAccess is true, so losing
        // access turns the effect off without erasing the pref.
        return (PrefUtils.getCachedBoolean(ctx, "LoudnessNorm", false)) && (
                PremiumUtils.hasLoudnessAccess(ctx));
    }

    public static void setLockPlayer(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "LockPlayer", status);
    }

    public static boolean isDownloadedOnly(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "DownloadedOnly", false);
    }

    public static void setLoudnessNorm(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "LoudnessNorm", status);

        // The builder starts from the current config so the equalizer settings are kept. Without
        // EQ access, getSuperSoundConfig returns a fresh default, so the saved config then carries
        // only these loudness values.
        SuperSoundProcessor.Config.Builder builder = new SuperSoundProcessor.Config.Builder(
                getSuperSoundConfig(ctx));
        // Turning the feature on sets three fixed loudness parameters (-16.0, 11.0, -1.5). Turning
        // it off sets all three to 0.0.
        builder.setLoudnorm(status ? -16.0 : 0.0, status ? 11.0 : 0.0, status ? -1.5 : 0.0);

        // Persists the config as JSON, replaces the cached superSoundConfig and broadcasts
        // SuperSoundConfigChanged, so playback picks up the new loudness values.
        setSuperSoundConfig(ctx, builder.build());

        if (status) {
            App.logEvent(ctx, "dt_loudness_enabled");
        }
    }

    public static String getOneDriveAccountName(Context ctx) {
        return PrefUtils.getCachedString(ctx, "OneDriveAccountName", null);
    }

    public static void setDownloadedOnly(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "DownloadedOnly", status);
    }

    public static String getOneDriveChangeToken(Context ctx, String userid) {
        return PrefUtils.getCachedString(ctx, oneDriveChangeTokenKey(userid), null);
    }

    public static void setOneDriveAccountName(Context ctx, String name) {
        PrefUtils.setStringPref(ctx, "OneDriveAccountName", name);
    }

    /**
     * Builds one pref key per account, for example "abc" gives "OneDriveChangeToken-abc". A null
     * id is concatenated as the text "null".
     */
    public static String oneDriveChangeTokenKey(String userid) {
        return "OneDriveChangeToken-" + userid;
    }

    public static void setOneDriveChangeToken(Context ctx, String userid, String token) {
        String key = oneDriveChangeTokenKey(userid);
        // A null token deletes the key, so getOneDriveChangeToken returns null again.
        if (token == null) {
            PrefUtils.removePref(ctx, key);
        } else {
            PrefUtils.setStringPref(ctx, key, token);
        }
    }

    /**
     * Cached client shared by every caller. disconnectOneDrive and handleOneDriveAuth set it back
     * to null so that the next getOneDriveClient rebuilds it from prefs.
     */
    public static OneDriveClient oneDriveClient = null;

    public static OneDriveClient getOneDriveClient(Context ctx) {
        // Built once from the stored tokens; expires defaults to -1 and graphApi to false when
        // they are absent. With no refresh token it returns null and tries again on the next call.
        if (oneDriveClient == null) {
            String refreshToken = PrefUtils.getCachedString(ctx, "OneDriveRefreshToken", null);
            String accessToken = PrefUtils.getCachedString(ctx, "OneDriveAccessToken", null);
            long expires = PrefUtils.getCachedLong(ctx, "OneDriveExpires", -1L);
            boolean graphApi = PrefUtils.getCachedBoolean(ctx, "OneDriveGraphApi", false);
            if (refreshToken != null) {
                oneDriveClient = new OneDriveClient(ctx, refreshToken, accessToken, expires, graphApi);
            }
        }
        return oneDriveClient;
    }

    public static void setOneDriveUserId(Context ctx, String userid) {
        // A null id removes only OneDriveUserId; the token prefs are cleared separately by
        // disconnectOneDrive.
        if (userid == null) {
            PrefUtils.removePref(ctx, "OneDriveUserId");
        } else {
            PrefUtils.setStringPref(ctx, "OneDriveUserId", userid);
            // The account is synced only if a refresh token is already stored. handleOneDriveAuth
            // syncs only if the user id is already stored, so whichever of the two runs second
            // performs the sync.
            String refreshToken = PrefUtils.getCachedString(ctx, "OneDriveRefreshToken", null);
            if (!TextUtils.isEmpty(refreshToken)) {
                Account account = new Account(2, userid);
                account.refreshToken = refreshToken;
                syncAccount(account, false);
            }
        }
    }

    public static String getOneDriveUserId(Context ctx) {
        return PrefUtils.getCachedString(ctx, "OneDriveUserId", null);
    }

    public static void setPlaybackSpeed(Context ctx, float speed) {
        PrefUtils.setFloatPref(ctx, "PlaybackSpeed", speed);
    }

    public static float getPlaybackSpeed(Context ctx) {
        // Defaults to 1.0 (normal speed) when unset.
        return PrefUtils.getCachedFloat(ctx, "PlaybackSpeed", 1.0F);
    }

    public static void setPlaylistAutoImport(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "PlaylistAutoImport", status);
    }

    public static boolean isPlaylistAutoImport(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "PlaylistAutoImport", false);
    }

    public static void setPodcastDownloadCount(Context ctx, int count) {
        saveIntSetting(ctx, "PodcastDownloadCount", count);
    }

    public static int getPodcastDownloadCount(Context ctx) {
        // Defaults to 1 when unset.
        return PrefUtils.getCachedInt(ctx, "PodcastDownloadCount", 1);
    }

    public static void setPodcastRefreshInterval(Context ctx, int interval) {
        saveIntSetting(ctx, "PodcastRefreshInterval", interval);
    }

    public static int getPodcastRefreshInterval(Context ctx) {
        // Defaults to 12 when unset.
        return PrefUtils.getCachedInt(ctx, "PodcastRefreshInterval", 12);
    }

    public static void setPortraitLock(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "PortraitLock", status);
    }

    public static boolean isPortraitLock(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "PortraitLock", false);
    }

    public static void setRememberShuffle(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "RememberShuffle", status);
    }

    public static boolean isRememberShuffle(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "RememberShuffle", false);
    }

    public static void setRespectAudioDucking(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "RespectAudioDucking", status);
    }

    public static boolean isRespectAudioDucking(Context ctx) {
        // Defaults to true when unset, as does RespectAudioFocus below.
        return PrefUtils.getCachedBoolean(ctx, "RespectAudioDucking", true);
    }

    public static void setRespectAudioFocus(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "RespectAudioFocus", status);
    }

    public static boolean isRespectAudioFocus(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "RespectAudioFocus", true);
    }

    public static void setSkipSilence(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "SkipSilence", status);
    }

    public static String[] getAvailableScreens(Context ctx) {
        // The full version returns the resource array unchanged. Otherwise the second-to-last name
        // is dropped and the last one is kept: for names [a, b, c], copyOf gives [a, b], then slot
        // 1 is overwritten with c, giving [a, c].
        String[] names = ctx.getResources().getStringArray(R.array.Ascreens);
        if (fullVersion) {
            return names;
        }
        String[] restricted = Arrays.copyOf(names, names.length - 1);
        restricted[(restricted.length - 1)] = names[(names.length - 1)];

        return restricted;
    }

    public static void setStreamingCacheSize(Context ctx, int size) {
        // The value is saved before the StreamingCacheSizeChanged broadcast, so receivers read the
        // new size.
        saveIntSetting(ctx, "StreamingCache", size);

        Intent intent = new Intent("StreamingCacheSizeChanged");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static boolean isSkipSilence(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "SkipSilence", false);
    }

    public static void saveStringSetting(Context ctx, String key, String value) {
        PrefUtils.setStringPref(ctx, key, value);
        pushSettingToCloud(ctx, key, value);
    }

    public static int getStreamingCacheSize(Context ctx) {
        // Defaults to 100 when unset.
        return PrefUtils.getCachedInt(ctx, "StreamingCache", 100);
    }

    public static void saveStringSetSetting(Context ctx, String key, Set<String> values) {
        PrefUtils.setStringSetPref(ctx, key, values);
        // The set is sent as a list in the cloud document. syncCloudSettings turns it back into a
        // set when it pulls.
        pushSettingToCloud(ctx, key, Arrays.asList(values.toArray()));
    }

    /**
     * Cached config: null until the first read made with EQ access, and replaced by
     * setSuperSoundConfig.
     */
    public static SuperSoundProcessor.Config superSoundConfig = null;

    public static SuperSoundProcessor.Config getSuperSoundConfig(Context ctx) {
        // Without EQ access, every call builds a fresh default config and leaves both the cache
        // and the stored JSON untouched.
        if (!PremiumUtils.hasEqAccess(ctx)) {
            return new SuperSoundProcessor.Config.Builder().build();
        }
        if (superSoundConfig == null) {
            String json = PrefUtils.getCachedString(ctx, "SuperSoundConfig", null);
            // A missing pref, or a fromJson result of null, falls back to a default-built config,
            // so callers with access always get a non-null value.
            superSoundConfig = ((json == null) ? null : SuperSoundProcessor.Config.fromJson(json));
            if (superSoundConfig == null) {
                superSoundConfig = new SuperSoundProcessor.Config.Builder().build();
            }
        }
        return superSoundConfig;
    }

    public static void setSuperSoundConfig(Context ctx, SuperSoundProcessor.Config config) {
        PrefUtils.setStringPref(ctx, "SuperSoundConfig", config.toJson());
        superSoundConfig = config;

        Intent intent = new Intent("SuperSoundConfigChanged");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static boolean canDownloadArtwork(Context ctx) {
        // Wi-Fi always qualifies. On any other network, the stored DownloadArtwork flag decides.
        return (NetUtils.isWifiConnected(ctx)) || (isDownloadArtwork(ctx));
    }

    /**
     * Network use for imports, downloads and streaming follows the cellular data setting
     * (stored as DownloadArtwork): always allowed on Wi-Fi, on other networks only when it is on.
     */
    public static boolean canUseData(Context ctx) {
        return canDownloadArtwork(ctx);
    }

    public static boolean isDownloadNetworkAllowed(Context ctx) {
        return canUseData(ctx);
    }

    public static boolean isStreamingAllowed(Context ctx) {
        return canUseData(ctx);
    }

    public static boolean isPinnedSyncEnabled(Context ctx) {
        // Defaults to true when unset.
        return PrefUtils.getCachedBoolean(ctx, "PinnedSync", true);
    }

    /**
     * True when the stored config has an effect to apply: the equalizer or loudness normalization.
     */
    public static boolean isSuperSoundEnabled(Context ctx) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(ctx);
        return config.isEqEnabled() || config.hasLoudnorm();
    }

    public static boolean isDownloadArtwork(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "DownloadArtwork", false);
    }

    public static void setDownloadArtwork(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "DownloadArtwork", status);
    }

    public static void disconnectDropbox(Context ctx) {
        // The user id is read before the credential prefs are removed, and the Realtime Database
        // entry is deleted only when an id is stored.
        String userid = getDropboxUserId(ctx);
        if (!TextUtils.isEmpty(userid)) {
            Account account = new Account(1, userid);
            syncAccount(account, true);
        }
        PrefUtils.removePrefs(ctx, new String[] {
                "DropboxCredential", "DropboxAccessKey", "DropboxAccessSecret", "DropboxAccountName"});

        // Drops the cached client. With the credential prefs gone, getDropboxClient then returns
        // null.
        dropboxClient = null;
    }

    public static String getUserEmail(Context ctx) {
        return PrefUtils.getCachedString(ctx, "UserEmail", null);
    }

    public static void setUserEmail(Context ctx, String email) {
        PrefUtils.setStringPref(ctx, "UserEmail", email);
    }

    public static void disconnectGoogleDrive(Context ctx) {
        String userid = getGoogleDriveUserId(ctx);
        if (!TextUtils.isEmpty(userid)) {
            Account account = new Account(3, userid);
            syncAccount(account, true);
        }
        PrefUtils.removePrefs(ctx, new String[] {
                "GoogleDriveAccountName", "GoogleDriveLinked"});
        googleDriveClient = null;
    }

    public static boolean isAnyCloudLinked(Context ctx) {
        // True if any one of the three services is linked.
        return (isDropboxLinked(ctx)) ||
                (isOneDriveLinked(ctx)) ||
                (isGoogleDriveLinked(ctx));
    }

    public static void setUserName(Context ctx, String name) {
        PrefUtils.setStringPref(ctx, "UserName", name);
    }

    public static void disconnectOneDrive(Context ctx) {
        String userid = getOneDriveUserId(ctx);
        if (!TextUtils.isEmpty(userid)) {
            Account account = new Account(2, userid);
            syncAccount(account, true);
        }
        PrefUtils.removePrefs(ctx, new String[] {
                "OneDriveRefreshToken", "OneDriveAccessToken",
                "OneDriveExpires",
                "OneDriveGraphApi", "OneDriveAccountName"});

        oneDriveClient = null;
    }

    public static boolean isDropboxLinked(Context ctx) {
        // Counts as linked when a serialized DbxCredential is stored, or when both the access key
        // and the access secret are stored.
        return (PrefUtils.getCachedString(ctx, "DropboxCredential", null) != null) ||
                ((PrefUtils.getCachedString(ctx, "DropboxAccessKey", null) != null) && (PrefUtils.getCachedString(ctx, "DropboxAccessSecret", null) != null));
    }

    public static void storeAccount(Context ctx, Account account) {
        // Writes the credentials from an Account into local prefs. It does not call syncAccount.
        // An empty user id is logged and nothing is stored.
        if (TextUtils.isEmpty(account.userid)) {
            Log.e("SettingsUtils", "storeAccount: null userid");
            return;
        }
        // 1 = Dropbox, 2 = OneDrive, 3 = Google Drive
        switch (account.type) {
            case 1:
                // Dropbox requires an access token. Without one the method returns before writing
                // any pref.
                String accessToken = account.getAccessToken();
                String refreshToken = account.getRefreshToken();
                if (TextUtils.isEmpty(accessToken)) {
                    Log.e("SettingsUtils", "storeAccount: missing token for Dropbox");
                    return;
                }
                PrefUtils.setStringPref(ctx, "DropboxUserId", account.userid);
                final String REFRESH_APP_KEY_RESTRICTED = "YOUR_DROPBOX_APP_KEY";

                // With a refresh token, the credential gets an expiry 300000 ms (five minutes)
                // after now together with the refresh token. Without one, it holds only the access
                // token.
                DbxCredential credential = TextUtils.isEmpty(refreshToken) ? new DbxCredential(accessToken)
                        : new DbxCredential(accessToken, Long
                        .valueOf(System.currentTimeMillis() + 300000L), refreshToken, REFRESH_APP_KEY_RESTRICTED);

                // Stored in the same serialized form that getDropboxClient parses with
                // DbxCredential.Reader.readFully.
                PrefUtils.setStringPref(ctx, "DropboxCredential",
                        credential.toString());
                break;
            case 2:
                // The OneDrive branch reuses the accessToken variable to hold the refresh token.
                // Only the refresh token is stored, so getOneDriveClient later sees a null access
                // token and an expiry of -1.
                accessToken = account.getRefreshToken();
                if (TextUtils.isEmpty(accessToken)) {
                    Log.e("SettingsUtils", "storeAccount: missing token for OneDrive");
                    return;
                }
                PrefUtils.setStringPref(ctx, "OneDriveUserId", account.userid);

                PrefUtils.setStringPref(ctx, "OneDriveRefreshToken", accessToken);
                PrefUtils.setBooleanPref(ctx, "OneDriveGraphApi", true);
                break;
            case 3:
                // Google Drive stores no token, only the user id and the linked flag.
                PrefUtils.setStringPref(ctx, "GoogleDriveUserId", account.userid);

                PrefUtils.setBooleanPref(ctx, "GoogleDriveLinked", true);
                break;
        }
    }

    public static boolean isAirSyncEnabled(Context ctx) {
        boolean hasAccess = PremiumUtils.hasAirSyncAccess(ctx);
        boolean defaultValue = false;
        if (hasAccess) {
            // Until the user sets the pref, the default is on only for users who have access and
            // whose purchase time is unknown or earlier than the fixed cutoff. Even when the pref
            // is stored as true, access is still required.
            Long purchaseTime = PremiumUtils.getPremiumPurchaseTime(ctx);
            defaultValue = (purchaseTime == null) || (purchaseTime < 1728227998000L);
        }
        return (PrefUtils.getCachedBoolean(ctx, "AirSyncEnabled", defaultValue)) && hasAccess;
    }

    public static boolean isGoogleDriveLinked(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "GoogleDriveLinked", false);
    }

    public static void storeDropboxCredential(Context ctx, String userid, DbxCredential credential) {
        // Stores the credential but does not reset dropboxClient. The account is then recorded in
        // the Realtime Database together with both tokens.
        PrefUtils.setStringPref(ctx, "DropboxCredential", credential.toString());

        Account account = new Account(1, userid);
        account.accessToken = credential.getAccessToken();
        account.refreshToken = credential.getRefreshToken();
        syncAccount(account, false);
    }

    public static Integer getThemeStyle(Context ctx) {
        // Returns null for any stored theme other than the five listed. getAppTheme's defaults are
        // all in that list, so null can only come from an unrecognised stored value.
        String theme = getAppTheme(ctx);
        if ("light".equals(theme)) {
            return R.style.Theme_CloudPlayer;
        }
        if ("dark".equals(theme)) {
            return R.style.Theme_CloudPlayer_Dark;
        }
        if ("black".equals(theme)) {
            return R.style.Theme_CloudPlayer_Black;
        }
        if ("red".equals(theme)) {
            return R.style.Theme_CloudPlayer_Red;
        }
        if ("blue".equals(theme)) {
            return R.style.Theme_CloudPlayer_Blue;
        }
        return null;
    }

    public static int getGridColumns(Context ctx) {
        int orientation = ctx.getResources().getConfiguration().orientation;
        // 2 is Configuration.ORIENTATION_LANDSCAPE. Every other value, including undefined, is
        // treated as portrait.
        if (orientation == 2) {
            return getGridColumnsLandscape(ctx);
        }
        return getGridColumnsPortrait(ctx);
    }

    public static void setGoogleDriveAccountName(Context ctx, String name) {
        PrefUtils.setStringPref(ctx, "GoogleDriveAccountName", name);
    }

    public static boolean isOneDriveLinked(Context ctx) {
        // A stored refresh token alone counts as linked.
        return PrefUtils.getCachedString(ctx, "OneDriveRefreshToken", null) != null;
    }

    public static boolean handleOneDriveAuth(Context ctx, Intent intent) {
        String refreshToken = intent.getStringExtra("refresh_token");
        String accessToken = intent.getStringExtra("access_token");
        // expires is -1 when the extra is absent.
        long expires = intent.getLongExtra("expires", -1L);

        // Both tokens are required. If either is missing, nothing is stored and false is returned.
        if ((TextUtils.isEmpty(refreshToken)) || (TextUtils.isEmpty(accessToken))) {
            return false;
        }


        PrefUtils.setStringPref(ctx, "OneDriveRefreshToken", refreshToken);
        PrefUtils.setStringPref(ctx, "OneDriveAccessToken", accessToken);
        PrefUtils.setLongPref(ctx, "OneDriveExpires", expires);
        PrefUtils.setBooleanPref(ctx, "OneDriveGraphApi", true);

        // Clears the cached client so it is rebuilt with the new tokens.
        oneDriveClient = null;

        String userid = getOneDriveUserId(ctx);
        if (!TextUtils.isEmpty(userid)) {
            Account account = new Account(2, userid);
            account.refreshToken = refreshToken;
            syncAccount(account, false);
        }

        return true;
    }

    public static String getAppTheme(Context ctx) {
        // When unset, the default is "dark" for the classic player and "light" otherwise.
        return PrefUtils.getCachedString(ctx, "AppTheme", App.isClassicPlayer ? "dark" : "light");
    }

    public static boolean isDarkTheme(Context ctx) {
        String theme = getAppTheme(ctx);
        // Only "dark" and "black" count as dark themes.
        return ("dark".equals(theme)) || ("black".equals(theme));
    }


    /**
     * Runs only with hasTwistpass, a signed-in Firebase user, and FirebaseSettingsSync still
     * false. The document path is users/<uid>/settings/<package name>.
     */
    public static void syncCloudSettings(Context ctx) {
        if (PremiumUtils.hasTwistpass(ctx)) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if ((firebaseUser != null) && (!PrefUtils.getCachedBoolean(ctx, "FirebaseSettingsSync", false))) {
                DocumentReference settings = FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid()).collection("settings").document(ctx.getPackageName());

                settings.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // The flag is set on the first successful read, before any value is
                            // processed. A failed read leaves it unset, so the next call tries
                            // again.
                            PrefUtils.setBooleanPref(ctx, "FirebaseSettingsSync", true);
                            DocumentSnapshot result = task.getResult();
                            // When the cloud document exists, its values overwrite the local prefs
                            // for every key that settingTypes knows.
                            if (result.exists()) {
                                Map<String, Object> data = result.getData();
                                for (String k : data.keySet()) {
                                    Class type = (Class) SettingsUtils.settingTypes.get(k);
                                    if (type == null) {
                                        continue;
                                    }
                                    if (type.equals(String.class)) {
                                        PrefUtils.setStringPref(ctx, k, (String) data.get(k));
                                    } else if (type.equals(String[].class)) {
                                        Set values = new HashSet();
                                        // Firestore returns arrays as a List, which is copied into
                                        // a set for the string-set pref.
                                        values.addAll((List) data.get(k));
                                        PrefUtils.setStringSetPref(ctx, k, values);
                                    } else if (type.equals(Integer.class)) {
                                        // Firestore returns whole numbers as Long, which intValue
                                        // narrows to int. Values of any other type are ignored.
                                        Object value = data.get(k);
                                        if ((value instanceof Integer)) {
                                            PrefUtils.setIntPref(ctx, k, (Integer) value);
                                        } else if ((value instanceof Long)) {
                                            PrefUtils.setIntPref(ctx, k, ((Long) value).intValue());
                                        }
                                    } else if (type.equals(Boolean.class)) {
                                        PrefUtils.setBooleanPref(ctx, k, (Boolean) data.get(k));
                                    } else if (type.equals(Long.class)) {
                                        PrefUtils.setLongPref(ctx, k, (Long) data.get(k));
                                    }
                                }
                            } else {
                                // With no cloud document, one is seeded from local prefs. Only
                                // keys explicitly stored in prefs are sent, so unset defaults are
                                // not uploaded.
                                Map data = new HashMap();
                                for (String k : (Set<String>) SettingsUtils.settingTypes.keySet()) {
                                    if (!PrefUtils.existsInPrefs(ctx, k)) {
                                        continue;
                                    }
                                    Class type = (Class) SettingsUtils.settingTypes.get(k);
                                    if (type.equals(String.class)) {
                                        String value = PrefUtils.getCachedString(ctx, k, null);
                                        if (value != null) {
                                            data.put(k, value);
                                        }
                                    } else if (type.equals(String[].class)) {
                                        Set values = PrefUtils.getCachedStringSet(ctx, k, null);
                                        if (values != null) {
                                            data.put(k, Arrays.asList(values.toArray()));
                                        }
                                    } else if (type.equals(Integer.class)) {
                                        data.put(k, PrefUtils.getCachedInt(ctx, k, 0));
                                    } else if (type.equals(Boolean.class)) {
                                        boolean value = PrefUtils.getCachedBoolean(ctx, k, false);

                                        // A false LastFmScrobble is left out of the initial
                                        // upload.
                                        if (("LastFmScrobble".equals(k)) && (!value)) {
                                            continue;
                                        }
                                        data.put(k, value);
                                    } else if (type.equals(Long.class)) {
                                        data.put(k, PrefUtils.getCachedLong(ctx, k, 0L));
                                    }
                                }
                                // When there is nothing to send, no document is written. Later
                                // pushSettingToCloud merge writes will create it.
                                if (data.size() > 0) {
                                    settings.set(data)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    if (!task.isSuccessful()) {
                                                        Log.e("SettingsUtils", "error saving settings", task.getException());
                                                    }
                                                }
                                            });
                                }
                            }
                        } else {
                            Log.e("SettingsUtils", "error getting settings", task.getException());
                        }
                    }
                });
            }
        }
    }

    public static boolean isBluetoothAutoplayReady(Context ctx) {
        // Requires READ_PHONE_STATE, plus BLUETOOTH_CONNECT on API 31 and higher, in addition to
        // the stored flag.
        boolean permitted = ctx.checkSelfPermission("android.permission.READ_PHONE_STATE") ==
                PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= 31) {
            permitted &= ctx.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") ==
                    PackageManager.PERMISSION_GRANTED;
        }

        return (PrefUtils.getCachedBoolean(ctx, "BluetoothAutoplay", false)) && (permitted);
    }

    public static boolean isEqEnabled(Context ctx) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(ctx);
        return (config != null) && (config.isEqEnabled());
    }

    public static void syncAccount(final Account account, final boolean remove) {
        // Asynchronously adds, updates or removes this account under users/<uid>/accounts in the
        // Realtime Database. It does nothing when no Firebase user is signed in.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return;
        }
        String uid = firebaseUser.getUid();
        final FirebaseDatabase db = FirebaseDatabase.getInstance();
        final DatabaseReference dbRef = db.getReference().child("users").child(uid).child("accounts");

        // The query narrows entries by type, and the loop below then matches on userid.
        dbRef.orderByChild("type").equalTo(account.type)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String key = null;
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Account acc = ds.getValue(Account.class);
                    if ((acc != null) && (!TextUtils.isEmpty(acc.userid)) &&
                            (acc.userid
                                    .equals(account.userid))) {
                        if (!remove) {
                            // When updating, the stored dateAdded is kept if the caller left it
                            // null.
                            if (account.dateAdded == null) {
                                account.dateAdded = acc.dateAdded;
                            }
                        }
                        // Only the first entry with the same userid is used.
                        key = ds.getKey();
                        break;
                    }
                }

                if (remove) {
                    // A removal with no matching entry does nothing.
                    if (key != null) {
                        dbRef.child(key).removeValue(new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    return;
                                }
                                Log.e("SettingsUtils", "error removing account", databaseError
                                        .toException());
                            }
                        });
                    }
                   return;
                }
                // With no match, push() generates a new child key. Otherwise the matched entry is
                // overwritten with account.toMap().
                String accountKey = (key == null) ? dbRef.push().getKey() : key;
                dbRef.child(accountKey).setValue(account.toMap(), new DatabaseReference.CompletionListener() {

                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            return;
                        }
                        Log.e("SettingsUtils", "error saving account", databaseError.toException());
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("SettingsUtils", "error getting accounts", databaseError.toException());
            }
        });
    }

    public static int getBookmarkThreshold(Context ctx) {
        return PrefUtils.getCachedInt(ctx, "BookmarkThreshold", 10);
    }

    public static boolean isVideosScreenEnabled(Context ctx) {
        // The videos screen counts as enabled if it is in the enabled set or is the default
        // screen.
        Set enabledScreens = getEnabledScreens(ctx);
        String defaultScreen = getDefaultScreen(ctx);
        boolean defaultVideo = "videos".equals(defaultScreen);
        return (enabledScreens.contains("videos")) || (defaultVideo);
    }

    public static boolean isBookmarking(Context ctx) {
        return PrefUtils.getCachedBoolean(ctx, "Bookmarking", true);
    }

    public static void pushSettingToCloud(Context ctx, String key, Object value) {
        // Merge-writes a single field into the settings document. Failures are only logged and are
        // not retried, and the caller's local write stands regardless.
        if (PremiumUtils.hasTwistpass(ctx)) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                Map<String, Object> data = new HashMap();
                data.put(key, value);
                FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid()).collection("settings").document(ctx.getPackageName())

                        .set(data, SetOptions.merge())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.e("SettingsUtils", "error saving setting", task
                                            .getException());
                                }
                            }
                        });
            }
        }
    }

    public static String getDefaultScreen(Context ctx) {
        return PrefUtils.getCachedString(ctx, "DefaultScreen", "albums");
    }

    public static void setAirSyncEnabled(Context ctx, boolean status) {
        PrefUtils.setBooleanPref(ctx, "AirSyncEnabled", status);

        if (status) {
            App.logEvent(ctx, "dt_airsync_enabled");
        }
    }

    public static String getDropboxAccountName(Context ctx) {
        return PrefUtils.getCachedString(ctx, "DropboxAccountName", null);
    }

    public static void setAppTheme(Context ctx, String theme) {
        saveStringSetting(ctx, "AppTheme", theme);
    }

    /**
     * Cached Dropbox client. disconnectDropbox sets it back to null.
     */
    public static DbxClientV2 dropboxClient = null;

    public static DbxClientV2 getDropboxClient(Context ctx) {
        // Built on first use. A serialized credential is preferred, and when it fails to parse,
        // the error is logged and null is returned, so the next call tries again.
        if (dropboxClient == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("CloudPlayer")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            String credStr = PrefUtils.getCachedString(ctx, "DropboxCredential", null);
            if (credStr != null) {
                try {
                    DbxCredential credential = DbxCredential.Reader.readFully(credStr);
                    dropboxClient = new DbxClientV2(config, credential);
                } catch (Exception ex) {
                    Log.e("SettingsUtils", "error parsing Dropbox credential", ex);
                }
            } else {
                String accessKey = PrefUtils.getCachedString(ctx, "DropboxAccessKey", null);
                String accessSecret = PrefUtils.getCachedString(ctx, "DropboxAccessSecret", null);

                // The legacy path needs both the key and the secret and otherwise returns null.
                if ((TextUtils.isEmpty(accessKey)) || (TextUtils.isEmpty(accessSecret))) {
                    return null;
                }
                String accessToken = accessKey.equals("oauth2:") ? accessSecret : ".";
                dropboxClient = new DbxClientV2(config, accessToken);
            }
        }
        return dropboxClient;
    }

    public static void setBluetoothAutoplay(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "BluetoothAutoplay", status);
    }

    public static String getOneDriveCursor(Context ctx, String userid) {
        return PrefUtils.getCachedString(ctx, "OneDriveCursor-" + userid, null);
    }

    public static String getGoogleDriveCursor(Context ctx, String userid) {
        return PrefUtils.getCachedString(ctx, "GoogleDriveCursor-" + userid, null);
    }

    public static String getDropboxCursor(Context ctx, String userid) {
        return PrefUtils.getCachedString(ctx, dropboxCursorKey(userid), null);
    }

    public static void setBookmarkThreshold(Context ctx, int threshold) {
        saveIntSetting(ctx, "BookmarkThreshold", threshold);
    }

    /**
     * Per-user pref key, built the same way as the OneDrive and Google Drive cursor keys above.
     */
    public static String dropboxCursorKey(String userid) {
        return "DropboxCursor-" + userid;
    }

    public static void setBookmarking(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "Bookmarking", status);
    }

    public static String getDropboxUserId(Context ctx) {
        return PrefUtils.getCachedString(ctx, "DropboxUserId", null);
    }

    public static void saveBooleanSetting(Context ctx, String key, boolean value) {
        PrefUtils.setBooleanPref(ctx, key, value);
        pushSettingToCloud(ctx, key, value);
    }

    public static Set<String> getEnabledScreens(Context ctx) {
        // A stored set is returned unchanged. Otherwise the default is every navKeys entry, minus
        // the last one ("videos") for the non-classic player: its 9 keys become the first 8.
        Set result = PrefUtils.getCachedStringSet(ctx, "EnabledScreens", null);
        if (result != null) {
            return result;
        }
        String[] keys = Arrays.copyOf(navKeys, navKeys.length - (App.isClassicPlayer ? 0 : 1));
        return new HashSet(Arrays.asList(keys));
    }

    public static void setDefaultScreen(Context ctx, String name) {
        // Making videos the default screen starts a local media scan, since that screen then shows
        // even if it is not in the enabled set.
        saveStringSetting(ctx, "DefaultScreen", name);

        if ("videos".equals(name)) {
            MediaLibraryService.Companion.startLocalScan(ctx);
        }

        Bundle params = new Bundle();
        params.putString("name", name);
        App.logEventWithParams(ctx, "dt_default_screen_set", params);
    }

    public static boolean isFlatGrid(Context ctx) {
        // The stored flag only counts while PremiumUtils.isAdsRestricted is true.
        return (PrefUtils.getCachedBoolean(ctx, "FlatGrid", false)) && (
                PremiumUtils.isAdsRestricted(ctx));
    }

    public static void setDropboxAccountName(Context ctx, String name) {
        PrefUtils.setStringPref(ctx, "DropboxAccountName", name);
    }

    public static boolean isGaplessPlayback(Context ctx) {
        // Defaults to true when unset, but still requires PremiumUtils.isAdsRestricted.
        return (PrefUtils.getCachedBoolean(ctx, "GaplessPlayback", true)) && (
                PremiumUtils.isAdsRestricted(ctx));
    }

    public static void setDropboxCursor(Context ctx, String userid, String cursor) {
        String key = dropboxCursorKey(userid);
        // A null cursor removes the key instead of storing a value.
        if (cursor == null) {
            PrefUtils.removePref(ctx, key);
        } else {
            PrefUtils.setStringPref(ctx, key, cursor);
        }
    }

    public static String getGoogleDriveAccountName(Context ctx) {
        return PrefUtils.getCachedString(ctx, "GoogleDriveAccountName", null);
    }

    public static void setDropboxUserId(Context ctx, String userid) {
        if (userid == null) {
            PrefUtils.removePref(ctx, "DropboxUserId");
        } else {
            PrefUtils.setStringPref(ctx, "DropboxUserId", userid);
        }
    }

    public static Long getGoogleDriveChangeToken(Context ctx, String userid) {
        String key = googleDriveChangeTokenKey(userid);
        // Returns null when nothing is stored, so an absent token is distinguished from a stored
        // 0.
        if (!PrefUtils.existsInCacheOrPrefs(ctx, key)) {
            return null;
        }
        return PrefUtils.getCachedLong(ctx, key, 0L);
    }

    public static void setEnabledScreens(Context ctx, Set<String> values) {
        // The old set is read before saving, so the scan below runs only when "videos" is newly
        // added.
        Set oldValues = getEnabledScreens(ctx);
        saveStringSetSetting(ctx, "EnabledScreens", values);

        if ((!oldValues.contains("videos")) && (values.contains("videos"))) {
            MediaLibraryService.Companion.startLocalScan(ctx);
        }
    }

    public static String googleDriveChangeTokenKey(String userid) {
        return "GoogleDriveChangeToken-" + userid;
    }

    public static boolean setEqEnabled(Context ctx, boolean enabled) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(ctx);
        // Returns true only when the EQ state actually changes. Asking for the current state saves
        // nothing, sends no broadcast and returns false.
        if ((config != null) && (config.isEqEnabled() != enabled)) {
            config = new SuperSoundProcessor.Config.Builder(config).setEqEnabled(enabled).build();
            setSuperSoundConfig(ctx, config);
            if (enabled) {
                App.logEvent(ctx, "dt_eq_enabled");
            }
            return true;
        }
        return false;
    }

    public static GoogleDriveClient googleDriveClient = null;

    public static GoogleDriveClient getGoogleDriveClient(Context ctx) {
        // Built only when GoogleDriveLinked is true and a user id is stored; otherwise it returns
        // null and tries again on the next call.
        if ((googleDriveClient == null) && (isGoogleDriveLinked(ctx))) {
            String userid = PrefUtils.getCachedString(ctx, "GoogleDriveUserId", null);
            if (userid != null) {
                googleDriveClient = new GoogleDriveClient(ctx, userid);
            }
        }
        return googleDriveClient;
    }

    public static void setFlatGrid(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "FlatGrid", status);
    }

    public static String getGoogleDriveUserId(Context ctx) {
        return PrefUtils.getCachedString(ctx, "GoogleDriveUserId", null);
    }

    public static void setGaplessPlayback(Context ctx, boolean status) {
        saveBooleanSetting(ctx, "GaplessPlayback", status);
    }

    public static int getGridColumnsOrDefault(Context ctx, String key, boolean landscape) {
        // The fallback value (3 for landscape, 2 for portrait) is used only if PrefUtils reports
        // the key exists but cannot supply it.
        int defaultValue = landscape ? 3 : 2;

        // A stored value wins. Without one, the grid_columns resource is resolved for the
        // requested orientation rather than the current one.
        if (PrefUtils.existsInCacheOrPrefs(ctx, key)) {
            return PrefUtils.getCachedInt(ctx, key, defaultValue);
        }
        Configuration config = ctx.getResources().getConfiguration();

        Configuration config2 = new Configuration();
        // The configuration is copied so the live context configuration is not changed.
        config2.setTo(config);
        int smallestWidth = Math.min(config.screenWidthDp, config.screenHeightDp);
        int largestWidth = Math.max(config.screenWidthDp, config.screenHeightDp);
        // Forces the screen size to the requested orientation. For example, a 400x800 dp screen in
        // landscape gets width 800 and height 400; in portrait it gets width 400 and height 800.
        config2.screenHeightDp = (landscape ? smallestWidth : largestWidth);
        config2.screenWidthDp = (landscape ? largestWidth : smallestWidth);
        ctx = ctx.createConfigurationContext(config2);

        return ctx.getResources().getInteger(R.integer.grid_columns);
    }

    public static void setGoogleDriveChangeToken(Context ctx, String userid, Long token) {
        String key = googleDriveChangeTokenKey(userid);
        // A null token removes the key, which makes getGoogleDriveChangeToken return null.
        if (token == null) {
            PrefUtils.removePref(ctx, key);
        } else {
            PrefUtils.setLongPref(ctx, key, token);
        }
    }
}
