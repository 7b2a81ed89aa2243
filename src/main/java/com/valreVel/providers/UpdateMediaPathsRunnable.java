/*
 * Database task that moves media rows to new file paths. For each media ID in the map, it stores
 * the new LocalPath, works out FolderId from the parent directory (creating the folder record when
 * needed), then updates that one row.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.util.PathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

class UpdateMediaPathsRunnable extends NGMediaProvider.DatabaseRunnable {

    /**
     * Raw map that must hold Long keys and String values; other types fail with a
     * ClassCastException in execute.
     */
    final HashMap pathsById;
    final NGMediaProvider provider;

    public UpdateMediaPathsRunnable(NGMediaProvider provider, String sql, HashMap pathsById) {
        provider.super(sql);
        this.pathsById = pathsById;
        this.provider = provider;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        for (Long mediaId : (Set<Long>) pathsById.keySet()) {
            String newPath = (String) pathsById.get(mediaId);
            String parentPath = PathUtils.getRelativeExternalPath(provider.getContext(), new File(newPath).getParent());
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("LocalPath", newPath);

            // Update folder ID
            long folderId = provider.getOrCreateFolderId(db, parentPath);
            if (folderId != -1) {
                contentValues.put("FolderId", folderId);
            } else {
                // A folder ID of -1 clears the column rather than keeping the old folder.
                contentValues.putNull("FolderId");
            }

            int count = db.update("Media", 0, contentValues, "_id=?", new String[]
                    {String.valueOf(mediaId)});
            if (count != 1) {
                // A count other than one is only logged, and the loop carries on with the next
                // entry.
                NGMediaProvider.LOG.error("error updating newPath for mediaId=" + mediaId);
            }
        }
    }
}
