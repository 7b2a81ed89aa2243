package com.valreVel.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Checks that depend on the API level (storage and media permissions, which the system split in
 * API 33; layout direction; what the system expects of a media app) and image tinting.
 */
public final class CompatUtils {
    private static final String TAG = "CompatUtils";

    private CompatUtils() {
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- permissions

    /** READ_EXTERNAL_STORAGE is held. From API 33 on the system no longer grants it to new apps. */
    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Audio or video files may be read: READ_MEDIA_AUDIO/VIDEO from API 33, storage before. */
    public static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return isGranted(context, Manifest.permission.READ_MEDIA_AUDIO)
                    || isGranted(context, Manifest.permission.READ_MEDIA_VIDEO);
        }
        return hasStoragePermission(context);
    }

    public static boolean hasAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return isGranted(context, Manifest.permission.READ_MEDIA_AUDIO);
        }
        return hasStoragePermission(context);
    }

    public static boolean hasVideoPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return isGranted(context, Manifest.permission.READ_MEDIA_VIDEO);
        }
        return hasStoragePermission(context);
    }

    // ---- what the platform expects

    /**
     * From API 29 (scoped storage) the system media store no longer gives apps file paths to play
     * from, so the app's own media library has to be kept up to date.
     */
    public static boolean isMediaLibraryRequired(Context context) {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * From API 30 the system media controls resume playback through the app's media browser
     * service, which serves its tree from the media library.
     */
    public static boolean isMediaBrowserRequired(Context context) {
        return Build.VERSION.SDK_INT >= 30;
    }

    // ---- layout direction

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLayoutRtl(Context context) {
        return isRtl(context);
    }

    // ---- tinting

    public static void setImageTint(ImageView imageView, int color) {
        if (imageView != null) {
            imageView.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    public static void tintImageView(ImageView imageView, int color) {
        setImageTint(imageView, color);
    }

    public static void tintImage(ImageView imageView, int color) {
        setImageTint(imageView, color);
    }

    public static void setTint(ImageButton button, int color) {
        setImageTint(button, color);
    }
}
