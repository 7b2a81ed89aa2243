package com.valreVel.androidPlayer;

import android.net.Uri;
import android.os.Handler;

/**
 * Where the items of the playback queue come from (the local library, podcasts, radio, Magic
 * Radio, a single outside URI). Items are named by id; the service asks the domain for their data.
 */
public interface MediaDomain {

    enum Type {
        DtMedia, DtPodcast, DtRadio, DtMagicRadio, External
    }

    Type getType();
    void release();
    boolean shouldScrobble(long id);
    StreamProxy createStreamProxy(long id, MediaPlaybackService service, DomainCallback callback);
    void prefetch(long[] ids, int offset, int count);
    boolean isCached(long id);
    boolean isAsync();
    void loadAsync(long id, Handler handler);
    boolean isStream(long id);
    boolean isRemotePlayable(long id);
    boolean hasFixedDuration(long id);
    Uri getUri(long id);
    String getStreamUrl(long id);
    void onNext();

    ArtworkKeyV2 getArtworkKey(long id);
    String getTitle(long id);
    String getSortName(long id);
    String getAlbum(long id);
    String getArtist(long id);
    String getAlbumArtist(long id);
    String getGenre(long id);
    String getPathName(long id);
    long getAlbumId(long id);
    long getDuration(long id);
    long getTimestamp(long id);
    int getTrackNumber(long id);
    int getRating(long id);
    int getIndex(long id);
}
