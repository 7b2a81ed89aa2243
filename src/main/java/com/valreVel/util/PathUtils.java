package com.valreVel.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path and file name helpers (extensions, parents, readability), storage space, storage volumes
 * and finding a file again after its storage root changed.
 */
public final class PathUtils {
    private static final String TAG = "PathUtils";

    /** The storage root at the start of an absolute path: /storage/emulated/0, /storage/ABCD-1234, /sdcard... */
    private static final Pattern storageRootPattern =
            Pattern.compile("^(/storage/emulated/\\d+|/storage/[^/]+|/mnt/sdcard|/mnt/[^/]+|/sdcard)(/|$)");

    private static final HashMap<String, String> mimeTypes = new HashMap<>();
    static {
        // used when MimeTypeMap doesn't know the extension
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("m4a", "audio/mp4");
        mimeTypes.put("m4b", "audio/mp4");
        mimeTypes.put("m4p", "audio/mp4");
        mimeTypes.put("aac", "audio/aac");
        mimeTypes.put("ogg", "audio/ogg");
        mimeTypes.put("oga", "audio/ogg");
        mimeTypes.put("opus", "audio/ogg");
        mimeTypes.put("flac", "audio/flac");
        mimeTypes.put("wav", "audio/x-wav");
        mimeTypes.put("wma", "audio/x-ms-wma");
        mimeTypes.put("aif", "audio/x-aiff");
        mimeTypes.put("aiff", "audio/x-aiff");
        mimeTypes.put("mid", "audio/midi");
        mimeTypes.put("midi", "audio/midi");
        mimeTypes.put("amr", "audio/amr");
        mimeTypes.put("m3u", "audio/x-mpegurl");
        mimeTypes.put("m3u8", "application/vnd.apple.mpegurl");
        mimeTypes.put("pls", "audio/x-scpls");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("m4v", "video/mp4");
        mimeTypes.put("mkv", "video/x-matroska");
        mimeTypes.put("webm", "video/webm");
        mimeTypes.put("3gp", "video/3gpp");
        mimeTypes.put("avi", "video/x-msvideo");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("wmv", "video/x-ms-wmv");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("gif", "image/gif");
    }

    private PathUtils() {
    }

    /** A storage volume found by its id; path is where it is mounted. */
    public static final class StorageVolume {
        public final String id;
        public final String path;

        public StorageVolume(String id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    // ---- file names

    /** Lower case extension without the dot ("Song.MP3" gives "mp3"); null when there is none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash || dot == fileName.length() - 1) {
            // no dot in the name part, or a trailing dot
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Same as getExtension, but "" rather than null when there is no extension. */
    public static String getFileExtension(String fileName) {
        String extension = getExtension(fileName);
        return extension != null ? extension : "";
    }

    /** The name without its last extension ("Road.m3u" gives "Road"); null stays null. */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot > slash + 1) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    public static String stripFileExtension(String fileName) {
        return removeExtension(fileName);
    }

    /** The file name of a path, without directory and extension ("/a/Road.m3u" gives "Road"). */
    public static String getBaseName(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return removeExtension(slash != -1 ? path.substring(slash + 1) : path);
    }

    /** "Music/Rock/a.mp3" gives "Music/Rock", "/a.mp3" gives "/"; null when there is no parent. */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        if (slash == -1) {
            return null;
        }
        if (slash == 0) {
            return "/";
        }
        return path.substring(0, slash);
    }

