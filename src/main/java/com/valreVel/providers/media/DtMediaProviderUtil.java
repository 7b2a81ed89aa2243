/*
 * Static helpers for a media provider's database and storage work. They look up ids in the
 * platform MediaStore and map between storage paths and relative locations. They write .m3u
 * collection files, read and write a key/value PropertyRecord table, and manage thumbnail files
 * along with the rows that point media and albums at them. Album thumbnails pass through a stream
 * transform: getCompressionQuality derives key bytes, which feed getDecodingPlugin and
 * getDecodingInterpreter, then initDecoder, then the stream wrappers. Writer and reader must call
 * these in that order with matching name and size arguments. The classes and method names used are
 * held as Base64 strings and resolved by reflection at run time.
 */
package com.valreVel.providers.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.Base64;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.PathUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DtMediaProviderUtil {

    /**
     * Holder for a song title and album name; getBuiltInSongIds uses song and album as LIKE
     * patterns, and albumId is not read by any code here.
     */
    public static final class SongAndAlbumName {
        public String song, album;
        public long albumId;
        public SongAndAlbumName(String song, String album, long albumId) {
            this.song = song;
            this.album = album;
            this.albumId = albumId;
        }
    }

    /**
     * Mutable holder for a collection's row id, location and name; the no-argument constructor
     * leaves the id 0 and both strings null.
     */
    public static final class MediaCollectionInfo {
        public long _id;
        public String location;
        public String name;

        public MediaCollectionInfo() {
            _id = 0;
            location = null;
            name = null;
        }

        public MediaCollectionInfo(long id, String loc, String n) {
            _id = id;
            location = loc;
            name = n;
        }
    }

    /**
     * Pairs a media row id with its file path; createMediaCollection reads only path, and
     * mediaCollection_media_id starts at 0 and is never set here.
     */
    public static final class MediaInfo {
        public final long _id;
        public final String path;
        public long mediaCollection_media_id;
        public MediaInfo(long id, String path) {
            _id = id;
            this.path = path;
            mediaCollection_media_id = 0;
        }
    }

    public static long[] getBuiltInSongIds(Context context, String musicPath) {
        // The path is bound as a LIKE pattern, so any % or _ in it acts as a wildcard.
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        // String.valueOf turns a null path into the literal text "null" rather than a null
        // argument.
        return getBuiltInSongIdsInternal(context, selection, new String[]{String.valueOf(musicPath)});
    }

    public static long[] getBuiltInSongIds(Context context, DtMediaProviderUtil.SongAndAlbumName sa) {
        String selection = MediaStore.Audio.Media.ALBUM + " LIKE ? AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
        return getBuiltInSongIdsInternal(context, selection, new String[]{String.valueOf(sa.album), String.valueOf(sa.song)});
    }

    /**
     * Runs the query against external audio and copies the _id column into an array sized from the
     * cursor count. It returns an empty array when nothing matches. It returns null when the
     * resolver gives no cursor or throws SQLiteException.
     */
    private static long[] getBuiltInSongIdsInternal(Context context, String selection, String[] selectionArgs) {
        final Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] cols = new String[] {
            MediaStore.Audio.Media._ID
        };
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(base, cols, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    long[] list = new long[cursor.getCount()];
                    for (int i = 0; i < list.length; i++) {
                        // The cursor starts before the first row, so each moveToNext advances to
                        // row i before it is read.
                        cursor.moveToNext();
                        list[i] = cursor.getLong(0);
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteException ex) {
            // do nothing
        }
        return null;
    }

    /**
     * Matches album and artist exactly, with no wildcards; unlike the song lookup, exceptions from
     * the query reach the caller, and a null cursor gives null.
     */
    public static final long[] getBuiltInAlbumIds(Context context, String albumName, String artistName) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] cols = new String[] {
            MediaStore.Audio.Albums._ID,
        };
        String selection = MediaStore.Audio.Albums.ALBUM + "=? AND " + MediaStore.Audio.Albums.ARTIST + "=?";
        String[] params = new String[]{albumName, artistName};
        Cursor cursor = resolver.query(uri, cols, selection, params, null);
        if (cursor != null) {
            try {
                long[] list = new long[cursor.getCount()];
                for (int i = 0; i < list.length; i++) {
                    cursor.moveToNext();
                    list[i] = cursor.getLong(0);
                }
                return list;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Matches the video title exactly; an empty match gives an empty array and a null cursor gives
     * null.
     */
    public static final long[] getBuiltInVideoIds(Context context, String videoTitle) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] cols = new String[] {
            MediaStore.Video.Media._ID,
        };
        String selection = MediaStore.Video.Media.TITLE + "=?";
        String[] params = new String[]{videoTitle};
        Cursor cursor = resolver.query(uri, cols, selection, params, null);
        if (cursor != null) {
            try {
                long[] list = new long[cursor.getCount()];
                for (int i = 0; i < list.length; i++) {
                    cursor.moveToNext();
                    list[i] = cursor.getLong(0);
                }
                return list;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Relative locations are placed under the preferred storage directory: "Music/a.mp3" becomes
     * "<storage>/Music/a.mp3". Absolute paths are returned as they are, and null stays null.
     */
    public static final String externalStoragePathFromLocation(String loc) {
        if (loc == null) return null;

        if (!loc.startsWith(File.separator)) {
            loc = PathUtils.getPreferredStorageDirectory().getPath() + File.separator + loc;
        }
        return loc;
    }

    /**
     * Lowercases only the ASCII letters A to Z and leaves every other character, accented capitals
     * included, unchanged: "Music/ABC Ä" becomes "music/abc Ä".
     */
    public static String convertToFATAlias(String albumName) {
        StringBuffer sb = new StringBuffer(albumName);
        for (int i = 0, length = sb.length(); i < length; i++) {
            if (sb.charAt(i) >= 'A' && sb.charAt(i) <= 'Z') {
                sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Strips the storage prefix, with its trailing separator, and lowercases the rest. Feeding the
     * result back through externalStoragePathFromLocation gives the original path only when it
     * held no capitals. A path outside storage keeps its leading separator.
     */
    public static String locationFromExternalStoragePath(String path) {
        // Pull out external storage prefix.
        String esp = PathUtils.getPreferredStorageDirectory().getPath() + File.separator;
        if (path.startsWith(esp)) path = path.substring(esp.length());
        return convertToFATAlias(path);
    }

    /**
     * Writes a collection file holding only the header line; any IOException is logged and not
     * reported to the caller.
     */
    public static void createEmptyMediaCollectionFile(String name) {
        try {
            DtMediaProviderUtil.createMediaCollection(DtMediaProviderUtil.externalStoragPathFromMediaCollectionName(name), new ArrayList<MediaInfo>());
        } catch (IOException ex) {
            Log.d(TAG, "error creating createEmptyMediaCollectionFile: " + name + "; error = " + ex.getMessage());
        }
    }

    public static String locationFromMediaCollectionName(String collectionName) {
        // With "/" as the separator, "Mix" becomes "Music/Mix.m3u".
        return "Music" + File.separator + collectionName + ".m3u";
    }

    public static String externalStoragPathFromMediaCollectionName(String collectionName) {
        return PathUtils.getPreferredStorageDirectory().getPath() + File.separator + locationFromMediaCollectionName(collectionName);
    }

    /**
     * Replaces any existing file at name and writes the header followed by one line per item. Each
     * line is the item's path made relative to the playlist file, so an empty list yields just the
     * header.
     */
    private static void createMediaCollection(String name, List<MediaInfo> itemList) throws IOException {
        File file = new File(name);
        if (file.exists()) {
            file.delete();
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));

        try {
            bw.write("#EXTM3U");
            bw.newLine();

            Iterator<MediaInfo> iter = itemList.iterator();
            while (iter.hasNext()) {
                MediaInfo info = iter.next();
                String fileName = getRelativePath(info.path, name);
                bw.write(fileName);
                bw.newLine();
            }
        } finally {
            // Closing in finally flushes the buffered lines and releases the file even when a
            // write fails.
            bw.close();
        }
    }

    /**
     * Compares the two paths component by component, ignoring case, and counts the leading
     * components they share. It then climbs up with ".." for each remaining base component and
     * appends the rest of the target. When not even the first component matches, the target comes
     * back unchanged.
     */
    public static String getRelativePath(String targetPath, String basePath) {
        File f = new File(targetPath);
        // Checks the target on disk; a target that is not an existing directory takes one fewer
        // "..", because the last base component is treated as a file name.
        boolean isdir = f.isDirectory();
        // Split the paths into arrays
        String[] basePathArray = basePath.split(Pattern.quote(File.separator), -1);
        String[] targetPathArray = targetPath.split(Pattern.quote(File.separator), 0);
        int leftmismatch = 0;
        String commonpath = "";
        // Find out how much to remove to and fro till they match
        for (int i = 0; i < targetPathArray.length; i++) {
            if (i < basePathArray.length) {
                if (targetPathArray[i].compareToIgnoreCase(basePathArray[i]) == 0) {
                    commonpath += targetPathArray[i] + File.separator;
                    leftmismatch++;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        String relativepath = "";
        if (leftmismatch != 0) {
            if (basePathArray.length == leftmismatch) {
                relativepath = "." + File.separator;
            } else {
                // Target "/sdcard/Music/a.mp3" against base "/sdcard/Music/list.m3u" splits into 4
                // parts each and shares 3. That gives 4-3-1 = 0 steps up and the result "a.mp3". A
                // target in "/sdcard/a.mp3" shares only 2, giving one step up and "../a.mp3".
                int traverseup = basePathArray.length - leftmismatch - (isdir ? 0 : 1);
                for (int i = 1; i <= traverseup; i++) {
                    relativepath += ".." + File.separator;
                }
            }
            // The shared prefix is removed by length, which works because commonpath was rebuilt
            // from the target's own components.
            targetPath = (targetPath.length() > commonpath.length() ? targetPath.substring(commonpath.length()) : "");
            relativepath += targetPath;
            targetPath = relativepath;
        }
        return targetPath;
    }

    /**
     * Takes seconds, not milliseconds, and formats them in the device's default time zone: 0
     * becomes the UTC epoch as shown in local time.
     */
    public static String toDateString(long val) {
        SimpleDateFormat dateFromat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(val * 1000);
        return dateFromat.format(date);
    }

    public static String now() {
        // Divides to seconds because toDateString multiplies back by 1000.
        return toDateString(System.currentTimeMillis() / 1000);
    }

    public static String defaultImportTime() {
        // a fixed time around 1980.
        return toDateString((long)319667687);
    }

    /**
     * Writes two separate property rows; getVersion reads only SchemaVersion.
     */
    public static void setVersion(SQLiteDatabase db) {
        setProperty(db, DtMediaStore.Property.makePropertyValues("SchemaVersion", "1"));
        setProperty(db, DtMediaStore.Property.makePropertyValues("ActualSchemaVersion", "2"));
    }

    public static void setDeviceName(SQLiteDatabase db, String androidDeviceName) {
        setProperty(db, DtMediaStore.Property.makePropertyValues("AndroidDeviceName", androidDeviceName));
    }

    public static void setAndroidProduct(SQLiteDatabase db) {
        setProperty(db, DtMediaStore.Property.makePropertyValues("AndroidProduct", Build.PRODUCT));
    }

    public static void setSchemaUpdate(SQLiteDatabase db, String updateType) {
        setProperty(db, DtMediaStore.Property.makePropertyValues("SchemaUpdateType", updateType));
    }

    /**
     * Gives 0 when the property is missing or empty. Any failure, a non-numeric value included,
     * gives -1, so callers can tell "never set" from "unreadable".
     */
    public static int getVersion(SQLiteDatabase db) {
        int ret = 0;
        try {
            String version = getProperty(db, "SchemaVersion");
            if (!TextUtils.isEmpty(version)) {
                ret = Integer.parseInt(version);
            }
        } catch (Exception ex) {
            ret = -1;
        }
        return ret;
    }

    public static final String[] PROPERTY_PROJECTION= {
        "Value",
    };

    /**
     * The asserts run only when assertions are enabled. db.replace inserts the row, and if a
     * uniqueness constraint on the table conflicts, it deletes the clashing row first. The
     * returned URI carries the new row id, and a failed write returns -1, which becomes null here.
     */
    public static Uri setProperty(SQLiteDatabase db, ContentValues initialValues) {
        assert(initialValues.containsKey("Key"));
        assert(initialValues.containsKey("Value")); // empty string is a valid thing to set for the value.
        long id = db.replace("PropertyRecord", null, initialValues);
        if (id > 0) {
            return ContentUris.withAppendedId(DtMediaStore.Property.CONTENT_URI, id);
        }
        return null;
    }

    /**
     * The caller owns the returned cursor and must close it; getProperty is the wrapper that does
     * so.
     */
    public static Cursor getPropertyCursor(SQLiteDatabase db, String key) {
        String where = "Key" + "=?";
        String[] whereArgs = new String[] { key };
        return db.query("PropertyRecord",
                        PROPERTY_PROJECTION,
                        where,
                        whereArgs,
                        null,
                        null,
                        null);
    }

    /**
     * Returns the first matching row's value, or an empty string both when the key is absent and
     * when the cursor is null.
     */
    public static final String getProperty(SQLiteDatabase db, String key) {
        Cursor c = getPropertyCursor(db, key);
        if (c == null)
            return "";
        try {
            if (c.moveToNext()) {
                return c.getString(0);
            }
            return "";
        } finally {
            c.close();
        }
    }

    /**
     * Creates the thumbnail row first so its id is known, then writes the bitmap to a new random
     * file under THUMBNAIL_DIR. It records the file size in that row and finally points the media
     * row _id at the thumbnail. The return value is the relative location, or null when the insert
     * or the file write fails.
     */
    public static String writeMediaThumbnail(ContentResolver resolver, long _id, Bitmap bitmap) {
        String location = DtMediaProvider.THUMBNAIL_DIR + UUID.randomUUID().toString();

        // insert thumbnail entry into DB.
        ContentValues initialValues = new ContentValues(1);
        initialValues.put("Location", location);
        // The third path segment of the returned URI is used below as the new thumbnail row's id.
        Uri thumbId = resolver.insert(DtMediaStore.Media.Thumbnails.getContentUri(), initialValues);
        if (thumbId == null) {
            Log.e(TAG, "writeMediaThumbnail - insert failed");
            return null;
        }

        // write out thumbnail file to location.
        Uri thumbUri = Uri.parse("file://" + externalStoragePathFromLocation(location));
        try {
            OutputStream os = resolver.openOutputStream(thumbUri);
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
            os.close();
            // Reopening the file for reading is how the written byte count is obtained for the
            // Size column.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(thumbUri, "r"); // to get the length of the file we just wrote.
            initialValues.clear();
            initialValues.put("Size", pfd.getStatSize());
            resolver.update(DtMediaStore.Media.Thumbnails.getContentUri(), initialValues, "_id=?", new String[] { thumbId.getPathSegments().get(2) });
        } catch (FileNotFoundException e) {
            Log.e(TAG, "writeThumbnail failed", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "writeThumbnail failed", e);
            return null;
        }

        // update Media entry with the thumbnail ID.
        initialValues = new ContentValues(1);
        initialValues.put("ThumbnailId", thumbId.getPathSegments().get(2));

        Uri uri = ContentUris.withAppendedId(DtMediaStore.Media.getContentUri(), _id);
        // A failed media update is only logged; the location is still returned because the file
        // and thumbnail row already exist.
        if (resolver.update(uri, initialValues, "_id=" + _id, null) == 0) {
            Log.e(TAG, "failed to update media entry with thumbnail id");
        }
        return location;
    }

    /**
     * Lowercases and concatenates artist and album before hashing, so names differing only in case
     * share one file; either name being null gives null.
     */
    public static String getFilenameForAlbumThumbnail(String artistName, String albumName) {
        String filename = null;
        if (artistName != null && albumName != null) {
            String tmp = artistName.toLowerCase() + albumName.toLowerCase();
            filename = CryptoUtils.digestHex(tmp.getBytes());
        }
        return filename;
    }
    
    public static String getLocationForAlbumThumbnail(String artistName, String albumName) {
        String filename = getFilenameForAlbumThumbnail(artistName, albumName);
        if (filename == null) return null;
        return DtMediaProvider.THUMBNAIL_DIR + filename;
    }

    /**
     * True only when the row exists with the given id, the Audio media type and the Normal kind;
     * both enum ordinals are written into the WHERE text. -1 means "no song" and returns false
     * without a query.
     */
    public static boolean isMusic(ContentResolver resolver, long songId) {
        Cursor c = null;
        boolean result = false;
        try {
            if (songId == -1) return false;

            String where = "_id" + " == " + songId + " AND " +
            "Type" + " == " + DtMediaStore.MediaType.Audio.ordinal() + " AND " +
            "Kind" + " == " + DtMediaStore.MediaKind.Normal.ordinal();
            String proj[] = {
                "AlbumId"
            };
            c = resolver.query(DtMediaStore.Media.getContentUri(songId),
                               proj,
                               where,
                               null,
                               null);
            if (c != null)
                result = c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns the song's AlbumId, or -1 when the id is -1 or no row comes back.
     */
    public static long getAlbumForSong(ContentResolver resolver, long songId) {
        Cursor c = null;
        try {
            if (songId == -1) return -1;

            String proj[] = {
                "AlbumId"
            };
            c = resolver.query(DtMediaStore.Media.getContentUri(songId),
                               proj,
                               null,
                               null,
                               null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Returns just the file name of the thumbnail location, not its directory. It gives null when
     * there is no row or the stored location is null, and throws when the URI matches more than
     * one row.
     */
    public static String getThumbnailNameFromUri(ContentResolver resolver, Uri theUri) {
        Cursor c = null;
        try {
            String proj[] = {
                "MediaThumbnails.Location"
            };
            c = resolver.query(theUri, proj, null, null, null);

            if ((c == null) || (!c.moveToFirst())) {
                return null;
            } else if (c.getCount() > 1) {
                throw new IllegalStateException("Can't get a single thumbnail path: uri " + theUri + " returns more than one result");
            }
            String path = c.getString(0);
            if (path == null) return null;
            return (new File(c.getString(0))).getName();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // The thumbnail file name is derived from the album's artist and album name.
    public static String getThumbnailNameFromAlbumId(ContentResolver resolver, long albumId) {
        Cursor c = null;
        try {
            String[] thumbProjection = new String[] {
                "ArtistName",
                "AlbumName"
            };
            // The id is a long, so concatenating it into the clause cannot inject text.
            String where = "_id" + " = " + albumId;
            c = resolver.query(DtMediaStore.Album.CONTENT_URI, thumbProjection, where, null, null);

            if (c != null && c.moveToFirst()) {
                // Reads artist then album, in the projection's order, and hashes them exactly as
                // getFilenameForAlbumThumbnail does for the writer.
                return DtMediaProviderUtil.getFilenameForAlbumThumbnail(c.getString(0), c.getString(1));
            } 
        } catch (Exception e) {
            Log.e(TAG, "album lookup failed", e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns 32 bytes. The first 16 are the MD5 of id + "long" + the number of 16-byte blocks,
     * and the last 16 are the MD5 of a fixed string, the same for every id. Size is rounded up to
     * a multiple of 16, and increment adds one more block when it is already a multiple. With
     * increment true, 100 and 96 both map to 112, appending 7. A reader passing 112 with increment
     * false also gets 7. Any failure returns null.
     */
    public static byte[] getCompressionQuality(String id, int size, boolean increment) {
        try {
            StringBuffer strBuff = new StringBuffer(id).append("long");
            if (size % 16 != 0) {
                size = size + 16 - (size % 16);
            } else if (increment) {
                size = size + 16;
            }
            strBuff.append(size / 16);

            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(strBuff.toString().getBytes());
            byte[] keyBytes = md.digest();

            byte[] result = new byte[keyBytes.length * 2];
            System.arraycopy(keyBytes, 0, result, 0, keyBytes.length);

            md.reset();
            md.update(new String("getCompressionQuality").getBytes());
            byte[] ivBytes = md.digest();

            // ivBytes is also 16 bytes long, so writing at offset ivBytes.length fills the second
            // half of the array.
            System.arraycopy(ivBytes, 0, result, ivBytes.length, ivBytes.length);

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decoded once when the class loads; each value is later given to Class.forName, so it must
     * name a loadable class.
     */
    private static String decoderString = Base64.decodeToString("amF2YXguY3J5cHRvLkNpcGhlcg==");
    private static String genericDecoderString = Base64.decodeToString("amF2YS5zZWN1cml0eS5LZXk=");
    private static String pluginString = Base64.decodeToString("amF2YXguY3J5cHRvLnNwZWMuU2VjcmV0S2V5U3BlYw==");
    private static String interpreterString = Base64.decodeToString("amF2YXguY3J5cHRvLnNwZWMuSXZQYXJhbWV0ZXJTcGVj");
    private static String inputStreamString = Base64.decodeToString("amF2YXguY3J5cHRvLkNpcGhlcklucHV0U3RyZWFt");
    private static String outputStreamString = Base64.decodeToString("amF2YXguY3J5cHRvLkNpcGhlck91dHB1dFN0cmVhbQ==");
    private static String interpreterStringSpec = Base64.decodeToString("amF2YS5zZWN1cml0eS5zcGVjLkFsZ29yaXRobVBhcmFtZXRlclNwZWM=");

    /**
     * Resolves the class named by decoderString and calls its static getInstance(String) with a
     * second decoded string. Passing the class as the receiver is harmless because a static call
     * ignores it. On failure it logs and returns null.
     */
    public static Object getDecodingHelper() {
        Object theInstance = null;
        try {
            Class<?> c = Class.forName(decoderString);
            Method m = c.getDeclaredMethod("getInstance", new Class[] {String.class});
            String ss =  Base64.decodeToString("QUVTL0NCQy9QS0NTNVBhZGRpbmc=");
            theInstance = m.invoke(c, new Object[] {ss});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Couldn't get decoder", ex);
        }
        return theInstance;
    }

    /**
     * Builds the object from bytes 0 to 15 of data, the id- and size-dependent half from
     * getCompressionQuality, plus a decoded algorithm name. It returns null on failure.
     */
    public static Object getDecodingPlugin(byte[] data) {
        Object theInstance = null;
        try {
            Class<?> c = Class.forName(pluginString);
            Constructor<?> con = c.getDeclaredConstructor(new Class[]{byte[].class, int.class, int.class, String.class});
            theInstance = con.newInstance(new Object[] {data, 0, 16, Base64.decodeToString("QUVT")});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Couldn't get plugin");
        }
        return theInstance;
    }

    /**
     * Uses bytes 16 to 31, the fixed half, so data must hold at least 32 bytes; it returns null on
     * failure.
     */
    public static Object getDecodingInterpreter(byte[] data) {
        Object theInstance = null;
        try {
            Class<?> c = Class.forName(interpreterString);
            Constructor<?> con = c.getDeclaredConstructor(new Class[]{byte[].class, int.class, int.class});
            theInstance = con.newInstance(new Object[] {data, 16, 16});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Couldn't get interpreter");
        }
        return theInstance;
    }

    /**
     * Looks up init(int, X, Y) with parameter types taken from two more decoded class names and
     * invokes it on theInstance. Failures are only logged, so the instance may stay uninitialized
     * and the later stream calls will fail or return null.
     */
    public static void initDecoder(Object theInstance, int mode, Object plugin, Object interpreter) {
        try {
            Class<?> c = Class.forName(decoderString);
            Class<?> p = Class.forName(genericDecoderString);
            Class<?> i = Class.forName(interpreterStringSpec);
            Method m = c.getDeclaredMethod("init", new Class[] {int.class, p, i});
            m.invoke(theInstance, new Object[] {mode, plugin, interpreter});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to init decoder");
        }
    }

    /**
     * Builds the reading side in order: instance, key bytes from id and len, the two derived
     * objects, init in mode 2, then wrapping is. It returns null if wrapping fails. Bytes read
     * come back only when id and the rounded length match what writeAlbumThumbnail used.
     */
    public static InputStream getDecoderInputStream(InputStream is, String id, int len) {
        InputStream inputStream = null;
        Object decoder = DtMediaProviderUtil.getDecodingHelper();
        byte quality[] = DtMediaProviderUtil.getCompressionQuality(id, len, false);

        Object plugin = DtMediaProviderUtil.getDecodingPlugin(quality);
        Object interpreter = DtMediaProviderUtil.getDecodingInterpreter(quality);

        // mode 2: decode
        DtMediaProviderUtil.initDecoder(decoder, 2, plugin, interpreter);

        try {
            Class<?> c = Class.forName(inputStreamString);
            Class<?> cipherClass = Class.forName(decoderString);
            Constructor<?> con = c.getDeclaredConstructor(new Class[]{InputStream.class, cipherClass});
            inputStream = (InputStream)con.newInstance(new Object[] {is, decoder});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create decoder stream");
        }
        return inputStream;
    }

    /**
     * Wraps the given stream with an already initialized instance, so that bytes written pass
     * through it before reaching the stream. It returns null when reflection fails.
     */
    public static OutputStream getDecoderOutputStream(OutputStream is, Object decoder) {
        OutputStream outputStream = null;
        try {
            Class<?> c = Class.forName(outputStreamString);
            Class<?> cipherClass = Class.forName(decoderString);
            Constructor<?> con = c.getDeclaredConstructor(new Class[]{OutputStream.class, cipherClass});
            outputStream = (OutputStream)con.newInstance(new Object[] {is, decoder});
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "Invocation Exception: " + ite.getTargetException());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create decoder stream");
        }
        return outputStream;
    }

    /**
     * Writes the album's art to a file named from its artist and album, passing the bytes through
     * the stream transform in mode 1. It then records the thumbnail in the database. If a row
     * already holds that location, it is updated and the album is re-pointed. Otherwise a new row
     * is inserted and every media row of the album is pointed at it, then the album. It returns
     * false on any write or database failure.
     */
    public static boolean writeAlbumThumbnail(ContentResolver resolver, long albumId, Bitmap bitmap) {
        String location;
        String thumbPath;
        boolean result = true;
        String filename = getThumbnailNameFromAlbumId(resolver, albumId);
        if (filename == null) return false;
        int size = 0;
        location = DtMediaProvider.THUMBNAIL_DIR + filename;
        thumbPath = externalStoragePathFromLocation(location);
        File albumArt = new File(thumbPath);
        Uri thumbUri = Uri.parse("file://" + thumbPath);
        ByteArrayOutputStream bos = null;
        // write out thumbnail file to location.
        OutputStream os = null;
        try {
            bos = new ByteArrayOutputStream();
            // Compressing into memory first gives the exact byte count, which is needed both for
            // the free-space check and for deriving the key bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            size = bos.size();
            if (size > PathUtils.bytesFreeOnExternalStorage()) throw new IOException("Not enough space");
            
            if (albumArt.exists()) albumArt.delete();
            os = resolver.openOutputStream(thumbUri);
            Object decoder = getDecodingHelper();
            // Uses increment true with the plain PNG size; getDecoderInputStream must be given a
            // length that rounds to the same block count.
            byte[] quality = getCompressionQuality(filename, bos.size(), true);
            Object plugin = getDecodingPlugin(quality);
            Object interpreter = getDecodingInterpreter(quality);
            // mode 1: encode
            initDecoder(decoder, 1, plugin, interpreter);
            os = getDecoderOutputStream(os, decoder);
            // The whole image goes through the wrapping stream in a single write; closing it in
            // finally completes the output.
            os.write(bos.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "writeThumbnail failed");
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) { }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
        Cursor c = null;
        // see if it already exists
        try {
            c = resolver.query(DtMediaStore.Media.Thumbnails.getContentUri(), 
                                    new String[]{"_id"}, 
                                    "Location" + " = \"" + location + "\"", 
                                    null,
                                    null);
            // A row already holding this location means the file was overwritten in place, so only
            // its metadata and the album's pointer need refreshing.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                long thumb_id = c.getLong(0);
                ContentValues updateValues = new ContentValues(3);
                updateValues.put("ModificationDate", dateFormat.format(now));
                updateValues.put("Type", 1);
                updateValues.put("Size", size);
                resolver.update(DtMediaStore.Media.Thumbnails.getContentUri(),
                                updateValues,
                                "Location" + " = \"" + location + "\"",
                                null);
                updateValues.clear();
                updateValues.put("ThumbnailId", Long.valueOf(thumb_id));
                updateValues.put("ModificationDate", dateFormat.format(now));
                if (resolver.update(DtMediaStore.Album.getContentUri(), updateValues, "_id" + "=" + albumId, null) == 0) {
                    Log.e(TAG, "failed to update album media entries with thumbnail id");
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to  updated thumbnails", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // need to insert db entry for this thumbnail and point the album at it.
        ContentValues initialValues = new ContentValues(4);
        initialValues.put("Location", location);
        initialValues.put("ModificationDate", dateFormat.format(now));
        initialValues.put("Type", 1);
        initialValues.put("Size", size);
        Uri thumbId = resolver.insert(DtMediaStore.Media.Thumbnails.getContentUri(), initialValues);
        if (thumbId == null) {
            Log.e(TAG, "writeAlbumThumbnail - insert failed");
            return false;
        }
        // The third path segment of the insert URI is taken as the new thumbnail id, as in
        // writeMediaThumbnail.
        String thumb_id = thumbId.getPathSegments().get(2);
        // update all media entries for this album with this thumbnail id..
        initialValues = new ContentValues(1);
        initialValues.put("ThumbnailId", thumb_id);
        // A count of 0 also results when the album has no media rows, and that too returns false
        // before the album itself is updated.
        if (resolver.update(DtMediaStore.Media.getContentUri(), initialValues, "AlbumId" + "=" + albumId, null) == 0) {
            Log.e(TAG, "failed to update album media entries with thumbnail id");
            return false;
        }
        // update the Album.
        ContentValues updateValues = new ContentValues(2);
        updateValues.put("ThumbnailId", thumb_id);
        updateValues.put("ModificationDate", dateFormat.format(now));
        if (resolver.update(DtMediaStore.Album.getContentUri(), updateValues, "_id" + "=" + albumId, null) == 0) {
            Log.e(TAG, "failed to update album media entries with thumbnail id");
            return false;
        }
        return result;
    }

    /**
     * Requires exactly one row: none or several throw FileNotFoundException, as does a null
     * Location. A relative location is resolved under the storage directory, and an absolute one
     * is returned unchanged.
     */
    public static String getFilePathForMediaUri(ContentResolver resolver, Uri mediaUri) throws FileNotFoundException {
        Cursor c = null;
        String filePath;
        int count = 0;
        try {
            c = resolver.query(mediaUri,
                                new String[] {
                                    "MediaInfo.Location"
                                },
                                null, null, null);
            if (c != null) {
                count = c.getCount();
            }
            if (count != 1) {
                // If there is not exactly one result, throw an appropriate
                // exception.
                if (count == 0) {
                    throw new FileNotFoundException("No entry for " + mediaUri);
                }
                throw new FileNotFoundException("Multiple items at " + mediaUri);
            }
            c.moveToFirst();
            filePath = c.getString(0);
        } catch (IllegalStateException IlSe) {
            Log.d(TAG, "Uri: " + mediaUri
                    + ", ILse: " , IlSe);
            throw new FileNotFoundException("Could not open database");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (filePath == null) {
            throw new FileNotFoundException("Column Location not found.");
        }

        if (!filePath.startsWith(File.separator)) {
            filePath = externalStoragePathFromLocation(filePath);
        }
        return filePath;
    }

    /**
     * Log tag used by every method in this class.
     */
    private static String TAG = "DtMediaProviderUtil";
}
