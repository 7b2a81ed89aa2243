package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's general catalog item (the client is not served): a(key,
 * value) sets a field, e.g. "ban".
 */
public class e extends d {
    public e(String itemId) {
        super(itemId);
    }

    public void a(String key, String value) {
        put(key, value);
    }
}
