package com.valreVel.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.models.Playlist;
import com.valreVel.models.PlaylistItem;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.Log;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.PathUtils;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NGMediaProviderUtil {
    private static final String TAG = "NGMediaProviderUtil";

    private static final String PREF_BANNED_FOLDERS = "banned_folders";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern GENRE_ID_PATTERN = Pattern.compile("^\\(?(\\d{1,3})\\)?$");

    public static final class AlbumInfo {
        public final long id;
        public final String name;
        public final String artist;

        public AlbumInfo(long id, String name, String artist) {
            this.id = id;
            this.name = name;
            this.artist = artist;
        }
    }

    public static String formatDate(long date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(date));
    }

    public static long parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
        } catch (Exception e) {
            Log.w(TAG, "unparseable date: " + date, e);
            return 0;
        }
    }

    public static boolean isScanning(Context context) {
        return MediaLibraryService.Companion.isServiceRunning();
    }

    // ID3v1 genres are stored as numbers, e.g. "(17)" or "17" for Rock
    public static String normalizeGenre(String genre) {
        if (genre == null) {
            return null;
        }
        String trimmed = genre.trim();
        Matcher m = GENRE_ID_PATTERN.matcher(trimmed);
        if (m.matches()) {
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
            if (name != null) {
                return name;
            }
        }
        return trimmed;
    }

    public static String getFavoritesPlaylistName(Context context) {
        return context.getString(R.string.favorites);
    }

    // media ids

    public static ArrayList<Long> getMediaIds(Context context, Long itemId, Uri contentUri) {
        String selection;
        String sortOrder = "SortTitle";
        if (contentUri.equals(NGMediaStore.Album.albumUri)) {
            selection = "AlbumId=?";
            sortOrder = "TrackNumber";
        } else if (contentUri.equals(NGMediaStore.Artist.albumArtistUri)) {
            selection = "AlbumId IN (SELECT _id FROM Albums WHERE ArtistId=?)";
        } else if (contentUri.equals(NGMediaStore.Artist.artistUri)) {
            selection = "ArtistId=?";
        } else if (contentUri.equals(NGMediaStore.Genre.genreUri)) {
            selection = "GenreId=?";
        } else if (contentUri.equals(NGMediaStore.Composer.composerUri)) {
            selection = "ComposerId=?";
        } else if (contentUri.equals(NGMediaStore.Folder.folderUri)) {
            selection = "FolderId=?";
        } else if (contentUri.equals(NGMediaStore.Collection.collectionUri)) {
            return getPlaylistMediaIds(context, itemId);
        } else if (contentUri.equals(NGMediaStore.Media.mediaUri) || contentUri.equals(NGMediaStore.Video.videoUri)) {
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(itemId);
            return ids;
        } else {
            Log.e(TAG, "getMediaIds: unhandled uri " + contentUri);
            return null;
        }
        return ContentUtils.queryLongs(context, NGMediaStore.Media.mediaUri, "_id", selection,
                new String[] { String.valueOf(itemId) }, sortOrder);
    }

    public static ArrayList<Long> getPlaylistMediaIds(Context context, Long collectionId) {
        return ContentUtils.queryLongs(context, NGMediaStore.Collection.Members.buildMembersUri(collectionId),
                "MediaId", null, null, "PlayOrder");
    }

    public static ArrayList<Long> getGenreMediaIds(Context context, Long genreId) {
        return getMediaIds(context, genreId, NGMediaStore.Genre.genreUri);
    }

    public static ArrayList<Long> getAlbumMediaIds(Context context, Long albumId) {
        return getMediaIds(context, albumId, NGMediaStore.Album.albumUri);
    }

    public static ArrayList<Long> getArtistMediaIds(Context context, Long artistId) {
        return getMediaIds(context, artistId, NGMediaStore.Artist.artistUri);
    }

    public static AlbumInfo getAlbumInfo(Context context, long albumId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGMediaStore.Media.mediaUri,
                    new String[] { "AlbumName", "AlbumArtistName" }, "AlbumId=?",
                    new String[] { String.valueOf(albumId) }, null);
            if (c != null && c.moveToNext()) {
                return new AlbumInfo(albumId, c.getString(0), c.getString(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "getAlbumInfo error", e);
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return null;
    }

    public static String getArtistName(Context context, long artistId) {
        return ContentUtils.getStringValue(context, NGMediaStore.Media.mediaUri, "ArtistName", "ArtistId=?",
                new String[] { String.valueOf(artistId) }, null, null);
    }

    public static ArrayList<Long> search(Context context, VoiceSearchParams params) {
        String selection = "Type=?";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
        String sortOrder = "SortTitle";
        if (params.isAny) {
            // any music
        } else if (params.isUnstructured) {
            selection += " AND (Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ? OR GenreName LIKE ?)";
            String like = "%" + params.query + "%";
            for (int i = 0; i < 4; i++) {
                args.add(like);
            }
        } else {
            if (params.isGenreFocus || params.genre != null) {
                selection += " AND GenreName LIKE ?";
                args.add("%" + params.genre + "%");
            }
            if (params.artist != null) {
                selection += " AND (ArtistName LIKE ? OR AlbumArtistName LIKE ?)";
                args.add("%" + params.artist + "%");
                args.add("%" + params.artist + "%");
            }
            if (params.album != null) {
                selection += " AND AlbumName LIKE ?";
                args.add("%" + params.album + "%");
                sortOrder = "TrackNumber";
            }
            if (params.song != null) {
                selection += " AND Title LIKE ?";
                args.add("%" + params.song + "%");
            }
        }
        return ContentUtils.queryLongs(context, NGMediaStore.Media.mediaUri, "_id", selection,
                args.toArray(new String[0]), sortOrder);
    }

    // folders

    public static Set<String> getBannedFolders(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getStringSet(PREF_BANNED_FOLDERS, new HashSet<String>());
    }

    public static void setBannedFolders(Context context, Set<String> folders) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(PREF_BANNED_FOLDERS, new HashSet<>(folders)).apply();
    }

    public static boolean isBannedFolder(Context context, String folderPath) {
        for (String banned : getBannedFolders(context)) {
            if (folderPath.equals(banned) || folderPath.startsWith(banned + "/")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFolderBanned(Context context, String folderPath) {
        return isBannedFolder(context, folderPath);
    }

    // the folders holding local media, which are the folders that can be banned (relative, as the import checks them)
    public static String[] getMediaFolders(Context context) {
        TreeSet<String> folders = new TreeSet<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] { "LocalPath" },
                    "LocalPath IS NOT NULL", null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String parent = PathUtils.getRelativeExternalPath(context, new File(c.getString(0)).getParent());
                    if (parent != null) {
                        folders.add(parent);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMediaFolders error", e);
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return folders.toArray(new String[0]);
    }

    public static boolean canBanFolders(Context context) {
        return getMediaFolders(context).length > 0;
    }

    // tell MTP clients about the change
    public static void notifyFileChanged(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
    }

    public static void refreshFolder(Context context, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        String[] paths = new String[files.length + 1];
        paths[0] = dir.getPath();
        for (int i = 0; i < files.length; i++) {
            paths[i + 1] = files[i].getPath();
        }
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public static File getPlaylistDir(Context context) {
        File dir = new File(FileUtils.getValreVelDir(context), "Playlists");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getPlaylistExportDir(Context context) {
        return getPlaylistDir(context);
    }

    // m3u playlists

    public static ArrayList<Long> parseM3uPlaylist(Context context, File file) {
        try {
            return parseM3uPlaylist(context, new FileReader(file));
        } catch (IOException e) {
            Log.e(TAG, "error reading m3u playlist: " + file.getPath(), e);
            return null;
        }
    }

    public static ArrayList<Long> parseM3uPlaylist(Context context, String text) {
        if (text == null) {
            return null;
        }
        try {
            return parseM3uPlaylist(context, new StringReader(text));
        } catch (IOException e) {
            Log.e(TAG, "error parsing m3u playlist", e);
            return null;
        }
    }

    // entries are matched by the #filesig line written on export, else by path
    private static ArrayList<Long> parseM3uPlaylist(Context context, Reader reader) throws IOException {
        ArrayList<Long> ids = new ArrayList<>();
        BufferedReader br = new BufferedReader(reader);
        try {
            String signature = null;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.startsWith("#filesig=")) {
                        signature = line.substring(9);
                    }
                    continue;
                }
                long id = -1;
                if (!TextUtils.isEmpty(signature)) {
                    id = findMediaId(context, "Signature=?", signature);
                }
                if (id == -1) {
                    id = findMediaIdByPath(context, line.replace('\\', '/'));
                }
                if (id != -1) {
                    ids.add(id);
                }
                signature = null;
            }
        } finally {
            br.close();
        }
        return ids;
    }

    private static long findMediaId(Context context, String selection, String arg) {
        return ContentUtils.queryLong(context, NGMediaStore.Media.mediaUri, "_id", selection,
                new String[] { arg }, null, -1);
    }

    private static long findMediaIdByPath(Context context, String path) {
        long id = findMediaId(context, "LocalPath=?", path);
        if (id == -1) {
            String name = path;
            while (name.startsWith("../") || name.startsWith("./")) {
                name = name.substring(name.indexOf('/') + 1);
            }
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            id = findMediaId(context, "LocalPath LIKE ?", "%/" + name);
        }
        return id;
    }

    private static String getSignature(Context context, long mediaId) {
        return ContentUtils.getStringValue(context, NGMediaStore.Media.buildMediaUri(mediaId), "Signature",
                null, null, null, null);
    }

    private static ArrayList<ContentProviderOperation> buildMemberOps(Uri membersUri, List<String> signatures) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        int order = 0;
        for (String signature : signatures) {
            ops.add(ContentProviderOperation.newInsert(membersUri)
                    .withValue("Signature", signature)
                    .withValue("PlayOrder", order++)
                    .build());
        }
        return ops;
    }

    private static boolean applyOps(Context context, ArrayList<ContentProviderOperation> ops) {
        if (ops.size() == 0) {
            return true;
        }
        try {
            context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error applying playlist ops", e);
            return false;
        }
    }

    private static ArrayList<String> getSignatures(Context context, List<Long> mediaIds) {
        ArrayList<String> signatures = new ArrayList<>();
        for (Long mediaId : mediaIds) {
            String signature = getSignature(context, mediaId);
            if (signature != null) {
                signatures.add(signature);
            }
        }
        return signatures;
    }

    private static long insertCollection(Context context, String name, String remoteId, long dateAdded, long dateModified) {
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("SortName", name);
        cv.put("Type", NGMediaStore.CollectionType.Normal.getValue());
        cv.put("DateAdded", dateAdded);
        cv.put("DateModified", dateModified);
        if (remoteId != null) {
            cv.put("RemoteId", remoteId);
            cv.put("FromCloud", true);
        }
        Uri uri = context.getContentResolver().insert(NGMediaStore.Collection.collectionUri, cv);
        if (uri == null) {
            Log.e(TAG, "error inserting playlist: " + name);
            return -1;
        }
        return ContentUris.parseId(uri);
    }

    public static long createPlaylist(Context context, String name, List<Long> tracks, long date) {
        long collectionId = insertCollection(context, name, null, date, date);
        if (collectionId != -1) {
            applyOps(context, buildMemberOps(NGMediaStore.Collection.Members.buildMembersUri(collectionId),
                    getSignatures(context, tracks)));
        }
        return collectionId;
    }

    // a playlist read from a file replaces the playlist of the same name
    public static void savePlaylist(Context context, String filename, List<Long> tracks, long date) {
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        replacePlaylist(context, name, tracks, date);
    }

    // the playlist of that name gets the tracks, or a new one is made
    public static long replacePlaylist(Context context, String name, List<Long> tracks, long date) {
        List<Pair<Long, Playlist>> existing = findPlaylistsByName(context, name);
        if (existing == null || existing.size() == 0) {
            return createPlaylist(context, name, tracks, date);
        }
        long collectionId = existing.get(0).first;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId);
        ops.add(ContentProviderOperation.newDelete(membersUri).build());
        ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection.buildCollectionUri(collectionId))
                .withValue("DateModified", date).build());
        ops.addAll(buildMemberOps(membersUri, getSignatures(context, tracks)));
        applyOps(context, ops);
        return collectionId;
    }

    // cloud and AirSync playlist items carry a signature and/or a file name
    private static ArrayList<String> resolveItems(Context context, List<PlaylistItem> items) {
        ArrayList<String> signatures = new ArrayList<>();
        if (items == null) {
            return signatures;
        }
        for (PlaylistItem item : items) {
            if (item.s != null && findMediaId(context, "Signature=?", item.s) != -1) {
                signatures.add(item.s);
            } else if (item.f != null) {
                long id = findMediaIdByPath(context, item.f);
                if (id != -1) {
                    String signature = getSignature(context, id);
                    if (signature != null) {
                        signatures.add(signature);
                    }
                }
            }
        }
        return signatures;
    }

    public static long insertPlaylist(Context context, String remoteId, Playlist playlist) {
        long now = System.currentTimeMillis();
        long dateCreated = playlist.dateCreated != null ? playlist.dateCreated : now;
        long dateModified = playlist.dateModified != null ? playlist.dateModified : now;
        long collectionId = insertCollection(context, playlist.name, remoteId, dateCreated, dateModified);
        if (collectionId != -1) {
            applyOps(context, buildMemberOps(NGMediaStore.Collection.Members.buildMembersUri(collectionId),
                    resolveItems(context, playlist.items)));
        }
        return collectionId;
    }

    public static void updatePlaylist(Context context, String remoteId, long collectionId, Playlist playlist) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri membersUri = NGMediaStore.Collection.Members.buildMembersUri(collectionId);
        ops.add(ContentProviderOperation.newDelete(membersUri).build());
        ContentProviderOperation.Builder update = ContentProviderOperation
                .newUpdate(NGMediaStore.Collection.buildCollectionUri(collectionId))
                .withValue("Name", playlist.name)
                .withValue("SortName", playlist.name)
                .withValue("DateModified", playlist.dateModified != null ? playlist.dateModified : System.currentTimeMillis());
        if (remoteId != null) {
            update.withValue("RemoteId", remoteId);
        }
        ops.add(update.build());
        ops.addAll(buildMemberOps(membersUri, resolveItems(context, playlist.items)));
        applyOps(context, ops);
    }

    public static void createLocalPlaylist(Context context, String remoteId, Playlist playlist) {
        insertPlaylist(context, remoteId, playlist);
    }

    public static void updateLocalPlaylist(Context context, String remoteId, Long collectionId, Playlist playlist) {
        updatePlaylist(context, remoteId, collectionId, playlist);
    }

    private static List<Pair<Long, Playlist>> queryPlaylists(Context context, String selection, String[] selectionArgs) {
        ArrayList<Pair<Long, Playlist>> result = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(NGMediaStore.Collection.collectionUri,
                    new String[] { "_id", "Name", "DateAdded", "DateModified" }, selection, selectionArgs, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                long collectionId = c.getLong(0);
                Playlist playlist = new Playlist();
                playlist.name = c.getString(1);
                playlist.dateCreated = c.getLong(2);
                playlist.dateModified = c.getLong(3);
                playlist.items = getPlaylistItems(context, collectionId);
                result.add(new Pair<>(collectionId, playlist));
            }
        } catch (Exception e) {
            Log.e(TAG, "error querying playlists", e);
            return null;
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return result;
    }

    private static List<PlaylistItem> getPlaylistItems(Context context, long collectionId) {
        ArrayList<PlaylistItem> items = new ArrayList<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGMediaStore.Collection.Members.buildMembersUri(collectionId),
                    new String[] { "MediaInfo.Signature", "LocalPath", "RemotePath" }, null, null, "PlayOrder");
            if (c != null) {
                while (c.moveToNext()) {
                    String path = c.isNull(2) ? c.getString(1) : c.getString(2);
                    // only the file name is kept, as in the cloud playlists
                    items.add(new PlaylistItem(c.getString(0), path != null ? new File(path).getName() : null));
                }
            }
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return items;
    }

    public static Pair<Long, Playlist> getPlaylist(Context context, long collectionId) {
        List<Pair<Long, Playlist>> list = queryPlaylists(context, "_id=?", new String[] { String.valueOf(collectionId) });
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    public static List<Pair<Long, Playlist>> findPlaylistsByName(Context context, String name) {
        return queryPlaylists(context, "Type=? AND Name=?",
                new String[] { String.valueOf(NGMediaStore.CollectionType.Normal.getValue()), name });
    }

    public static List<Pair<Long, Playlist>> findUnlinkedPlaylistsByName(Context context, String name) {
        return queryPlaylists(context, "Type=? AND Name=? AND RemoteId IS NULL",
                new String[] { String.valueOf(NGMediaStore.CollectionType.Normal.getValue()), name });
    }

    public static Pair<Long, Playlist> findPlaylistByRemoteId(Context context, String remoteId) {
        List<Pair<Long, Playlist>> list = queryPlaylists(context, "RemoteId=?", new String[] { remoteId });
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    // playlists of the device media store

    // playlist name to member file paths; names in skipNames are left out
    private static HashMap<String, ArrayList<String>> queryDevicePlaylists(Context context, List<String> skipNames) {
        HashMap<String, ArrayList<String>> playlists = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                if (TextUtils.isEmpty(name) || (skipNames != null && skipNames.contains(name))) {
                    continue;
                }
                ArrayList<String> paths = new ArrayList<>();
                Cursor c2 = null;
                try {
                    c2 = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                            new String[] { MediaStore.Audio.Playlists.Members.DATA }, null, null,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                    if (c2 != null) {
                        while (c2.moveToNext()) {
                            String path = c2.getString(0);
                            if (path != null) {
                                paths.add(path);
                            }
                        }
                    }
                } finally {
                    MiscUtils.closeQuietly(c2);
                }
                if (paths.size() > 0) {
                    playlists.put(name, paths);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error querying device playlists", e);
            return null;
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return playlists;
    }

    public static HashMap<String, ArrayList<String>> getPlaylists(Context context) {
        return queryDevicePlaylists(context, null);
    }

    // playlist name to the signatures of its members in the library
    public static HashMap<String, ArrayList<String>> getDevicePlaylists(Context context, List<String> skipNames) {
        HashMap<String, ArrayList<String>> playlists = queryDevicePlaylists(context, skipNames);
        if (playlists == null) {
            return null;
        }
        HashMap<String, ArrayList<String>> result = new HashMap<>();
        for (String name : playlists.keySet()) {
            ArrayList<String> signatures = new ArrayList<>();
            for (String path : playlists.get(name)) {
                String signature = ContentUtils.getStringValue(context, NGMediaStore.Media.mediaUri, "Signature",
                        "LocalPath=?", new String[] { path }, null, null);
                if (signature != null) {
                    signatures.add(signature);
                }
            }
            if (signatures.size() > 0) {
                result.put(name, signatures);
            }
        }
        return result;
    }

    // returns the number of tracks in the new playlist
    public static int importPlaylist(Context context, String name, String[] paths) {
        ArrayList<Long> tracks = new ArrayList<>();
        for (String path : paths) {
            long id = findMediaId(context, "LocalPath=?", path);
            if (id != -1) {
                tracks.add(id);
            }
        }
        if (tracks.size() == 0) {
            return 0;
        }
        // an imported playlist overwrites the one of the same name (PlaylistsActivity asks first)
        return replacePlaylist(context, name, tracks, System.currentTimeMillis()) != -1 ? tracks.size() : 0;
    }
}
