/*
 * Keeps album artwork cached as JPEG files at three square sizes (grid cover, list row and the
 * app's maximum dimension), each named by a hash of the lowercased album and artist names. A
 * background pass started through generateArtwork walks the album table, finds albums whose
 * largest-size file is missing and renders them. addArtwork and removeArtwork write or delete one
 * album's files directly. A comma-separated completed file lists the keys already handled, and a
 * stored largest album id plus an artwork version pref let the pass skip the scan when nothing has
 * changed. Static state (storage format, running instance, callback, last album count) is shared
 * under the class lock.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.media.DtMediaProvider;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.BitmapUtils;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.widget.DTCoverGridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Handler bound to its own background looper. Each instance handles one creation message, then
 * quits its looper and clears the static instance, so a later generateArtwork call builds a fresh
 * one.
 */
public class ScaledAlbumArtwork extends Handler {
    private static String TAG = "ScaledAlbumArtwork";
    private Context mContext = null;

    private final static int WHAT_CREATE_ARTWORK = 1;

    /**
     * Columns read from the album table; keyForAlbum and createArtwork look each one up by name.
     */
    private static String[] mColumns = new String[] {
        "_id",
        "AlbumName",
        "ArtistName",
    };

    /**
     * Stored version of the artwork set. createArtwork treats any stored value other than
     * ARTWORK_VERSION_LATEST, including the default 0, as an upgrade and rechecks every album.
     */
    private static final String PREF_ARTWORK_VERSION = "ArtworkVersion";
    private static final int ARTWORK_VERSION_LATEST = 1;

    public interface Callback {
        public void onArtworkGenerated(long albumId);
    }

    private static volatile Callback sCallback = null;
    private static volatile ScaledAlbumArtwork sInstance = null;
    /**
     * Album count seen by the last pass. When no instance exists and the caller's count equals it,
     * generateArtwork starts nothing; this includes a count of 0 before any pass has run.
     */
    private static volatile int sLastAlbumCount = 0;

    /**
     * Four fixed bytes written ahead of the JPEG data when sType is TYPE_V2 and skipped again by
     * streamForFile, so these files cannot be decoded from their first byte.
     */
    private final static byte[] GARBAGE_HEADER = new byte[] { 4, 75, 3, 4 };

    private static final int TYPE_V0 = 0;
    private static final int TYPE_V1 = 1;
    private static final int TYPE_V2 = 2;

    /**
     * Storage format in use. It stays TYPE_V2 unless generateArtwork finds an older completed
     * file, and it decides both the header and the .jpg suffix.
     */
    private static volatile int sType = TYPE_V2;
    private static volatile boolean sCompletedTypeCheck = false;

    private static final String COMPLETED_FILENAME_V0 = "ScaledArtwork";
    private static final String COMPLETED_FILENAME_V1 = "CompletedArtwork";
    private static final String COMPLETED_FILENAME_V2 = "ScaledAlbumArtwork";

    private static final String PREF_LARGEST_ALBUM_ID = "LargestAlbumId";
    private static volatile String sCompletedFilename = COMPLETED_FILENAME_V2;

    private ScaledAlbumArtwork(Context ctx) {
        // Each instance gets a new worker thread. The creation message is posted from the
        // constructor, so constructing the instance is what starts the pass.
        super(new MusicUtils.BackgroundWorker(TAG).getLooper());
        mContext = ctx.getApplicationContext();
        sendEmptyMessage(WHAT_CREATE_ARTWORK);
    }

