package com.valreVel.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a cloud playlist (Playlist.items): the media signature and the file name.
 */
@IgnoreExtraProperties
public final class PlaylistItem {
    public String s;

    public String f;

    public PlaylistItem() {
    }

    public PlaylistItem(String s, String f) {
        this.s = s;
        this.f = f;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        if(s != null)
            map.put("s", s);

        if(f != null)
            map.put("f", f);

        return map;
    }
}
