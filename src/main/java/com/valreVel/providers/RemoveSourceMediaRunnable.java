/*
 * Database task that removes every Media row whose SourceId equals the given source. Only when at
 * least one row is deleted does it queue a database cleanup on the worker handler and broadcast
 * the removed IDs.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;

/**
 * Deletes the media records that belong to a source.
 */
class RemoveSourceMediaRunnable extends NGMediaProvider.DatabaseRunnable {

    final long sourceId;
    /**
     * The caller supplies this list and it is broadcast as given; this task does not fill it from
     * the deleted rows.
     */
    final ArrayList removedMedia;
    final NGMediaProvider provider;

    public RemoveSourceMediaRunnable(NGMediaProvider provider, String sql, long sourceId, ArrayList removedMedia) {
        provider.super(sql);
        this.sourceId = sourceId;
        this.removedMedia = removedMedia;
        this.provider = provider;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        int count = db.delete("Media",
                "SourceId=?", new String[]{String.valueOf(sourceId)});

        if (count > 0) {
            NGMediaProvider.LOG.info("removed " + count + " local media items");
            provider.workerHandler.sendEmptyMessage(NGMediaProvider.MSG_CLEANUP_DATABASE);
            provider.broadcastDeletedIds(removedMedia);
        }
    }

}
