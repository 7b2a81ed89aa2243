/*
 * Describes one playable item and resolves a URI to play it from. A set uri is returned as the
 * local choice; otherwise remoteId is turned into a link through the Dropbox, OneDrive or Google
 * Drive client that matches sourceType. An optional MediaDomain and domain item, attached through
 * attachDomain, handle duration, speed, position and rating, and each delegating method returns a
 * fixed default while either one is null. setDuration and setRating also rebuild the cached
 * metadata when the domain accepts the change.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.util.Log;
import android.util.Pair;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.GoogleDriveClient;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.util.SystemUtils;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;

public class MediaItem {
    /**
     * The id handed to the cloud storage client by fetchRemoteUri; null means no remote lookup.
     */
    public String remoteId = null;
    public long mediaId;
    public Context context = null;
    public Object domainItem = null;
    public MediaDomain domain = null;

    public MediaMetadataCompat metadata = null;
    public String displayName = null;
    public String subtitle = null;
    public Uri uri = null;

    public NGMediaStore.SourceType sourceType = null; // type of source (local, dropbox, gdrive)

    public MediaItem() {
        this.remoteId = null;
        this.context = null;
        this.uri = null;
        this.mediaId = 0;
        this.displayName = null;
        this.subtitle = null;
        this.metadata = null;
        this.sourceType = null;
    }

    public MediaItem(Context context, Uri uri, NGMediaStore.SourceType sourceType, String remoteId, long mediaId, String displayName, String subtitle, MediaMetadataCompat metadata ) {
        this.uri = uri;
        this.mediaId = mediaId;
        this.displayName = displayName;
        this.subtitle = subtitle;
        this.metadata = metadata;
        this.sourceType = sourceType;
        this.remoteId = remoteId;
        this.context = context;
        // The type is inferred only when sourceType is null and uri is set. A "file" scheme means
        // Local and any other scheme, such as http, means Web; a null uri leaves the type null.
        if (uri != null && sourceType == null) {
            // default to web for streams
            if ("file".equals(uri.getScheme())) {
                this.sourceType = NGMediaStore.SourceType.Local;
            } else {
                this.sourceType = NGMediaStore.SourceType.Web;
            }
        }
    }

    public MediaItem(Uri uri, long mediaId, String displayName, String subtitle, MediaMetadataCompat metadata) {
        // Passes null context, source type and remote id, so the type is inferred from the uri and
        // fetchRemoteUri has no remote id to use.
        this(null, uri, null, null, mediaId, displayName, subtitle, metadata);
    }

    /**
     * Retrieves a playable uri pair
     */
    public Pair getPlayableUri() {
        // The uri wins whenever it is set, so fetchRemoteUri, with its main-thread check, runs
        // only for items without one.
        Pair v = getLocalUri();
        if (v != null) {
            return v;
        }
        return fetchRemoteUri();
    }

    public long getSize() {
        return mediaId;
    }

    public long getDurationMs() {
        if (metadata != null && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            return metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        }
        return -1;
    }

    public String getLocalPath() {
        return (uri != null && "file".equals(uri.getScheme())) ? uri.getPath() : null;
    }

    public Object getDomainItem() {
        return domainItem;
    }

    public String getId() {
        return displayName;
    }

    public long getDomainDuration() {
        if (domain != null && domainItem != null) {
            return domain.getDuration(domainItem);
        }
        return -1;
    }

    public MediaDomain getDomain() {
        return domain;
    }

    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    public String getMimeType() {
        return subtitle;
    }

    public float getDomainSpeed() {
        if (domain != null && domainItem != null) {
            return domain.getSpeed(domainItem);
        }
        return 1.0f;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public Pair fetchRemoteUri() {
        // Throws on the main thread. The lookups below run synchronously, and the Dropbox
        // temporary-link call is a network request.
        if (SystemUtils.isOnMainThread()) {
            throw new IllegalStateException("getRemoteUri should not be called on main thread");
        }
        String id = null;
        id = remoteId;
        if (id == null) {
            return null;
        }
        Uri realUri = null;
        try {
            // A source type other than the three cloud types, including Local, Web and null,
            // matches no branch and yields null.
            if (sourceType == NGMediaStore.SourceType.Dropbox) {
                DbxClientV2Base client = SettingsUtils.getDropboxClient(context);
                if (client != null) {
                    GetTemporaryLinkResult result = client.files().getTemporaryLink(remoteId);
                    if (result != null) {
                        realUri = Uri.parse(result.getLink());
                    }
                } else {
                    Log.e("MediaItem", "getRemoteUri: missing " + sourceType + " account");
                }
            } else if (sourceType == NGMediaStore.SourceType.OneDrive) {
                OneDriveClient client = SettingsUtils.getOneDriveClient(context);
                if (client != null) {
                    realUri = client.getItemContentUri(remoteId);
                } else {
                    Log.e("MediaItem", "getRemoteUri: missing " + sourceType + " account");
                }
            } else if (sourceType == NGMediaStore.SourceType.GoogleDrive) {
                GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
                if (client != null) {
                    // The Google Drive client's own pair is returned as is. The other branches
                    // wrap their URI in a pair with a null second element.
                    return client.getDownloadUri(remoteId);
                } else {
                    Log.e("MediaItem", "getRemoteUri: missing " + sourceType + " account");
                }
            }
        } catch (Exception e) {
            // A failure from any client is logged and gives null, as does a missing account.
            Log.e("MediaItem", "error getting remote uri", e);
        }
        if (realUri != null) {
            return new Pair<>(realUri, null);
        }
        return null;
    }

    public NGMediaStore.SourceType getSourceType() {
        return sourceType;
    }

    public Pair getLocalUri() {
        if (uri != null) {
            return new Pair<>(uri, null);
        }
        return null;
    }

    public boolean incrementPlayCount() {
        if (domain != null && domainItem != null) {
            return domain.isActive(domainItem);
        }
        return false;
    }

    /**
     * Where playback resumes, in milliseconds; 0 without a domain.
     */
    public long getPlayPosition() {
        if (domain != null && domainItem != null) {
            return domain.getPlayPosition(domainItem);
        }
        return 0;
    }

    public boolean setDuration(long duration) {
        if (domain != null && domainItem != null) {
            // The cached metadata is rebuilt with the new duration only after the domain accepts
            // it, which keeps getDurationMs in step with the domain. If metadata is null, true is
            // still returned.
            if (domain.setDuration(domainItem, duration)) {
                if (metadata != null) {
                    MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder(metadata);
                    bob.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                    metadata = bob.build();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Either value may be replaced or cleared at any time. Passing null for either returns every
     * delegating method to its default.
     */
    public void attachDomain(Object domainItem, MediaDomain domain) {
        this.domainItem = domainItem;
        this.domain = domain;
    }

    public boolean setPosition(long timeMs) {
        if (domain != null && domainItem != null) {
            return domain.setPosition(domainItem, timeMs);
        }
        return false;
    }

    public boolean setSpeed(float speed) {
        if (domain != null && domainItem != null) {
            return domain.setSpeed(domainItem, speed);
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only the title, and "title=null" when metadata is null or has no title.
        String title = "title=" + (metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null);
        return "MediaItem { " + title + " }";
    }

    public boolean setRating(RatingCompat rating) {
        if (domain != null && domainItem != null) {
            // As with setDuration, the rating goes into a rebuilt copy of the metadata only when
            // the domain reports success.
            if (domain.setRating(domainItem, rating)) {
                if (metadata != null) {
                    MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder(metadata);
                    bob.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);
                    metadata = bob.build();
                }
                return true;
            }
        }
        return false;
    }
}
