package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's station (playlist) parameters (the client is not
 * served): a(type) sets the playlist type, b(true) asks for a playlist that keeps the streaming
 * licence's rules ("dmca"), c(artistId) adds a seed artist, b(catalogId) sets the seed catalog,
 * d(catalogId) adds one, e(catalogId) limits the songs to those of a catalog.
 */
public class g extends PlaylistParams {

    public void a(PlaylistType type) {
        b("type", type.toString());
    }

    public void b(boolean dmca) {
        b("dmca", Boolean.toString(dmca));
    }

    public void b(String seedCatalog) {
        b("seed_catalog", seedCatalog);
    }

    public void c(String artistId) {
        a("artist_id", artistId);
    }

    public void d(String seedCatalog) {
        a("seed_catalog", seedCatalog);
    }

    public void e(String catalog) {
        b("catalog", catalog);
    }
}
