package com.valreVel.cloudPlayer;

import android.content.Context;
import android.support.v4.media.RatingCompat;

/**
 * Base for sources that control a domain item. The defaults mean unsupported: setters return
 * false, duration is -1, speed is 1.0, the play position is 0, and items are never active.
 */
public abstract class MediaDomain {

    public Context context;

    public MediaDomain(Context context) {
        this.context = context;
    }

    public abstract MediaItem getMediaItem(Object domainItem);

    public long getDuration(Object domainItem) {
        return -1;
    }

    public boolean isActive(Object domainItem) {
        return false;
    }

    public float getSpeed(Object domainItem) {
        return 1.0f;
    }

    public boolean setSpeed(Object domainItem, float speed) {
        return false;
    }

    public boolean setDuration(Object domainItem, long duration) {
        return false;
    }

    public boolean setRating(Object domainItem, RatingCompat rating) {
        return false;
    }

    public boolean setPosition(Object domainItem, long timeMs) {
        return false;
    }

    public long getPlayPosition(Object domainItem) {
        return 0;
    }
}
