/*
 * Defines the URI layout of the app's media content provider, the enums whose integer codes
 * describe media rows, and a Domain that turns one media row into a playable MediaItem. The
 * authority is fixed once from two App flags, and every URI is built by appending a path segment
 * to rootUri. Domain.getMediaItem queries a single row through the ContentResolver and maps its
 * columns into MediaMetadataCompat. The other Domain callbacks write playback state through
 * MediaDao, and the rating and play-count paths also forward the new value to FirebaseHelper.
 * Every domain object handed to Domain must be a Long media id.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaCompat;
import com.valreVel.cloudPlayer.MediaDomain;
import com.valreVel.cloudPlayer.MediaItem;
import com.valreVel.db.FirebaseHelper;
import com.valreVel.db.MediaDatabase;
import com.valreVel.db.dao.MediaDao;

import java.io.File;

/**
 * Holds only static members and nested types, so callers reach everything through the class name,
 * for example NGMediaStore.Media.buildMediaUri(id).
 */
public final class NGMediaStore {

    /**
     * Chosen from the four combinations of App.isClassicPlayer and App.adsDisabled when this class
     * is initialised; the flags must already hold their final values by then, because later
     * changes are not reflected in this field or in any URI derived from it.
     */
    public static final String authority = App.isClassicPlayer ?
                                                    (App.adsDisabled ? "dtpmedia" : "dtmedia") : (App.adsDisabled ? "ngpmedia" : "ngmedia");

    public static final String baseUri = String.format("content://%s", authority);
    public static final String rootUri = String.format("%s/", baseUri);
    public static final String fileUri = String.format("%sfile", rootUri);

    public enum MediaType {
        /**
         * Each value's code equals its ordinal, so values()[code] and getAll()[code] give back the
         * constant for a stored code.
         */
        Unknown(0), Video(1), Audio(2), Image(3);

        private final int val;
        MediaType(int val) {
            this.val = val;
        }

        public static MediaType[] getAll()
        {
            // Returns a new array on each call, in declaration order, so callers may change it
            // without affecting other callers.
            return new MediaType[] { Unknown, Video, Audio, Image };
        }

        public final int getValue() {
            return val;
        }
    }

    public enum SourceType {
        /**
         * Codes run 0 to 4 in declaration order; getMediaItem depends on this when it indexes
         * values() with the stored SourceType column.
         */
        Local(0), Dropbox(1), OneDrive(2), GoogleDrive(3), Web(4);

        private final int val;
        SourceType(int val) {
            this.val = val;
        }

        public static SourceType[] getAll()
        {
            return new SourceType[] { Local, Dropbox, OneDrive, GoogleDrive, Web };
        }

        public final int getValue() {
            return val;
        }
    }

    public enum AudioCodec {
        Unknown(0), Mp3(1), Aac(2), Alac(3), Vorbis(4), Flac(5), Pcm(6),
        WmaV1(7), WmaV2(8), WmaPro(9), WmaLossless(10), Opus(11), Dts(12), Ac3(13), Dsd(14), WavPack(15);

        private final int val;
        AudioCodec(int val) {
            this.val = val;
        }

        public static AudioCodec[] getAll()
        {
            return new AudioCodec[] { Unknown, Mp3, Aac, Alac, Vorbis, Flac, Pcm,
                                    WmaV1, WmaV2, WmaPro, WmaLossless, Opus, Dts, Ac3, Dsd, WavPack };
        }

        public final int getValue() {
            return val;
        }

        /**
         * Matching is exact and case sensitive, so "MP3" yields Unknown; whole codec families are
         * matched by prefix, so "pcm_s16le" or "pcm_f32le" yields Pcm and any "dsd_" name yields
         * Dsd.
         */
        public static AudioCodec parse(String ffmpegCodecName) {
            // A null name yields Unknown without logging; only names that are non-null but
            // unmatched reach the debug log below.
            if (ffmpegCodecName == null)
                return Unknown;
            else if ("mp3".equals(ffmpegCodecName))
                return Mp3;
            else if ("aac".equals(ffmpegCodecName))
                return Aac;
            else if ("alac".equals(ffmpegCodecName))
                return Alac;
            else if ("vorbis".equals(ffmpegCodecName))
                return Vorbis;
            else if ("flac".equals(ffmpegCodecName))
                return Flac;
            else if (ffmpegCodecName.startsWith("pcm_"))
                return Pcm;
            else if ("wmav1".equals(ffmpegCodecName))
                return WmaV1;
            else if ("wmav2".equals(ffmpegCodecName))
                return WmaV2;
            else if ("wmapro".equals(ffmpegCodecName))
                return WmaPro;
            else if ("wmalossless".equals(ffmpegCodecName))
                return WmaLossless;
            else if ("opus".equals(ffmpegCodecName))
                return Opus;
            else if ("dts".equals(ffmpegCodecName))
                return Dts;
            else if ("ac3".equals(ffmpegCodecName))
                return Ac3;
            else if (ffmpegCodecName.startsWith("dsd_"))
                return Dsd;
            else if ("wavpack".equals(ffmpegCodecName))
                return WavPack;
            else {
                Log.d("NGMediaStore", "unhandled AudioCodec: " + ffmpegCodecName);
                return Unknown;
            }
        }
    }

