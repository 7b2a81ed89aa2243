package com.eldavia.api.v4;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stands in for the Eldavia Java client's song (the client is not served): a() its id, b() its
 * title, c() its artist's name; c(catalog) its track in a partner catalog (null when the service
 * gives none), d(catalog) asks the service for the song's tracks in that catalog.
 */
public class m {
    private final i client;
    final String id;
    final String title;
    final String artistName;
    final String artistId;
    private final HashMap<String, l> tracks = new HashMap<String, l>();
    private final HashMap<String, Boolean> loaded = new HashMap<String, Boolean>();

    m(i client, JSONObject json) {
        this.client = client;
        this.id = json.optString("id", null);
        this.title = json.optString("title", null);
        this.artistName = json.optString("artist_name", null);
        this.artistId = json.optString("artist_id", null);
        addTracks(json);
    }

    private void addTracks(JSONObject json) {
        JSONArray list = json.optJSONArray("tracks");
        if (list == null) {
            return;
        }
        for (int n = 0; n < list.length(); n++) {
            JSONObject track = list.optJSONObject(n);
            String catalog = track.optString("catalog", null);
            if (catalog != null && !tracks.containsKey(catalog)) {
                tracks.put(catalog, new l(track.optString("id", null), catalog,
                        track.optString("foreign_id", null), track.optString("release_image", null)));
            }
            loaded.put(catalog, true);
        }
    }

    public String a() {
        return id;
    }

    public String b() {
        return title;
    }

    public String c() {
        return artistName;
    }

    public l c(String catalog) throws EldaViaException {
        if (!tracks.containsKey(catalog) && !loaded.containsKey(catalog)) {
            d(catalog);
        }
        return tracks.get(catalog);
    }

    public void d(String catalog) throws EldaViaException {
        j params = new j();
        params.b("id", id);
        params.a("bucket", "id:" + catalog);
        params.a("bucket", "tracks");
        JSONArray songs = client.request("song/profile", params).optJSONArray("songs");
        loaded.put(catalog, true);
        if (songs != null && songs.length() > 0) {
            addTracks(songs.optJSONObject(0));
        }
    }
}
