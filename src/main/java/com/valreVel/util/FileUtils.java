package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class FileUtils {
    private static final String TAG = "FileUtils";

    private static final String FILES_DIR = "FilesDir";

    public static final Pattern safeNamePattern = Pattern.compile("[\\w%+,./=_-]+");

    public static File getPreferredFilesDir(Context context) {
        String filesDir = PrefUtils.getCachedString(context, FILES_DIR, null);
        if(filesDir != null && PathUtils.getTotalInternalStorageBytes(filesDir) > 0L) {
            File dir = new File(filesDir);
            if(dir.exists()) return dir;
        }

        File extDir = null;
        File[] dirs = context.getExternalFilesDirs(null);
        if(dirs != null && dirs.length > 0) {
            if(dirs.length > 1 && dirs[1] != null && canWriteTo(dirs[1])) {
                extDir = dirs[1];
            } else {
                extDir = dirs[0];
            }
        }
        if(null == extDir) {
            extDir = context.getExternalFilesDir(null);
        }
        if(null == extDir) extDir = context.getFilesDir();

        // remember the default only when nothing was saved before
        if(filesDir == null) {
            saveFilesDir(context, extDir);
        } else {
            android.util.Log.d(TAG, "using default storage, saved one is not valid: "+filesDir);
        }

        return extDir;
    }

    public static final class FileStatus {
    }

    /**
     * The app's cache dir on external storage, or the internal one when that is not available.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if(null == dir) dir = context.getCacheDir();
        return dir;
    }

    public static File[] getExternalFilesDirs(Context context) {
        ArrayList<File> paths = new ArrayList<File>();
        File[] dirs = context.getExternalFilesDirs(null);
        if(dirs != null && dirs.length > 0) {
            for(File dir : dirs) {
                if(dir != null) paths.add(dir);
            }
        }
        return paths.toArray(new File[paths.size()]);
    }

    public static File toStorageRoot(Context context, File path) {
        String dir = path.getPath();
        int index = dir.indexOf("/Android/data/"); // NON-NLS
        if(index != -1) {
            return new File(dir.substring(0, index));
        }
        index = dir.indexOf("/"+context.getPackageName());
        if(index != -1) {
            return new File(dir.substring(0, index));
        }
        return path;
    }

    public static File getStorageRoot(Context context) {
        return toStorageRoot(context, getPreferredFilesDir(context));
    }

    public static File[] getStorageRoots(Context context) {
        ArrayList<File> paths = new ArrayList<File>();
        for(File path : getExternalFilesDirs(context)) {
            paths.add(toStorageRoot(context, path));
        }
        return paths.toArray(new File[paths.size()]);
    }

    public static Pair getStorageInfo(Context context, String path) {
        for(File f : getStorageRoots(context)) {
            String rootPath = f.getPath();
            if(!(rootPath.equals(path))
                    && !(path.startsWith(rootPath+File.separator))) {
                continue;
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[]{ "volume_name" }, "_data=?",
                        new String[]{ rootPath+File.separator+"Android" },
                        null);
                if(null != cursor && cursor.getCount() == 1 && cursor.moveToNext()) {
                    String volumeName = cursor.getString(0);
                    return new Pair(volumeName, rootPath);
                }
            } catch(Exception e) {
                android.util.Log.e(TAG, "getStorageInfo error", e);
            } finally {
                MiscUtils.closeCursor(cursor);
            }
            break;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            final StorageVolume volume = storageManager.getStorageVolume(new File(path));
            if(null != volume) {
                String volumeName = volume.getMediaStoreVolumeName();
                if(null != volumeName) {
                    return new Pair(volumeName, volume.getDirectory().getPath());
                }
            }
        } catch(Exception e) {
            android.util.Log.e(TAG, "getStorageInfo error", e);
        }
        return null;
    }

    /**
     * Get the base directory for creating the valreVel folder.
     * This is the storage root when its valreVel folder is writable or can be created,
     * and the preferred files dir otherwise.
     */
    public static File getValreVelDir(Context context) {
        File path = getStorageRoot(context);
        File dtTest = new File(path, "valreVel");
        if(dtTest.exists()) {
            if(canWriteTo(dtTest)) {
                return path;
            }
            android.util.Log.e(TAG, "cannot write to: "+dtTest.getPath());
        } else if(dtTest.mkdir()) {
            return path;
        } else {
            android.util.Log.e(TAG, "cannot create dir: "+dtTest.getPath());
        }

        return getPreferredFilesDir(context);
    }

    public static boolean canWriteTo(File path) {
        File test = new File(path, UUID.randomUUID().toString());
        try {
            return test.createNewFile();
        } catch(Exception e) {
            return false;
        } finally {
            test.delete();
        }
    }

    public static boolean copyFile(File source, File dest) {
        try {
            FileInputStream fis = new FileInputStream(source);
            try {
                return copyToFile(fis, dest);
            } finally {
                MiscUtils.closeQuietly(fis);
            }
        } catch(IOException e) {
            android.util.Log.e(TAG, "copyFile error", e);
        }
        return false;
    }

    public static boolean copyToFile(InputStream is, File dest) {
        try {
            OutputStream fos = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[4096];
                int bytes;
                while((bytes = is.read(buf)) >= 0) {
                    fos.write(buf, 0, bytes);
                }
                return true;
            } finally {
                MiscUtils.closeQuietly(fos);
            }
        } catch(IOException e) {
            android.util.Log.e(TAG, "copyToFile error", e);
        }
        return false;
    }

    public static boolean writeBytesToFile(byte[] data, File outFile) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            return copyToFile(in, outFile);
        } finally {
            MiscUtils.closeQuietly(in);
        }
    }

    public static boolean deleteFile(File file) {
        try {
            if (file.exists()) {
                return file.delete();
            }
        } catch (SecurityException e) {
            android.util.Log.d(TAG, "error deleting file", e);
        }
        return false;
    }

    public static boolean deletePath(String file) {
        return deleteFile(new File(file));
    }

    /* Calls the hidden android.os.FileUtils.getFatVolumeId through reflection */
    public static int getFatVolumeId(String path) {
        int id = -1;
        try {
            Class fileUtils = Class.forName("android.os.FileUtils"); // NON-NLS
            Method method = fileUtils.getDeclaredMethod("getFatVolumeId", String.class); // NON-NLS
            method.setAccessible(true);
            Object result = method.invoke(null, path);
            if(result instanceof Integer) {
                id = (Integer)result;
            }
        } catch(Exception e) {
            android.util.Log.e(TAG, "failed to call getFatVolumeId");
        }
        return id;
    }

    public static void saveFilesDir(Context context, File volume) {
        PrefUtils.setStringPref(context, FILES_DIR, volume.getPath());
    }

    public static final int[] reservedChars = {
            0  /*\u0000*/, 1  /*\u0001*/, 2  /*\u0002*/, 3  /*\u0003*/,  4 /*\u0004*/,  5 /*\u0005*/, 6  /*\u0006*/, 7  /*\u0007*/,
            8  /*\b*/    , 9  /*\t*/    , 10 /*\n*/    , 11 /*\u000b*/, 12 /*\f*/    , 13 /*\r*/    , 14 /*\u000e*/, 15 /*\u000f*/,
            16 /*\u0010*/, 17 /*\u0011*/, 18 /*\u0012*/, 19 /*\u0013*/, 20 /*\u0014*/, 21 /*\u0015*/, 22 /*\u0016*/, 23 /*\u0017*/,
            24 /*\u0018*/, 25 /*\u0019*/, 26 /*\u001a*/, 27 /*\u001b*/, 28 /*\u001c*/, 29 /*\u001d*/, 30 /*\u001e*/, 31 /*\u001f*/,
            '\"', '*', '/', ':', '<', '>', '?', '\\', '|',
    };

    public static String stripReservedChars(String value) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < value.length(); ++i) {
            int c = value.charAt(i);
            int r = Arrays.binarySearch(reservedChars, c);
            if(r < 0) sb.append((char)c);
        }
        return sb.toString();
    }

    public static byte[] readFileBytes(File filename) {
        if(!filename.exists())
            return null;

        int len = (int)filename.length();
        byte[] content = new byte[len];

        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(filename));
            int offset = 0;
            int bytesRead;
            while(len > 0 && (bytesRead = is.read(content, offset, len)) >= 0) {
                len -= bytesRead;
                offset += bytesRead;
            }
        } catch(IOException e) {
            return null;
        } finally {
            MiscUtils.closeQuietly(is);
        }

        return content;
    }

    public static String readText(InputStream is) throws IOException {
        return readTextLimited(is, 0, null);
    }

    public static String readTextLimited(InputStream is, int limit, String overflowDesc) throws IOException {
        if(limit > 0) {
            byte[] buf = new byte[limit + 1];
            int bytes = readFully(is, buf);
            if(bytes <= 0) return "";
            String output;
            if(bytes <= limit) {
                output = new String(buf, 0, bytes);
            } else if(overflowDesc == null) {
                output = new String(buf, 0, limit);
            } else {
                output = new String(buf, 0, limit) + overflowDesc;
            }
            return output;
        } else if(limit < 0) {
            boolean truncated = false;
            byte[] buf = null, lastBuf = null;
            int size = -limit;
            do {
                // more than one full buffer has been read, so earlier data was dropped
                if(lastBuf != null) truncated = true;
                lastBuf = buf;
                buf = new byte[size];
                int bytes = readFully(is, buf);
                if(bytes != buf.length) {
                    if(lastBuf == null && bytes <= 0) {
                        return ""; // empty string
                    }

                    if(lastBuf == null) {
                        // first read did not fill the buffer
                        return new String(buf, 0, bytes);
                    }

                    if(bytes > 0) {
                        System.arraycopy(lastBuf, bytes, lastBuf, 0, lastBuf.length - bytes);
                        System.arraycopy(buf, 0, lastBuf, lastBuf.length - bytes, bytes);
                        truncated = true;
                    }
                    if(overflowDesc != null && truncated) {
                        return overflowDesc + new String(lastBuf);
                    }
                    return new String(lastBuf);
                }
            } while(true);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            do {
                int bytes = is.read(buf);
                if(bytes > 0)
                    bos.write(buf, 0, bytes);
                if(bytes < 0) {
                    break;
                }
            } while(true);

            return bos.toString();
        }
    }

    private static int readFully(InputStream is, byte[] buf) throws IOException {
        int total = 0;
        while(total < buf.length) {
            int bytes = is.read(buf, total, buf.length - total);
            if(bytes < 0) break;
            total += bytes;
        }
        return total > 0 ? total : -1;
    }
}