    public enum CollectionType {
        Normal(0), Smart(1);

        private final int val;
        CollectionType(int val) {
            this.val = val;
        }

        public static CollectionType[] getAll() {
            return new CollectionType[] { Normal, Smart };
        }

        public final int getValue() {
            return val;
        }
    }

    public static final class Source implements BaseColumns {

        /**
         * Built once when the nested class is first used; getSourceUri itself parses a new Uri on
         * every call.
         */
        public static final Uri sourceUri = getSourceUri();
        public static Uri getSourceUri() {
            return Uri.parse(getRootUri() + "source");
        }
    }

    public static final class Folder implements BaseColumns {

        public static final Uri folderUri = getFolderUri();
        public static final Uri CONTENT_URI = folderUri;
        public static Uri getFolderUri() {
            return Uri.parse(getRootUri() + "folder");
        }

        public static Uri buildFolderUri(long folderId) {
            return Uri.parse(getRootUri() + "folder/" + folderId);
        }
    }

    public static final class Media implements BaseColumns {

        public static final Uri mediaUri = getMediaUri();
        public static final Uri CONTENT_URI = mediaUri;
        public static Uri getMediaUri() {
            return Uri.parse(getRootUri() + "media");
        }

        public static Uri buildMediaUri(long mediaId) {
            return Uri.parse(getRootUri() + "media/" + mediaId);
        }
    }

    public static final class Video {

        public static final Uri videoUri = getVideoUri();
        public static final Uri CONTENT_URI = videoUri;
        public static Uri getVideoUri() {
            return Uri.parse(getRootUri() + "video");
        }
    }

    public static final class Artist implements BaseColumns {

        public static final Uri artistUri = getArtistUri();
        public static final Uri CONTENT_URI = artistUri;
        public static Uri getArtistUri() {
            return Uri.parse(getRootUri() + "artists");
        }

        /**
         * Album artists have their own path, "albumartists", separate from the "artists"
         * collection above.
         */
        public static final Uri albumArtistUri = getAlbumArtistUri();
        public static final Uri ALBUM_ARTISTS_CONTENT_URI = albumArtistUri;
        public static Uri getAlbumArtistUri() {
            return Uri.parse(getRootUri() + "albumartists");
        }

        public static Uri buildArtistUri(long artistId) {
            return Uri.parse(getRootUri() + "artists/" + artistId);
        }
    }

    public static final class Album implements BaseColumns {

        public static final Uri albumUri = getAlbumUri();
        public static final Uri CONTENT_URI = albumUri;
        public static Uri getAlbumUri() {
            return Uri.parse(getRootUri() + "albums");
        }

        public static Uri buildAlbumUri(long albumId) {
            return Uri.parse(getRootUri() + "albums/" + albumId);
        }
    }

    public static final class Artwork implements BaseColumns {

        public static final Uri artworkUri = getArtworkUri();
        public static Uri getArtworkUri() {
            return Uri.parse(getRootUri() + "artwork");
        }
    }

    public static final class Collection implements BaseColumns {

        public static final Uri collectionUri = getCollectionUri();
        public static final Uri CONTENT_URI = collectionUri;
        public static final Uri COLLECTION_URI = collectionUri;
        public static Uri getCollectionUri() {
            return Uri.parse(getRootUri() + "collection");
        }

        public static Uri buildCollectionUri(long collectionId) {
            return Uri.parse(getRootUri() + "collection/" + collectionId);
        }

        public static final class Members {

            public static final Uri membersUri = getMembersUri();
            /**
             * The path has no id segment, unlike buildMembersUri, which puts the collection id
             * between "collection/" and "/members".
             */
            public static final Uri getMembersUri() {
                return Uri.parse(getRootUri() + "collection/members");
            }

