package com.eldavia.api.v4;

import org.json.JSONObject;

/**
 * Stands in for the Eldavia Java client's song catalog (the client is not served); see b.
 */
public class n extends b {
    n(i client, JSONObject json) {
        super(client, json);
    }
}
