/*
 * Runs as a database task of the provider and covers three tables in turn: Artists, Genres and
 * Composers. For each non-null where clause it deletes the matching rows, reloads that table's
 * name index while locking the current index object, and notifies that table's URI. A null clause
 * skips the table entirely, even though SQLite treats a null where as delete all.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Deletes Artist, Genre and Composer records and rebuilds their indexes.
 */
class DeleteArtistGenreComposerRunnable extends NGMediaProvider.DatabaseRunnable {

    final String artistWhere;
    final String genreWhere;
    final String composerWhere;
    final NGMediaProvider provider;

    public DeleteArtistGenreComposerRunnable(NGMediaProvider provider, String sql, String artistWhere,
                                      String genreWhere, String composerWhere) {
        provider.super(sql);
        this.artistWhere = artistWhere;
        this.genreWhere = genreWhere;
        this.composerWhere = composerWhere;
        this.provider = provider;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        // The index reload and the notification run even when zero rows were deleted.
        if (artistWhere != null) {
            long recordCount = db.delete("Artists",
                    artistWhere, null);
            NGMediaProvider.LOG.info("deleted " + recordCount + " artist records");

            // Update artist index
            synchronized (provider.artistIndex) {
                // The lock is taken on the old index object, which is then replaced, so later
                // callers synchronize on the new object.
                provider.artistIndex = provider.loadNameIndex(db, "Artists");
            }

            // Artist changes are signalled on the album-artist URI.
            provider.notifyUriChanged(NGMediaStore.Artist.albumArtistUri);
        }
        if (genreWhere != null) {
            long recordCount = db.delete("Genres",
                    genreWhere, null);
            NGMediaProvider.LOG.info("deleted " + recordCount + " genre records");


            // Update genre index
            synchronized (provider.genreIndex) {
                provider.genreIndex = provider.loadNameIndex(db, "Genres");
            }

            provider.notifyUriChanged(NGMediaStore.Genre.genreUri);
        }
        if (composerWhere != null) {
            long recordCount = db.delete("Composers",
                    composerWhere, null);
            NGMediaProvider.LOG.info("deleted " + recordCount + " composer records");


            // Update composer index
            synchronized (provider.composerIndex) {
                provider.composerIndex = provider.loadNameIndex(db, "Composers");
            }

            provider.notifyUriChanged(NGMediaStore.Composer.composerUri);
        }
    }

}
