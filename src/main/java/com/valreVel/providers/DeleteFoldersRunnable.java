package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Deletes folder records and clears the folder ID cache.
 */
class DeleteFoldersRunnable extends NGMediaProvider.DatabaseRunnable {

    final String whereClause;
    final NGMediaProvider provider;

    public DeleteFoldersRunnable(NGMediaProvider provider, String sql, String whereClause) {
        provider.super(sql);
        this.whereClause = whereClause;
        this.provider = provider;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        // No whereArgs are bound, so whereClause must be complete SQL; a null clause deletes every
        // folder.
        db.delete("Folders", whereClause, null);

        // Clear the folder ID cache
        synchronized (provider.folderIds) {
            provider.folderIds.clear();
        }
    }
}
