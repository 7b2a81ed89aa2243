package com.valreVel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap decoding, scaling, cropping and rotation for artwork. Null input or sizes that can't be
 * made give null.
 */
public final class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private BitmapUtils() {
    }

    /**
     * Bitmap scaled to exactly width x height. Like Bitmap.createScaledBitmap it returns bitmap
     * itself when it already has that size.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Bitmap scaled down, keeping its aspect ratio, to fit inside maxWidth x maxHeight. A bitmap
     * that already fits is returned itself, not a copy.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
        if (scale >= 1.0f) {
            return bitmap;
        }
        int newWidth = Math.max(1, Math.round(w * scale));
        int newHeight = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }

    /**
     * Scales bitmap by scaleX/scaleY and keeps the width x height area at its top left (the part
     * of a picture that holds faces and titles). The result is never larger than the scaled
     * bitmap.
     */
    public static Bitmap scaleAndCrop(Bitmap bitmap, float scaleX, float scaleY, int width, int height, boolean filter) {
        if (bitmap == null || scaleX <= 0f || scaleY <= 0f || width <= 0 || height <= 0) {
            return null;
        }
        int srcWidth = Math.min(bitmap.getWidth(), Math.max(1, Math.round(width / scaleX)));
        int srcHeight = Math.min(bitmap.getHeight(), Math.max(1, Math.round(height / scaleY)));
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, filter);
    }

    /**
     * Bitmap turned by degrees (clockwise, as video "rotate" metadata gives it). A turn by a
     * multiple of 360 returns bitmap itself; failure gives null.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        if (degrees % 360 == 0) {
            return bitmap;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            Log.e(TAG, "rotate error", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "rotate out of memory", e);
            return null;
        }
    }

    /**
     * Encoded picture (a video frame or embedded artwork) decoded, turned by degrees and encoded
     * again as JPEG. A multiple of 360 returns data itself; failure gives null.
     */
    public static byte[] rotate(byte[] data, int degrees) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (degrees % 360 == 0) {
            return data;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap rotated = rotate(bitmap, degrees);
        if (rotated == null) {
            return null;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (!rotated.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                return null;
            }
            return os.toByteArray();
        } finally {
            rotated.recycle();
            if (rotated != bitmap) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Decodes image data with the largest power of two sample size that still leaves the picture
     * at least maxWidth x maxHeight, so a big picture is never decoded whole. With exactFit the
     * result is then scaled down to fit inside maxWidth x maxHeight. options (may be null) carries
     * the caller's decoding settings; its sample size and bounds flag are set here.
     */
    public static Bitmap decodeSampled(byte[] data, int maxWidth, int maxHeight, boolean exactFit, BitmapFactory.Options options) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth
                    && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }

        BitmapFactory.Options decodeOptions = options != null ? options : new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        if (bitmap == null || !exactFit || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        Bitmap scaled = scaleBitmap(bitmap, maxWidth, maxHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
