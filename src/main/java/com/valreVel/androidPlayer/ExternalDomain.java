package com.valreVel.androidPlayer;

import android.content.Context;
import android.net.Uri;

/**
 * One outside URI (a file or stream opened from another app): item 0. http(s) URIs are streams.
 */
class ExternalDomain extends LibraryDomain {
    private final Uri uri;

    ExternalDomain(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    Uri getSourceUri() {
        return uri;
    }

    @Override public Type getType() { return Type.External; }

    @Override
    synchronized Item get(long id) {
        Item item = new Item();
        item.title = uri.getLastPathSegment();
        item.path = uri.toString();
        return item;
    }

    @Override public boolean isStream(long id) { return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()); }

    @Override public boolean hasFixedDuration(long id) { return false; }

    @Override public Uri getUri(long id) { return uri; }

    @Override public String getStreamUrl(long id) { return uri.toString(); }

    @Override public ArtworkKeyV2 getArtworkKey(long id) { return new ArtworkKeyV2(ArtKind.Audio, 0); }

    @Override public int getIndex(long id) { return 0; }
}
