package com.valreVel.androidPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;

import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.File;

/**
 * The local library domain (DtMedia): items are rows of content://dtmedia/media, played from their
 * local file.
 */
class LibraryDomain implements MediaDomain {
    private static final String TAG = "LibraryDomain";
    private static final String[] COLUMNS = new String[] { "_id", "Title", "SortTitle", "AlbumName",
            "ArtistName", "AlbumArtistName", "GenreName", "LocalPath", "AlbumId", "Duration", "DateAdded",
            "TrackNumber", "UserRating", "Type" };

    static class Item {
        String title, sortTitle, album, artist, albumArtist, genre, path;
        long albumId, duration, timestamp;
        int trackNumber, rating, type;
    }

    final Context context;
    private final LongSparseArray<Item> items = new LongSparseArray<Item>();

    LibraryDomain(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override public Type getType() { return Type.DtMedia; }

    @Override public synchronized void release() { items.clear(); }

    @Override public boolean shouldScrobble(long id) { return true; }

    @Override public StreamProxy createStreamProxy(long id, MediaPlaybackService service, DomainCallback callback) { return null; }

    @Override
    public void prefetch(long[] ids, int offset, int count) {
        if (ids == null) {
            return;
        }
        for (int i = Math.max(0, offset); i < offset + count && i < ids.length; i++) {
            get(ids[i]);
        }
    }

    /**
     * Reads the row of id once and keeps it; null when the library has no such row.
     */
    synchronized Item get(long id) {
        if (id < 0) {
            return null;
        }
        Item item = items.get(id);
        if (item != null) {
            return item;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DtMediaStore.Media.getContentUri(id), COLUMNS, null, null, null);
            if (c != null && c.moveToFirst()) {
                item = new Item();
                item.title = c.getString(1);
                item.sortTitle = c.getString(2);
                item.album = c.getString(3);
                item.artist = c.getString(4);
                item.albumArtist = c.getString(5);
                item.genre = c.getString(6);
                item.path = c.getString(7);
                item.albumId = c.getLong(8);
                item.duration = c.getLong(9);
                item.timestamp = c.getLong(10);
                item.trackNumber = c.getInt(11);
                item.rating = c.getInt(12);
                item.type = c.getInt(13);
                items.put(id, item);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read item " + id, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return item;
    }

    /**
     * Writes values to the library row of id.
     */
    void update(long id, ContentValues values) {
        context.getContentResolver().update(DtMediaStore.Media.getContentUri(id), values, null, null);
        synchronized (this) {
            items.remove(id);
        }
    }

    @Override public boolean isCached(long id) { return get(id) != null; }

    @Override public boolean isAsync() { return false; }

    @Override public void loadAsync(long id, Handler handler) { }

    @Override public boolean isStream(long id) { return false; }

    @Override public boolean isRemotePlayable(long id) { return true; }

    @Override public boolean hasFixedDuration(long id) { return false; }

    @Override
    public Uri getUri(long id) {
        Item item = get(id);
        return item == null || item.path == null ? null : Uri.fromFile(new File(item.path));
    }

    @Override public String getStreamUrl(long id) { return null; }

    @Override public void onNext() { }

    @Override
    public ArtworkKeyV2 getArtworkKey(long id) {
        Item item = get(id);
        return new ArtworkKeyV2(ArtKind.Album, item == null ? 0 : item.albumId);
    }

    @Override public String getTitle(long id) { Item i = get(id); return i == null ? null : i.title; }
    @Override public String getSortName(long id) { Item i = get(id); return i == null ? null : i.sortTitle; }
    @Override public String getAlbum(long id) { Item i = get(id); return i == null ? null : i.album; }
    @Override public String getArtist(long id) { Item i = get(id); return i == null ? null : i.artist; }
    @Override public String getAlbumArtist(long id) { Item i = get(id); return i == null ? null : i.albumArtist; }
    @Override public String getGenre(long id) { Item i = get(id); return i == null ? null : i.genre; }
    @Override public String getPathName(long id) { Item i = get(id); return i == null ? null : i.path; }
    @Override public long getAlbumId(long id) { Item i = get(id); return i == null ? -1 : i.albumId; }
    @Override public long getDuration(long id) { Item i = get(id); return i == null ? 0 : i.duration; }
    @Override public long getTimestamp(long id) { Item i = get(id); return i == null ? 0 : i.timestamp; }
    @Override public int getTrackNumber(long id) { Item i = get(id); return i == null ? 0 : i.trackNumber; }
    @Override public int getRating(long id) { Item i = get(id); return i == null ? 0 : i.rating; }
    @Override public int getIndex(long id) { return (int) id; }
}
