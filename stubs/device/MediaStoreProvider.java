/*
 * Stand-in for Android's media provider (authority "media", android.provider.MediaStore), which a device has and
 * Robolectric lacks. It indexes the device's external storage as the media scanner does: audio files
 * (MediaStore.Audio.Media, with is_music), videos (MediaStore.Video.Media), every file (MediaStore.Files) and .m3u
 * playlists with their members (MediaStore.Audio.Playlists). Folders holding .nomedia are left out. The index is read
 * afresh for each query. The start command and the tests install it under the "media" authority.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "m4b", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff");
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "mkv", "webm", "3gp", "avi", "mov");
    private static final List<String> PLAYLISTS = Arrays.asList("m3u", "m3u8");
    private static final List<String> NOT_MUSIC = Arrays.asList("Ringtones", "Notifications", "Alarms", "Podcasts");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = null;
        if (path.size() >= 3 && "audio".equals(path.get(1)) && "media".equals(path.get(2))) {
            table = "audio";
        } else if (path.size() >= 3 && "video".equals(path.get(1)) && "media".equals(path.get(2))) {
            table = "video";
        } else if (path.size() >= 5 && "playlists".equals(path.get(2)) && "members".equals(path.get(4))) {
            table = "members";
            where = "playlist_id=" + Long.parseLong(path.get(3));
        } else if (path.size() >= 3 && "playlists".equals(path.get(2))) {
            table = "playlists";
        } else if (path.size() >= 2 && "file".equals(path.get(1))) {
            table = "files";
        } else {
            return null;
        }
        SQLiteDatabase db = index();
        if (where != null) {
            selection = selection == null ? where : where + " AND (" + selection + ")";
        }
        return new CursorWrapper(db.query(table, projection, selection, selectionArgs, null, null, sortOrder)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    private SQLiteDatabase index() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT, album TEXT, artist TEXT, is_music INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT, _size INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, _data TEXT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, _data TEXT, play_order INTEGER)");
        File root = Environment.getExternalStorageDirectory();
        scan(db, root, root);
        return db;
    }

    private void scan(SQLiteDatabase db, File root, File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(db, root, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String title = dot == -1 ? name : name.substring(0, dot);
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("title", title);
            values.put("_display_name", name);
            values.put("_size", file.length());
            long id = db.insert("files", null, values);
            values.put("_id", id);
            if (AUDIO.contains(ext)) {
                String top = root.toPath().relativize(file.toPath()).getName(0).toString();
                values.put("album", dir.getName());
                values.put("is_music", NOT_MUSIC.contains(top) ? 0 : 1);
                db.insert("audio", null, values);
            } else if (VIDEO.contains(ext)) {
                db.insert("video", null, values);
            } else if (PLAYLISTS.contains(ext)) {
                ContentValues playlist = new ContentValues();
                playlist.put("_id", id);
                playlist.put("_data", file.getPath());
                playlist.put("name", title);
                db.insert("playlists", null, playlist);
                addMembers(db, id, file);
            }
        }
    }

    private void addMembers(SQLiteDatabase db, long playlistId, File playlist) {
        try (BufferedReader in = new BufferedReader(new FileReader(playlist))) {
            int order = 0;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                File track = new File(line.replace('\\', '/'));
                if (!track.isAbsolute()) {
                    track = new File(playlist.getParentFile(), track.getPath());
                }
                if (track.isFile()) {
                    ContentValues member = new ContentValues();
                    member.put("playlist_id", playlistId);
                    member.put("_data", track.getPath());
                    member.put("play_order", order++);
                    db.insert("members", null, member);
                }
            }
        } catch (Exception e) {
            // an unreadable playlist has no members
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
