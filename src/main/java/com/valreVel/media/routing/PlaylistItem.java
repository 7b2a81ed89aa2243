/*
 * One media item for a route controller. Its identity, source and request data are fixed at
 * creation. Its playback state, position and update time are rewritten by the controller, and
 * getStatus packs them into a MediaItemStatus.
 */
package com.valreVel.media.routing;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemMetadata;
import androidx.mediarouter.media.MediaItemStatus;

import java.util.Map;

final class PlaylistItem {

    public final String sessionId;
    public final String itemId;
    public final Uri uri;
    public final Map headers;
    public final String mimeType;
    public final Bundle metadata;
    public final PendingIntent statusUpdateReceiver;

    /**
     * Holds a MediaItemStatus playback-state code; it starts as pending.
     */
    public int state = MediaItemStatus.PLAYBACK_STATE_PENDING;

    public long position;
    public long bufferedPosition;
    /**
     * elapsedRealtime milliseconds, set in the constructor and on each broadcast state change. It
     * becomes the status timestamp.
     */
    public long updateTime;

    public String tag;

    public PlaylistItem(String sessionId, String itemId, Uri uri, Map headers,
        String mimeType, Bundle metadata, long position, PendingIntent statusUpdateReceiver) {

        this.sessionId = sessionId;
        this.itemId = itemId;
        this.uri = uri;
        this.headers = headers;
        this.mimeType = mimeType;
        this.metadata = metadata;
        this.position = position;
        this.statusUpdateReceiver = statusUpdateReceiver;
        setUpdateTime(SystemClock.elapsedRealtime());
    }

    public Map getHeaders() {
        return headers;
    }

    public String getItemId() {
        return itemId;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getPosition() {
        return position;
    }

    public String getTag() {
        return tag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getState() {
        return state;
    }

    /**
     * Builds a new status from the current fields on every call, so a returned status does not
     * track later changes. The duration is the one in the item's metadata, or -1 (unknown).
     */
    public MediaItemStatus getStatus() {

        return new MediaItemStatus.Builder(state)
            .setContentPosition(position)
            .setContentDuration(metadata != null ? metadata.getLong(MediaItemMetadata.KEY_DURATION, -1) : -1)
            .setTimestamp(updateTime)
            .build();
    }

    public PendingIntent getStatusUpdateReceiver() {
        return statusUpdateReceiver;
    }

    public Uri getUri() {
        return uri;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdateTime(long time) {
        updateTime = time;
    }

    @Override
    public String toString() {

        // Indexed by state, so the order follows the MediaItemStatus codes from pending at 0 to
        // error at 7.
        String[] states = new String[] { "PENDING", "PLAYING", "PAUSED", "BUFFERING", "FINISHED",
            "CANCELED", "INVALIDATED", "ERROR" };

        // Format: [session|item|tag, or - when the tag is null|STATE] followed by the uri.
        return "[" + sessionId + "|" + itemId + "|" + (tag != null ? tag : "-") + "|"
            + states[state] + "] " + uri.toString();
    }
}
