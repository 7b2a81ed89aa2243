package com.valreVel.androidPlayer;

import android.content.ContentValues;

import com.valreVel.util.JobQueue;

/**
 * Stores the position an item was left at in the library (LastPlayPosition).
 */
class LastPlayedSaver extends JobQueue.Job {
    private final MediaDomain domain;
    private final long id;
    private final long position;

    LastPlayedSaver(MediaPlaybackService service, MediaDomain domain, long id, long position) {
        this.domain = domain;
        this.id = id;
        this.position = position;
    }

    @Override
    public void execute() {
        if (domain instanceof LibraryDomain && domain.getType() == MediaDomain.Type.DtMedia) {
            ContentValues values = new ContentValues();
            values.put("LastPlayPosition", position);
            ((LibraryDomain) domain).update(id, values);
        }
    }
}
