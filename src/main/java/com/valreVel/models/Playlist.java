/*
 * Turns a playlist into a map for writing to either Firestore or Realtime Database.
 * App.isClassicPlayer picks the server-timestamp placeholder matching the backend in use.
 */
package com.valreVel.models;

import com.valreVel.cloudPlayer.App;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;
import com.google.firebase.firestore.FieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public final class Playlist {
    public String owner;

    public Long dateCreated;
    public Long dateModified;

    public String  name;

    public List<PlaylistItem> items;

    public Boolean trashed;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        if(owner != null)
            map.put("owner", owner);

        Object dateCreated = this.dateCreated;
        if(dateCreated == null)
            dateCreated = App.isClassicPlayer ? FieldValue.serverTimestamp() : ServerValue.TIMESTAMP;
        map.put("dateCreated", dateCreated);

        Object dateModified = this.dateModified;
        if(dateModified == null)
            dateModified = App.isClassicPlayer ? FieldValue.serverTimestamp() : ServerValue.TIMESTAMP;
        map.put("dateModified", dateModified);

        map.put("name", name);

        List<Object> lst = new ArrayList<>();
        // items must not be null here, or a NullPointerException is thrown. Each item is flattened
        // by its own toMap.
        for(PlaylistItem item : items) {
            lst.add(item.toMap());
        }

        map.put("items", lst);

        // trashed is left out when null, while name is always put, even as null.
        if(trashed != null)
            map.put("trashed", trashed);

        return map;
    }

    @Override
    @Exclude
    public String toString() {
        // items and trashed are left out of this text.
        return "{ owner=" + owner + ", dateCreated=" + dateCreated + ", dateModified=" + dateModified + ", name=" + name + " }";
    }
}
