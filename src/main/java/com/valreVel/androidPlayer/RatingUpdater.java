package com.valreVel.androidPlayer;

import android.content.ContentValues;

import com.valreVel.util.JobQueue;

/**
 * Stores an item's rating in the library (UserRating).
 */
class RatingUpdater extends JobQueue.Job {
    private final MediaDomain domain;
    private final long id;
    private final int rating;

    RatingUpdater(MediaPlaybackService service, MediaDomain domain, long id, int rating) {
        this.domain = domain;
        this.id = id;
        this.rating = rating;
    }

    @Override
    public void execute() {
        if (domain instanceof LibraryDomain && domain.getType() == MediaDomain.Type.DtMedia) {
            ContentValues values = new ContentValues();
            values.put("UserRating", rating);
            ((LibraryDomain) domain).update(id, values);
        }
    }
}
