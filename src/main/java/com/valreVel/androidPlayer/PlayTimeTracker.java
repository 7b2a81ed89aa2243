package com.valreVel.androidPlayer;

import android.content.ContentValues;

import com.valreVel.util.JobQueue;

/**
 * Run a few seconds after an item started: if the same item still plays, it counts as played
 * (PlayCount and LastPlayDate in the library).
 */
class PlayTimeTracker extends JobQueue.Job {
    private final MediaPlaybackService service;
    private final MediaDomain domain;
    private final long id;
    private final long startTime;

    PlayTimeTracker(MediaPlaybackService service, MediaDomain domain, long id, long startTime) {
        this.service = service;
        this.domain = domain;
        this.id = id;
        this.startTime = startTime;
    }

    @Override
    public void execute() {
        if (!service.isPlaying() || service.getCurrentId() != id || !(domain instanceof LibraryDomain)
                || domain.getType() != MediaDomain.Type.DtMedia) {
            return;
        }
        LibraryDomain library = (LibraryDomain) domain;
        LibraryDomain.Item item = library.get(id);
        ContentValues values = new ContentValues();
        values.put("LastPlayDate", startTime);
        values.put("PlayCount", item == null ? 1 : playCount(library) + 1);
        library.update(id, values);
    }

    private int playCount(LibraryDomain library) {
        android.database.Cursor c = library.context.getContentResolver().query(
                com.valreVel.providers.media.shared.DtMediaStore.Media.getContentUri(id), new String[] { "PlayCount" }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
