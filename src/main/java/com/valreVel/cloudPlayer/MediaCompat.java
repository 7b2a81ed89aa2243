/*
 * Static helpers for media-session data. metadataToBundle copies compat metadata into a Bundle
 * keyed by "android.media.metadata.*" names, and the playback helpers read speed and estimate
 * position from a PlaybackStateCompat. isPodcastOrRadio classifies an item by its media id and
 * genre, and putLongViaReflection writes into a metadata builder's private bundle.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.lang.reflect.Field;

public final class MediaCompat {

    public static Bundle metadataToBundle(MediaMetadataCompat metadata) {
        Bundle md = new Bundle();
        // main
        String[] mka_keys = {
                 MediaMetadataCompat.METADATA_KEY_TITLE, "android.media.metadata.TITLE", // title
                 MediaMetadataCompat.METADATA_KEY_ARTIST, "android.media.metadata.ARTIST", // track artist
                 MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "android.media.metadata.ALBUM_ARTIST", // album artist
                 MediaMetadataCompat.METADATA_KEY_ALBUM, "android.media.metadata.ALBUM_TITLE", // album
                 MediaMetadataCompat.METADATA_KEY_AUTHOR, "android.media.metadata.AUTHOR", // author
                 MediaMetadataCompat.METADATA_KEY_COMPOSER, "android.media.metadata.COMPOSER", // composer
        };
        // copy strings
        for (int keyId = 0; keyId < mka_keys.length; keyId += 2) {
            // The array holds source and target keys in alternating order, so the loop steps by 2
            // and reads the target at keyId + 1. Missing keys and null or empty strings are not
            // copied.
            String sourceKey = mka_keys[keyId];
            if (metadata.containsKey(sourceKey)) {
                String sourceValue = metadata.getString(sourceKey);
                if (!TextUtils.isEmpty(sourceValue)) {
                    md.putString(mka_keys[keyId + 1], sourceValue);
                }
            }
        }
        // fix art uri
        String artworkUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        // ART_URI is preferred, and ALBUM_ART_URI is used only when it is empty, so an item with
        // both keeps its own art URI.
        if (TextUtils.isEmpty(artworkUri)) {
            artworkUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        if (!TextUtils.isEmpty(artworkUri)) {
            md.putString("android.media.metadata.ARTWORK_URI", artworkUri);
        }
        // duration
        {
            String sourceKey = MediaMetadataCompat.METADATA_KEY_DURATION;
            if (metadata.containsKey(sourceKey)) {
                // Duration stays a long, unlike the numbers below.
                md.putLong("android.media.metadata.DURATION", metadata.getLong(sourceKey));
            }
        }
        // numbers
        String[] nka_keys = {
                MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, "android.media.metadata.DISC_NUMBER", // disc number
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, "android.media.metadata.TRACK_NUMBER", // track number
                MediaMetadataCompat.METADATA_KEY_YEAR, "android.media.metadata.YEAR", // year
        };
        // copy numeric values
        for (int keyId = 0; keyId < nka_keys.length; keyId += 2) {
            String sourceKey = nka_keys[keyId];
            if (metadata.containsKey(sourceKey)) {
                // Disc, track and year values are narrowed from long to int, which keeps only the
                // low 32 bits of larger values.
                int value = (int)metadata.getLong(sourceKey);
                md.putInt(nka_keys[keyId + 1], value);
            }
        }
        return md;
    }

    public static float getPlaybackSpeed(PlaybackStateCompat playbackState) {
        Bundle extras = playbackState.getExtras();
        if (extras != null) {
            // A missing extras bundle and a missing "Speed" extra both mean normal speed, 1.0.
            return extras.getFloat("Speed", 1.0f);
        }
        return 1.0f;
    }

    /**
     * Computes the playback position based on state and time elapsed since last update.
     * @param playbackState the current playback state
     * @return the position according to playback state
     */
    public static long getPlaybackPosition(PlaybackStateCompat playbackState) {
        long ret;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, the stored position is advanced by the elapsed realtime since its
            // last update, with no scaling by playback speed. A position of 30000 ms updated at
            // elapsed time 100000 reads as 32500 ms at 102500. Other states return the stored
            // position unchanged.
            long timeDelta = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            ret = playbackState.getPosition() + timeDelta;
        } else {
            ret = playbackState.getPosition();
        }
        return ret;
    }

    public static boolean isPodcastOrRadio(MediaMetadataCompat metadata) {
        boolean isPodcastId = false;
        String id = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (id != null) {
            // A media id counts as a podcast only when it begins with the podcast store authority
            // followed by a colon. A null id falls through to the genre test.
            isPodcastId = id.startsWith(NGPodcastStore.authority + ":");
        }
        return isPodcastId || NGMediaStore.isAudiobookCategory(metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
    }

    public static void putLongViaReflection(MediaMetadataCompat.Builder builder, String key, long value) {
        try {
            // Reads the builder's private mBundle field so a long can be stored under any key
            // directly. Any Exception or Error is logged, and the value is not stored.
            Field field = builder.getClass().getDeclaredField("mBundle");
            field.setAccessible(true);
            Bundle bundle = (Bundle) field.get(builder);
            bundle.putLong(key, value);
        } catch (Exception | Error e) {
            Log.e("MediaCompat", "putLong reflect error", e);
        }
    }

}
