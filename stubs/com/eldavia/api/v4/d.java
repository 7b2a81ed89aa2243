package com.eldavia.api.v4;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Eldavia Java client's catalog item (the client is not served): an item id and
 * its fields, sent in a catalog update as {"action": "update", "item": {"item_id": ..., ...}}.
 */
public class d {
    final JSONObject item = new JSONObject();

    d(String itemId) {
        put("item_id", itemId);
    }

    final void put(String key, Object value) {
        try {
            item.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject toJson() {
        JSONObject update = new JSONObject();
        try {
            update.put("action", "update");
            update.put("item", item);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return update;
    }
}
