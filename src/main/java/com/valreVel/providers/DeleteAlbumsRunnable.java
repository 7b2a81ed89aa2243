/*
 * Runs as a database task of the provider. It deletes the matching album rows, reloads both album
 * indexes from the database while holding a lock, then notifies observers of the album URI.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Deletes album records and rebuilds the album indexes.
 */
class DeleteAlbumsRunnable extends NGMediaProvider.DatabaseRunnable {

    final String whereClause;
    final NGMediaProvider provider;

    public DeleteAlbumsRunnable(NGMediaProvider provider, String sql, String whereClause) {
        // Qualified superclass constructor call, needed because DatabaseRunnable is an inner class
        // bound to this provider.
        provider.super(sql);
        this.whereClause = whereClause;
        this.provider = provider;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        long recordCount = db.delete("Albums", whereClause, null);

        NGMediaProvider.LOG.info("deleted " + recordCount + " album records");

        // Update album index
        synchronized (provider.albumIndex) {
            provider.albumIndex = provider.queryAlbumIndex(db);
            provider.albumNameIndex = provider.loadNameIndex(db, "Albums");
        }

        provider.notifyUriChanged(NGMediaStore.Album.albumUri);
    }
}
