/*
 * Builds a MediaItem for one media URI by reading its tags with DTMediaMetadataRetriever, filling
 * gaps from the path, and packing the result into a MediaMetadataCompat. getMediaItem first
 * gathers raw tag strings inside a try whose finally releases the retriever, then trims and
 * normalises them. It derives a hashed key from title, artist and album, and caches any embedded
 * picture in the app cache directory under that key. It returns null when tag reading or key
 * hashing fails.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.CryptoUtils;

import java.io.File;

public class FileMediaDomain extends MediaDomain {
    public FileMediaDomain(final Context ctx) {
        super(ctx);
    }

    /**
     * mediaId must be a String URI; the cast sits outside the try, so any other type throws
     * ClassCastException to the caller instead of returning null.
     */
    @Override
    public MediaItem getMediaItem(final Object mediaId) {
        final Uri uri = Uri.parse((String) mediaId);
        // size stays -1 for non-file schemes unless the retriever reports a size; for file URIs
        // File.length() gives 0 when the file does not exist.
        long size = -1;
        if ("file".equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            size = f.length();
        }
        String mimeType;
        String title = null, artist = null, album = null, albumArtist = null, genre = null;
        String durationStr = null, codecAudioStr;
        NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.Unknown;
        long duration = 0;
        byte[] albumArt = null;
        DTMediaMetadataRetriever metaRetriever = new DTMediaMetadataRetriever();
        // Any exception while reading tags ends the method with null; the finally block releases
        // the retriever on both the success and failure paths.
        try {
            metaRetriever.setDataSource(context, uri, null);
            title = metaRetriever.extractMetadata("title");
            artist = metaRetriever.extractMetadata("artist");
            album = metaRetriever.extractMetadata("album");
            albumArtist = metaRetriever.extractMetadata("album_artist");
            genre = metaRetriever.extractMetadata("genre");
            durationStr = metaRetriever.extractMetadata("duration");
            metaRetriever.extractMetadata("compilation");
            mimeType = metaRetriever.extractMetadata("mimetype");
            codecAudioStr = metaRetriever.extractMetadata("codec_audio");
            final String sizeStr = metaRetriever.extractMetadata("size");
            codec = NGMediaStore.AudioCodec.parse(codecAudioStr);
            albumArt = metaRetriever.getEmbeddedPicture();
            // A size reported in the tags overrides the file length; an unparseable value is
            // ignored and the earlier size is kept.
            if (!TextUtils.isEmpty(sizeStr)) {
                try {
                    size = Long.parseLong(sizeStr);
                } catch (Exception ignored) {
                }
            }
            if (!TextUtils.isEmpty(title)) {
                title = title.trim();
            }
            if (!TextUtils.isEmpty(artist)) {
                artist = artist.trim();
            }
            if (!TextUtils.isEmpty(album)) {
                album = album.trim();
            }
            if (!TextUtils.isEmpty(albumArtist)) {
                albumArtist = albumArtist.trim();
            }
            if (!TextUtils.isEmpty(genre)) {
                genre = genre.trim();
            }
            if (!TextUtils.isEmpty(durationStr)) {
                durationStr = durationStr.trim();
            }
        } catch (final Exception ignored) {
            Log.d("FileMediaDomain", "error getting metadata for uri=" + uri);
            return null;
        } finally {
            metaRetriever.release();
        }

        // Without a title tag, the file name minus its last extension is used, e.g.
        // /music/Song.live.mp3 gives Song.live; a name with no dot is kept whole, and a name like
        // .mp3, whose only dot comes first, yields an empty title.
        if (TextUtils.isEmpty(title)) {
            title = new File(uri.getPath()).getName();
            int idx = title.lastIndexOf('.');
            if (idx != -1) {
                title = title.substring(0, idx);
            }
        }
        if (!TextUtils.isEmpty(genre)) {
            genre = NGMediaProviderUtil.normalizeGenre(genre);
        }
        // A non-numeric duration is logged and left at 0, which is still written to the metadata
        // below.
        if (!TextUtils.isEmpty(durationStr)) {
            try {
                duration = Long.parseLong(durationStr);
            } catch (final Exception e) {
                duration = 0;
                Log.e("FileMediaDomain", "duration parse error: " + uri, e);
            }
        }

        // The key has the form A|title|artist|album, lowercased, with <unknown> for a missing
        // artist or album; e.g. title Intro, no artist, album Live gives A|intro|<unknown>|live.
        // Because the title is part of it, tracks from one album get different keys and separate
        // artwork files.
        String albumKey = "A|" + title.toLowerCase()
                + "|"
                + (TextUtils.isEmpty(artist) ? "<unknown>" : artist.toLowerCase())
                + "|"
                + (TextUtils.isEmpty(album) == true ? "<unknown>" : album.toLowerCase());
        String artKeyStr = null;
        try {
            // The hex digest of the key names the cached artwork file and is passed to MediaItem;
            // if hashing fails, the method returns null.
            artKeyStr = CryptoUtils.digestHex(albumKey.getBytes("UTF-8"));
        } catch (final Exception e) {
            Log.e("FileMediaDomain", "encoding error: " + uri, e);
            return null;
        }

        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // The id is prefixed with this class name, e.g.
        // "com.valreVel.cloudPlayer.FileMediaDomain:" followed by mediaId.
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", getClass().getName(), mediaId));
        // title
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        // artist
        if (!TextUtils.isEmpty(artist)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }
        // album
        if (!TextUtils.isEmpty(album)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        }
        // album artist
        if (!TextUtils.isEmpty(albumArtist)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
        }
        // genre
        if (!TextUtils.isEmpty(genre)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
        }
        // duration
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        // album art
        if (albumArt != null) {
            // Artwork URIs are set only when saving to cacheDir/<digest> reports success;
            // otherwise the item carries no art URI even though the file has a picture.
            final File dir = context.getCacheDir();
            String artworkUri = null;
            File artworkFile = new File(dir, artKeyStr);
            ArtworkUtils.Companion.ArtworkSaveResult res = ArtworkUtils.Companion.saveArtworkFile(context, albumArt, artworkFile);
            if (res != null && res.getSuccess()) {
                artworkUri = artworkFile.getPath();
            }
            if (artworkUri != null) {
                String artworkUriString = "file://" + artworkUri;
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUriString);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUriString);
            }
        }
        // audio codec
        MediaCompat.putLongViaReflection(builder, "android.media.metadata.CODEC_AUDIO", codec.getValue());

        return new MediaItem(uri, size, artKeyStr, mimeType, builder.build());
    }
}