    /**
     * Mime type for a file name or a bare extension, e.g. "a.mp3" or "mp3" give "audio/mpeg".
     * Unknown types give "application/octet-stream".
     */
    public static String getMimeTypeFromExtension(String fileName) {
        if (fileName == null) {
            return "application/octet-stream";
        }
        String extension = getExtension(fileName);
        if (extension == null) {
            extension = fileName.toLowerCase(Locale.US);
        }
        String mimeType = null;
        try {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (Exception e) {
            // not available
        }
        if (mimeType == null) {
            mimeType = mimeTypes.get(extension);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    // ---- files

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /** True when path names an existing file or folder that can be read. */
    public static boolean isReadableFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    /**
     * path when it can be read, otherwise the same file under another of the storage roots (see
     * findRelocatedPath); null when neither is found.
     */
    public static String findExistingPathWithFallback(String path, File[] roots) {
        if (isReadableFile(path)) {
            return path;
        }
        return findRelocatedPath(path, roots);
    }

    /**
     * Looks for a file that went missing because its storage root changed (an SD card mounted
     * under a new id, a move between internal and external storage): the part of path below its
     * storage root is tried under each of roots. Returns the first readable match, or null.
     */
    public static String findRelocatedPath(String path, File[] roots) {
        if (path == null || roots == null) {
            return null;
        }
        String relative = null;
        for (File root : roots) {
            if (root == null) continue;
            String rootPath = root.getPath();
            if (path.startsWith(rootPath + File.separator)) {
                relative = path.substring(rootPath.length() + 1);
                break;
            }
        }
        if (relative == null) {
            Matcher m = storageRootPattern.matcher(path);
            if (m.find()) {
                relative = path.substring(m.end());
            }
        }
        if (relative == null || relative.length() == 0) {
            return null;
        }
        for (File root : roots) {
            if (root == null) continue;
            String candidate = root.getPath() + File.separator + relative;
            if (!candidate.equals(path) && isReadableFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The part of an absolute folder path below its storage root, without a leading slash:
     * "/storage/emulated/0/Music/Rock" gives "Music/Rock" and the root itself gives "". Null when
     * the path is under no known storage root.
     */
    public static String getRelativeExternalPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        String best = null;
        for (File root : FileUtils.getStorageRoots(context)) {
            String relative = relativeTo(root, path);
            if (relative != null && (best == null || relative.length() < best.length())) {
                best = relative;
            }
        }
        if (best == null) {
            best = relativeTo(Environment.getExternalStorageDirectory(), path);
        }
        if (best == null) {
            Matcher m = storageRootPattern.matcher(path);
            if (m.find()) {
                best = path.substring(m.end());
            }
        }
        return best;
    }

    private static String relativeTo(File root, String path) {
        if (root == null) {
            return null;
        }
        String rootPath = root.getPath();
        if (path.equals(rootPath)) {
            return "";
        }
        if (path.startsWith(rootPath + File.separator)) {
            return path.substring(rootPath.length() + 1);
        }
        return null;
    }

    // ---- storage

    public static File getPreferredStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /** Free bytes on the file system holding path; 0 when it can't be read. */
    public static long getFreeInternalStorageBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            Log.e(TAG, "getFreeInternalStorageBytes error: " + path, e);
            return 0L;
        }
    }

    /** Size in bytes of the file system holding path; 0 when it can't be read. */
    public static long getTotalInternalStorageBytes(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            Log.e(TAG, "getTotalInternalStorageBytes error: " + path, e);
            return 0L;
        }
    }

    public static long bytesFreeOnExternalStorage() {
        return getFreeInternalStorageBytes(Environment.getExternalStorageDirectory().getPath());
    }

    public static long bytesFreeOnInternalStorage() {
        return getFreeInternalStorageBytes(Environment.getDataDirectory().getPath());
    }

    /**
     * The mounted volume with the given id, as it appears in storage document ids: "primary" for
     * the built-in storage, otherwise the volume uuid ("1234-ABCD"). Null when no such volume is
     * mounted.
     */
    public static StorageVolume getStorageVolume(Context context, String volumeId) {
        if (volumeId == null) {
            return null;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            try {
                List<android.os.storage.StorageVolume> volumes = storageManager.getStorageVolumes();
                for (android.os.storage.StorageVolume volume : volumes) {
                    boolean match = "primary".equalsIgnoreCase(volumeId)
                            ? volume.isPrimary()
                            : volumeId.equalsIgnoreCase(volume.getUuid());
                    if (!match) {
                        continue;
                    }
                    String path = getVolumePath(volume);
                    if (path != null) {
                        return new StorageVolume(volumeId, path);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getStorageVolume error: " + volumeId, e);
            }
        }
        // fall back to the roots of the app's external files dirs
        if ("primary".equalsIgnoreCase(volumeId)) {
            return new StorageVolume(volumeId, Environment.getExternalStorageDirectory().getPath());
        }
        for (File root : FileUtils.getStorageRoots(context)) {
            if (root.getName().equalsIgnoreCase(volumeId)) {
                return new StorageVolume(volumeId, root.getPath());
            }
        }
        return null;
    }

    private static String getVolumePath(android.os.storage.StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= 30) {
            File dir = volume.getDirectory();
            return dir != null ? dir.getPath() : null;
        }
        try {
            // hidden before API 30
            Method getPath = volume.getClass().getMethod("getPath");
            return (String) getPath.invoke(volume);
        } catch (Exception e) {
            Log.e(TAG, "getPath error", e);
            return null;
        }
    }
}