            public static final Uri buildMembersUri(long collectionId) {
                return Uri.parse(getRootUri() + "collection/" + collectionId + "/members");
            }

            /**
             * Compares the whole URI string, so it accepts both buildMembersUri(5),
             * ".../collection/5/members", and getMembersUri(); a URI carrying a query or fragment
             * after "members" fails the endsWith test.
             */
            public static final boolean isMembersUri(Uri uri) {
                final String str = uri.toString();
                return str.startsWith(getRootUri() + "collection/") && str.endsWith("/members");
            }
        }
    }

    public static final class Genre implements BaseColumns {

        public static final Uri genreUri = getGenreUri();
        public static final Uri CONTENT_URI = genreUri;
        public static Uri getGenreUri() {
            return Uri.parse(getRootUri() + "genres");
        }

        public static final class Albums {
        }
    }

    public static final class Composer implements BaseColumns {

        public static final Uri composerUri = getComposerUri();
        public static final Uri CONTENT_URI = composerUri;
        public static Uri getComposerUri() {
            return Uri.parse(getRootUri() + "composers");
        }

        public static final class Albums {
        }
    }

    /**
     * Adapts media rows to the MediaDomain contract; the context it uses comes from the superclass
     * constructor.
     */
    public static final class Domain extends MediaDomain {
        // domain objects are media ids (Long)
        public Domain(Context context) {
            super(context);
        }

        /**
         * The order of these names fixes the column indices read in getMediaItem, 0 for Signature
         * through 16 for TrackNumber, so inserting or moving a name means renumbering every cursor
         * read there.
         */
        public static final String[] projection = { "Signature", "SourceType", "RemoteId", "LocalPath",
                                                    "MimeType", "AudioCodec", "Size", "Title", "ArtistName",
                                                    "AlbumName", "AlbumArtistName", "GenreName", "Duration",
                                                    "ArtworkLocalPath", "AlbumArtworkLocalPath", "UserRating",
                                                    "TrackNumber" };

        @Override
        public MediaItem getMediaItem(Object domainObject) {
            final ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(Media.buildMediaUri((Long) domainObject), projection, null, null, null);
                // Only a query that returns exactly one row produces an item; zero rows, several
                // rows or a null cursor fall through to the null return.
                if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
                    String signature = cursor.getString(0);
                    int sourceType = cursor.getInt(1);
                    String remoteId = cursor.getString(2);
                    String localPath = cursor.getString(3);
                    String mimeType = cursor.getString(4);
                    int audioCodec = cursor.getInt(5);
                    long size = cursor.getLong(6);

                    String title = cursor.getString(7);
                    String artistName = cursor.getString(8);
                    String albumName = cursor.getString(9);
                    String albumArtistName = cursor.getString(10);
                    String genreName = cursor.getString(11);
                    long duration = cursor.getLong(12);
                    String artworkLocalPath = cursor.getString(13);
                    String albumArtworkLocalPath = cursor.getString(14);
                    int userRating = cursor.getInt(15);

                    final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    // Builds an id such as com.valreVel.providers.NGMediaStore$Domain:42, which
                    // combines the nested class name and the media id.
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s:%s", Domain.class.getName(), domainObject));
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);

                    // Placeholder names equal to MediaStore.UNKNOWN_STRING are left out of the
                    // metadata instead of being shown as the artist, and the same check guards
                    // album, album artist and genre below.
                    if (!MediaStore.UNKNOWN_STRING.equals(artistName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);

                    if (!MediaStore.UNKNOWN_STRING.equals(albumName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);

                    if (!MediaStore.UNKNOWN_STRING.equals(albumArtistName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtistName);

                    if (!MediaStore.UNKNOWN_STRING.equals(genreName))
                        builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genreName);

                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                    // A NULL track column leaves both the track and disc keys unset instead of
                    // writing 0.
                    if (!cursor.isNull(16)) {
                        final int trackNum = cursor.getInt(16);
                        // the track number column holds disc * 1000 + track
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum % 1000);
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, trackNum / 1000);
                    }

