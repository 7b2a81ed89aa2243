package com.eldavia.api.v4;

import org.json.JSONArray;

/**
 * Stands in for the Eldavia Java client's catalog update (the client is not served): the items to
 * send, in the order added.
 */
public class f {
    final JSONArray items = new JSONArray();

    public void a(c item) {
        items.put(item.toJson());
    }

    public void a(o item) {
        items.put(item.toJson());
    }

    public void a(e item) {
        items.put(item.toJson());
    }
}