    public static void generateArtwork(Context ctx,
            Callback callback, int albumCount) {
        synchronized (ScaledAlbumArtwork.class) {
            // detect the artwork format left behind by an older version
            if (!sCompletedTypeCheck) {
                Object[][] types =
                    { { COMPLETED_FILENAME_V0, TYPE_V0 },
                      { COMPLETED_FILENAME_V1, TYPE_V1 } };

                // V1 is checked after V0, so if both completed files exist the type ends as
                // TYPE_V1; if neither exists it stays TYPE_V2.
                for (int i = 0; i < types.length; ++i) {
                    File completed = getArtworkCompletedFile((String)types[i][0]);
                    if (completed != null && completed.exists()) {
                        sType = (Integer)types[i][1];
                    }
                }

                sCompletedTypeCheck = true;
            }

            // The callback is replaced even while a pass is running, so the latest caller receives
            // the remaining per-album notifications.
            sCallback = callback;
            if (sInstance == null) {
                // No new pass is started when the album count matches the last pass, but a running
                // instance still picks up the new callback.
                if (sLastAlbumCount == albumCount)
                    return;
                sInstance = new ScaledAlbumArtwork(ctx);
            }
        }
    }

    public static void removeCallback(Callback callback) {
        synchronized (ScaledAlbumArtwork.class) {
            // Clears the callback only when it is the one passed, so a stale caller cannot drop a
            // newer caller's callback.
            if (sCallback == callback) {
                sCallback = null;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case WHAT_CREATE_ARTWORK:
            try {
                createArtwork();
            } catch (Exception e) {
                Log.e(TAG, "createArtwork failed", e);
            }
            // Quitting ends the worker thread, and clearing sInstance under the lock lets the next
            // generateArtwork or removeArtwork start a new one. Both steps run even if
            // createArtwork threw.
            getLooper().quit();
            synchronized (ScaledAlbumArtwork.class) {
                sCallback = null;
                sInstance = null;
            }
            break;
        }
    }

    /**
     * Looks up one album by _id and hashes its first row. It returns null when the query fails, no
     * row matches, an exception occurs, or the album or artist name is unknown.
     */
    private static String keyForAlbum(Context ctx, long albumId) {
        String key = null;

        String where = "_id=?";
        String[] args = new String[] { String.valueOf(albumId) };

        Cursor cursor = ctx.getContentResolver().query(
            DtMediaStore.Album.CONTENT_URI, mColumns, where, args, null);
        if (cursor == null) {
            Log.e(TAG, "query failed");
        } else {
            try {
                while (cursor.moveToNext()) {
                    String albumName = cursor.getString(
                        cursor.getColumnIndex("AlbumName"));
                    String artistName = cursor.getString(
                        cursor.getColumnIndex("ArtistName"));

                    key = keyForAlbumArtist(albumName, artistName);
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "error computing key", e);
            } finally {
                cursor.close();
            }
        }

        return key;
    }

    /**
     * Scales the given bitmap to each of the three sizes on the calling thread, overwrites any
     * existing files, then records the key as completed. The source bitmap is not recycled here,
     * so it stays owned by the caller. Nothing is written when keyForAlbum returns null.
     */
    public static void addArtwork(Context ctx, long albumId, Bitmap bitmap) {
        String key = keyForAlbum(ctx, albumId);
        if (key == null) return;

        int gridMax = getGridMaxArtworkSize(ctx);
        int list = getListArtworkSize(ctx);

        int max = ValreVelApplication.getMaxDimension();

        Bitmap scaledBitmap = null;
        File file = null;

        scaledBitmap = BitmapUtils.createScaledBitmap(
            bitmap, gridMax, gridMax, true);
        if (scaledBitmap != null) {
            file = fileForArtwork(key, gridMax);
            if (file != null) {
                saveBitmap(scaledBitmap, file.getPath());
                scaledBitmap.recycle();
            }
        }

        scaledBitmap = BitmapUtils.createScaledBitmap(
            bitmap, list, list, true);
        if (scaledBitmap != null) {
            file = fileForArtwork(key, list);
            if (file != null) {
                saveBitmap(scaledBitmap, file.getPath());
                scaledBitmap.recycle();
            }
        }

        scaledBitmap = BitmapUtils.createScaledBitmap(
            bitmap, max, max, true);
        if (scaledBitmap != null) {
            file = fileForArtwork(key, max);
            if (file != null) {
                saveBitmap(scaledBitmap, file.getPath());
                scaledBitmap.recycle();
            }
        }

        ArrayList<String> completed = readCompletedFile();
        if (!completed.contains(key)) {
            completed.add(key);
            saveCompletedFile(completed);
        }
    }

    /**
     * Acts only on albums listed as completed. It deletes the three cached sizes, drops the key,
     * updates the album art state, then regenerates the files at once on the calling thread. If no
     * instance existed, creating one here also queues a full pass on the background thread.
     */
    public static void removeArtwork(Context ctx, long albumId) {
        String key = keyForAlbum(ctx, albumId);
        if (key == null) return;

        ArrayList<String> completed = readCompletedFile();
        if (!completed.contains(key)) return;

        int gridMax = getGridMaxArtworkSize(ctx);
        int list = getListArtworkSize(ctx);

        int max = ValreVelApplication.getMaxDimension();

        File file = fileForArtwork(key, gridMax);
        if (file != null && file.exists()) {
            file.delete();
        }

        file = fileForArtwork(key, list);
        if (file != null && file.exists()) {
            file.delete();
        }

        file = fileForArtwork(key, max);
        if (file != null && file.exists()) {
            file.delete();
        }

        completed.remove(key);
        saveCompletedFile(completed);

        ArtworkUtils.updateAlbumArtState(ctx, albumId);

        ScaledAlbumArtwork instance;
        synchronized (ScaledAlbumArtwork.class) {
            if (sInstance == null) {
                sInstance = new ScaledAlbumArtwork(ctx);
            }
            instance = sInstance;
        }
        instance.generateSingleArtwork(albumId, key, null);
    }

    /**
     * The grid size is the cover size at the maximum column count, so one file serves every grid
     * layout.
     */
    public static int getGridMaxArtworkSize(Context ctx) {
        return DTCoverGridView.getMaxCoverSize(
            ctx, AlbumGridFragment.COLUMNS_MAX,
            DTCoverGridView.DEFAULT_MIN_COLUMN_MARGIN);
    }

    public static int getListArtworkSize(Context ctx) {
        return ctx.getResources().getDimensionPixelSize(
            R.dimen.list_item_height);
    }

    /**
     * The folder path and the name are joined with no separator, so the folder path must already
     * end with one.
     */
    private static File getArtworkCompletedFile(String filename) {
        return new File(
            DtMediaProvider.getThumbnailFolderPath() + filename);
    }

    private static File getArtworkCompletedFile() {
        return getArtworkCompletedFile(sCompletedFilename);
    }

    /**
     * Returns an empty list when the file is missing or reading fails; an empty file also splits
     * to no entries.
     */
    private static ArrayList<String> readCompletedFile() {
        File completedFile = getArtworkCompletedFile();
        ArrayList<String> completed = new ArrayList<String>();

        if (completedFile.exists()) {
            try {
                byte[] data = FileUtils.readFileBytes(completedFile);

                if (data != null) {
                    String[] split = TextUtils.split(new String(data), ",");
                    if (split.length > 0) {
                        completed.addAll(Arrays.asList(split));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error reading artwork completed file", e);
            }
        }

        return completed;
    }

    /**
     * Keys are joined with commas to match the split in readCompletedFile, and the whole file is
     * rewritten. Errors are only logged, so callers are not told of a failed write.
     */
    private static void saveCompletedFile(ArrayList<String> list) {
        File completedFile = getArtworkCompletedFile();

        try {
            String s = TextUtils.join(",", list);
            byte[] data = s.getBytes();
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            FileUtils.copyToFile(is, completedFile);
        } catch (Exception e) {
            Log.e(TAG, "error writing artwork completed file", e);
        }
    }

    /**
     * For example, key "ab12" and size 300 give "ab12-300" in the thumbnail folder, or
     * "ab12-300.jpg" under TYPE_V0.
     */
    private static File fileForArtwork(String key, int size) {
        StringBuilder builder = new StringBuilder(
            DtMediaProvider.getThumbnailFolderPath());
        builder.append(key);
        builder.append("-");
        builder.append(String.valueOf(size));
        if (sType == TYPE_V0) {
            builder.append(".jpg");
        }
        return new File(builder.toString());
    }

    /**
     * Album "Abbey Road" by "The Beatles" is hashed as "abbey road|the beatles", so keys match
     * regardless of case. Null or "<unknown>" names give no key.
     */
    private static String keyForAlbumArtist(String album, String artist) {
        String hash = null;

        if (album != null && artist != null &&
                !"<unknown>".equals(album) && !"<unknown>".equals(artist)) {
            String key = album.toLowerCase() + "|" + artist.toLowerCase();
            hash = CryptoUtils.digestHex(key.getBytes());
        }

        return hash;
    }

    private static File fileForArtwork(
            String album, String artist, int size) {
        String key = keyForAlbumArtist(album, artist);
        return key == null ? null : fileForArtwork(key, size);
    }

    /**
     * The returned stream belongs to the caller, who must close it.
     */
    public static FileInputStream streamForAlbum(Context ctx, long albumId,
            int size) {
        return streamForFile(
            fileForArtwork(keyForAlbum(ctx, albumId), size));
    }

    public static FileInputStream streamForArtwork(
            String album, String artist, int size) {
        return streamForFile(
            fileForArtwork(album, artist, size));
    }

    /**
     * Returns null when the file is missing or cannot be prepared. Otherwise the stream is
     * positioned at the JPEG data.
     */
    public static FileInputStream streamForFile(File file) {
        FileInputStream stream = null;

        if (file != null && file.exists()) {
            try {
                stream = new FileInputStream(file);
                // files of the current format start with a header that must be skipped
                if (sType == TYPE_V2) {
                    int n = GARBAGE_HEADER.length;
                    // skip may move fewer bytes than asked on a short file, and such a file is
                    // rejected rather than returned mid-header.
                    if (stream.skip(n) != n) {
                        Log.e(TAG, "failed to skip");
                        stream.close();
                        stream = null;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "error preparing file", e);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {}
                    stream = null;
                }
            }
        }

        return stream;
    }

    /**
     * Renders the album at the maximum size and always overwrites that file; the list and grid
     * sizes are scaled from it only when their files are missing. The callback fires only when
     * artwork was found.
     */
    private void generateSingleArtwork(long albumId, String key,
            Callback callback) {
        int list = getListArtworkSize(mContext);
        int gridMax = getGridMaxArtworkSize(mContext);

        int max = ValreVelApplication.getMaxDimension();

        // The maximum-size file is written first because createArtwork uses its existence to
        // decide which albums still need work.
        File file = fileForArtwork(key, max);
        if (file != null) {
            Bitmap artwork = ArtworkUtils.getArtwork(
                mContext, albumId, ArtworkUtils.ArtworkKind.Album, max, max);
            if (artwork != null) {
                saveBitmap(artwork, file.getPath());

                file = fileForArtwork(key, list);
                if (file != null && !file.exists()) {
                    Bitmap scaledBitmap = BitmapUtils.createScaledBitmap(
                        artwork, list, list, true);
                    if (scaledBitmap != null) {
                        saveBitmap(scaledBitmap, file.getPath());
                        scaledBitmap.recycle();
                    }
                }

                file = fileForArtwork(key, gridMax);
                if (file != null && !file.exists()) {
                    Bitmap scaledBitmap = BitmapUtils.createScaledBitmap(
                        artwork, gridMax, gridMax, true);
                    if (scaledBitmap != null) {
                        saveBitmap(scaledBitmap, file.getPath());
                        scaledBitmap.recycle();
                    }
                }

                // Recycled only after both smaller copies have been scaled from it.
                artwork.recycle();

                if (callback != null) {
                    callback.onArtworkGenerated(albumId);
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It finds the largest album id, decides between the fast path and
     * a full scan, renders each album that still needs it, then updates the completed file and
     * version pref.
     */
    private void createArtwork() {
        Cursor cursor = mContext.getContentResolver().query(
            DtMediaStore.Album.CONTENT_URI, mColumns, null, null,
            "SortAlbumName COLLATE UNICODE");
        if (cursor == null) {
            Log.e(TAG, "query failed");
            return;
        }

        // The count is stored before the empty check, so a library of 0 albums also records 0 and
        // later calls with 0 start nothing.
        sLastAlbumCount = cursor.getCount();
        if (sLastAlbumCount == 0) {
            cursor.close();
            return;
        }

        int max = ValreVelApplication.getMaxDimension();
        int albumIdIndex = cursor.getColumnIndex("_id");

        // The first pass over the cursor only finds the largest id. The cursor is rewound later if
        // a scan is needed.
        long largestAlbumId = 0;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(albumIdIndex);
            largestAlbumId = Math.max(largestAlbumId, id);
        }

        File completedFile = getArtworkCompletedFile();
        ArrayList<String> completed = new ArrayList<String>();

        LinkedHashMap<Long, String> generateMap =
            new LinkedHashMap<Long, String>(sLastAlbumCount);

        int version = PrefUtils.getIntPrefCached(
            mContext, PREF_ARTWORK_VERSION, 0);
        boolean versionUpgrade = version != ARTWORK_VERSION_LATEST;

        final long lastAlbumId = PrefUtils.getLongPrefCached(
            mContext, PREF_LARGEST_ALBUM_ID, 0);

        // largest album id has to match, completed file must exist and
        // the version must be current; otherwise we do things the slow way
        final boolean fastPath = largestAlbumId == lastAlbumId
            && completedFile.exists()
            && !versionUpgrade;

        // if our fast path is not working, then save largest ID for fast path
        if (fastPath == false) {
            // The id is saved before any artwork is made. With the completed file present and the
            // version current, the next pass that sees the same largest id skips the scan.
            PrefUtils.setLongPref(mContext, PREF_LARGEST_ALBUM_ID, largestAlbumId);

            // on slow path, read completed file info
            completed = readCompletedFile();

            if (cursor.moveToFirst()) {
                int albumNameIndex = cursor.getColumnIndex("AlbumName");
                int artistNameIndex = cursor.getColumnIndex("ArtistName");

                // For example, an album not yet in completed whose max-size file is missing is
                // queued; one whose file exists is only added to completed. On an upgrade, keys
                // already in completed are checked the same way.
                do {
                    long id = cursor.getLong(albumIdIndex);

                    String albumName = cursor.getString(albumNameIndex);
                    String artistName = cursor.getString(artistNameIndex);

                    String key = keyForAlbumArtist (albumName, artistName);

                    if (key != null) {
                        // on slow path or upgrade, we only know the key
                        // let's see if it's completed logically
                        if (versionUpgrade || !completed.contains(key)) {
                            File artworkFile = fileForArtwork(key, max);
                            if (artworkFile != null && !artworkFile.exists()) {
                                generateMap.put(id, key);
                            } else {
                                completed.add(key);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        cursor.close();

        // LinkedHashMap keeps cursor order, so albums are rendered in sorted album-name order.
        for (Long id : generateMap.keySet()) {
            Callback callback = null;
            // The callback is reread for each album so removeCallback takes effect mid-pass; on an
            // upgrade no callbacks are sent.
            synchronized (ScaledAlbumArtwork.class) {
                callback = versionUpgrade ? null : sCallback;
            }

            generateSingleArtwork(id, generateMap.get(id), callback);
        }

        if (generateMap.size() > 0) {
            Collection<String> generated = generateMap.values();
            // Removing keys already in completed avoids duplicates. The values view is backed by
            // the map, so this also drops those map entries, which are not read afterwards.
            generated.removeAll(completed);
            completed.addAll(generated);
            saveCompletedFile(completed);
        }

        // The version is written last, after all queued albums have been processed.
        if (version != ARTWORK_VERSION_LATEST) {
            PrefUtils.setIntPref(mContext, PREF_ARTWORK_VERSION,
                ARTWORK_VERSION_LATEST);
        }
    }

    /**
     * Writes the header first under TYPE_V2, then JPEG data at quality 90. It returns false on any
     * exception and always closes the stream.
     */
    private static boolean saveBitmap(Bitmap bitmap, String filename) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            if (sType == TYPE_V2) {
                fos.write(GARBAGE_HEADER);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "failed to write bitmap file");
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return false;
    }
}