                    if (artworkLocalPath != null) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, fileUri + artworkLocalPath);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + artworkLocalPath);
                    }

                    if (albumArtworkLocalPath != null) {
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, fileUri + albumArtworkLocalPath);
                        // When both artwork paths are set, this put runs second and replaces the
                        // display icon, so album artwork wins over the item's own artwork.
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + albumArtworkLocalPath);
                    }

                    // Stored values 1 to 5 become star ratings; 0 or any other value is reported
                    // as unrated, which matches the 0 that setRating writes for an unrated item.
                    final RatingCompat rating = userRating >= 1 && userRating <= 5 ? RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, userRating) : RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
                    if (rating != null)
                        builder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating);

                    MediaCompat.putLongViaReflection(builder, "android.media.metadata.CODEC_AUDIO", audioCodec);

                    Uri contentUri = null;
                    // Without a local path the content URI stays null and the size from the row is
                    // kept, so the item is identified by its source type and remote id.
                    if (!TextUtils.isEmpty(localPath)) {
                        File file = new File(localPath);
                        contentUri = Uri.fromFile(file);
                        size = file.length();   // with a local path, the size comes from the local file
                    }

                    // A SourceType code outside 0 to 4 throws here; the catch below logs it and
                    // the method returns null.
                    MediaItem result = new MediaItem(context, contentUri, SourceType.values()[sourceType],
                            remoteId, size, signature, mimeType, builder.build());
                    result.attachDomain(domainObject, this);
                    return result;
                }
            } catch (Exception e) {
                Log.e("NGMediaStore", "getItem error", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

        @Override
        public long getPlayPosition(Object domainObject) {
            // Reads the stored resume position for the id through MediaDao.
            return MediaDatabase.Companion.get(context).mediaDao().getLastPlayPosition((Long) domainObject);
        }

        @Override
        public boolean setDuration(Object domainObject, long durationInMilliseconds) {
            // Succeeds only when the DAO reports exactly one updated row, so an unknown id returns
            // false.
            return MediaDatabase.Companion.get(context).mediaDao().updateDuration((Long) domainObject, durationInMilliseconds) == 1;
        }

        @Override
        public boolean setPosition(Object domainObject, long positionInMilliseconds) {
            return MediaDatabase.Companion.get(context).mediaDao().updateLastPlayPosition((Long) domainObject, positionInMilliseconds) == 1;
        }

        @Override
        public boolean setRating(Object domainObject, RatingCompat rating) {
            // Only five-star ratings are accepted; any other style is rejected before anything is
            // written.
            if (rating.getRatingStyle() != RatingCompat.RATING_5_STARS)
                return false;

            // An unrated rating is stored as 0, and getStarRating is truncated, so 3.5 stars would
            // be saved as 3.
            final int userRating = (rating.isRated()) ? (int) rating.getStarRating() : 0;

            final long mediaId = ((Long) domainObject);
            MediaDao mediaDao = MediaDatabase.Companion.get(context).mediaDao();

            // The database update runs first, but the file write and the FirebaseHelper call below
            // run whatever its outcome; the return value reports only whether exactly one database
            // row changed.
            final boolean ok = mediaDao.updateRating(mediaId, userRating) == 1;
            MediaDao.Companion.writeRatingToFile(mediaDao, mediaId, userRating);
            FirebaseHelper.Companion.saveRating(context, mediaDao, mediaId, userRating);

            return ok;
        }

        @Override
        public boolean isActive(Object domainObject) {
            final MediaDao mediaDao = MediaDatabase.Companion.get(context).mediaDao();
            Long mediaId = (Long) domainObject;
            // Reads the current count and adds one, so an item played 4 times is saved with 5 and
            // the current time in milliseconds; FirebaseHelper receives the same new count.
            final long playCount = mediaDao.getPlayCount(mediaId) + 1;
            final boolean succeeded = mediaDao.updatePlayStats(mediaId, playCount, System.currentTimeMillis()) == 1;
            FirebaseHelper.Companion.savePlayCount(context, mediaDao, mediaId, playCount);
            return succeeded;
        }
    }

    /**
     * Every nested URI builder goes through here, so all URIs share the single authority chosen at
     * class initialisation.
     */
    public static String getRootUri() {
        return rootUri;
    }

    // true for podcast, audiobook and spoken-word categories
    public static boolean isAudiobookCategory(String category) {
        // A null category counts as not audiobook.
        if (category == null)
            return false;

        // Matching is exact after lowercasing, so "Podcasts" and "Books & Spoken" match, while
        // "Audio Book" or a name with surrounding spaces does not.
        final String lowercaseCategory = category.toLowerCase();
        return lowercaseCategory.equals("podcast") || lowercaseCategory.equals("podcasts") ||
                lowercaseCategory.equals("audiobook") || lowercaseCategory.equals("audiobooks") ||
                lowercaseCategory.equals("book") || lowercaseCategory.equals("books") ||
                lowercaseCategory.equals("spoken") || lowercaseCategory.equals("book & spoken") ||
                lowercaseCategory.equals("books & spoken");
    }
}
