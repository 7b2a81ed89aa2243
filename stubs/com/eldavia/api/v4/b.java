package com.eldavia.api.v4;

import org.json.JSONObject;

/**
 * Stands in for the Eldavia Java client's catalog (the client is not served): a(update) sends a
 * catalog update and gives its ticket, b() deletes the catalog.
 */
public class b {
    final i client;
    final String id;
    final String name;
    final String type;

    b(i client, JSONObject json) {
        this.client = client;
        this.id = json.optString("id", null);
        this.name = json.optString("name", null);
        this.type = json.optString("type", null);
    }

    public String a(f update) throws EldaViaException {
        j params = new j();
        params.b("id", id);
        params.b("data", update.items.toString());
        return client.post("catalog/update", params).optString("ticket", null);
    }

    public void b() throws EldaViaException {
        client.b(id);
    }

    public String getId() {
        return id;
    }
}
