package com.eldavia.api.v4;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Eldavia Java client (not served): each call is a request to the Eldavia web
 * service, whose address the system property "eldavia.api.url" gives (the service's own address
 * otherwise). Answers are JSON: {"response": {"status": {"code": 0, "message": "Success"}, ...}};
 * a code other than 0 throws EldaViaException with that code.
 *
 * c(params) creates a station (a dynamic playlist session), next(session) gives its next song,
 * a(session, params) steers it; a(attribute, ...) makes a static catalog playlist; b(query)
 * searches songs, a(query) artists, a(id[, results]) gives similar artists; createCatalog(name,
 * type) makes a catalog, c/d/e/g/h(id) read one, f(ticket) the catalog a ticket updated, b(id)
 * deletes a catalog or a session, a(catalog, song) marks a favorite.
 */
public class i {
    public static final String DEFAULT_URL = "https://developer.eldavia.com/api/v4";

    private final String apiKey;
    private final String userId;
    private boolean traceSends;
    private boolean traceRecvs;

    public i(String apiKey, String userId) {
        this.apiKey = apiKey;
        this.userId = userId;
    }

    public void a(boolean traceRecvs) {
        this.traceRecvs = traceRecvs;
    }

    public void b(boolean traceSends) {
        this.traceSends = traceSends;
    }

    public k c(g params) throws EldaViaException {
        JSONObject response = request("playlist/dynamic/create", params);
        return new k(response.optString("session_id", null), songs(response));
    }

    public k next(String sessionId) throws EldaViaException {
        j params = new j();
        params.b("session_id", sessionId);
        JSONObject response = request("playlist/dynamic/next", params);
        return new k(sessionId, songs(response));
    }

    public boolean a(String sessionId, g params) throws EldaViaException {
        params.b("session_id", sessionId);
        request("playlist/dynamic/steer", params);
        return true;
    }

    public k a(String attribute, int limit, String[] sessionCatalogs, String sessionId, String catalog) throws EldaViaException {
        j params = new j();
        params.b("type", PlaylistParams.PlaylistType.CATALOG_RADIO.toString());
        if (attribute != null)
            params.b("description", attribute);
        if (limit > 0)
            params.b("results", limit);
        if (sessionCatalogs != null)
            for (String sessionCatalog : sessionCatalogs)
                params.a("session_catalog", sessionCatalog);
        if (sessionId != null)
            params.b("session_id", sessionId);
        if (catalog != null)
            params.b("seed_catalog", catalog);
        return new k(null, songs(request("playlist/static", params)));
    }

    public List<m> b(j query) throws EldaViaException {
        return songs(request("song/search", query));
    }

    public List<String> a(j query) throws EldaViaException {
        return artists(request("artist/search", query));
    }

    public List<String> a(String artistId, int results) throws EldaViaException {
        j params = new j();
        params.b("id", artistId);
        params.b("results", results);
        return artists(request("artist/similar", params));
    }

    public List<String> a(String artistId) throws EldaViaException {
        j params = new j();
        params.b("id", artistId);
        return artists(request("artist/similar", params));
    }

    public boolean a(String catalogId, String songId) throws EldaViaException {
        j params = new j();
        params.b("id", catalogId);
        params.b("song_id", songId);
        request("catalog/favorite", params);
        return true;
    }

    public n createCatalog(String name, String type) throws EldaViaException {
        j params = new j();
        params.b("name", name);
        params.b("type", type);
        return new n(this, request("catalog/create", params));
    }

    public boolean b(String id) throws EldaViaException {
        j params = new j();
        params.b("id", id);
        request("catalog/delete", params);
        return true;
    }

    public b c(String id) throws EldaViaException {
        return h(id);
    }

    public b d(String id) throws EldaViaException {
        return h(id);
    }

    public b e(String id) throws EldaViaException {
        return h(id);
    }

    public n f(String ticket) throws EldaViaException {
        j params = new j();
        params.b("ticket", ticket);
        return new n(this, request("catalog/status", params));
    }

    public n g(String id) throws EldaViaException {
        return h(id);
    }

    public n h(String id) throws EldaViaException {
        j params = new j();
        params.b("id", id);
        return new n(this, request("catalog/profile", params).optJSONObject("catalog"));
    }

    private List<m> songs(JSONObject response) {
        List<m> list = new ArrayList<m>();
        JSONArray songs = response.optJSONArray("songs");
        if (songs != null)
            for (int n = 0; n < songs.length(); n++)
                list.add(new m(this, songs.optJSONObject(n)));
        return list;
    }

    private static List<String> artists(JSONObject response) {
        List<String> list = new ArrayList<String>();
        JSONArray artists = response.optJSONArray("artists");
        if (artists != null)
            for (int n = 0; n < artists.length(); n++)
                list.add(artists.optJSONObject(n).optString("name"));
        return list;
    }

    JSONObject request(String method, j params) throws EldaViaException {
        return call(method, params, false);
    }

    JSONObject post(String method, j params) throws EldaViaException {
        return call(method, params, true);
    }

    private JSONObject call(String method, j params, boolean post) throws EldaViaException {
        StringBuilder query = new StringBuilder();
        try {
            append(query, "api_key", apiKey);
            if (userId != null)
                append(query, "user_id", userId);
            for (Map.Entry<String, List<String>> entry : params.values.entrySet())
                for (String value : entry.getValue())
                    append(query, entry.getKey(), value);

            String base = System.getProperty("eldavia.api.url", DEFAULT_URL);
            URL url = new URL(base + (base.endsWith("/") ? "" : "/") + method + (post ? "" : "?" + query));
            if (traceSends)
                Log.d("Eldavia", (post ? "POST " : "GET ") + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int httpCode = connection.getResponseCode();
            InputStream in = httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    body.write(buffer, 0, count);
                in.close();
            }
            connection.disconnect();
            String text = body.toString("UTF-8");
            if (traceRecvs)
                Log.d("Eldavia", text);

            JSONObject response = new JSONObject(text).getJSONObject("response");
            JSONObject status = response.getJSONObject("status");
            int code = status.getInt("code");
            if (code != 0)
                throw new EldaViaException(code, status.optString("message"));
            return response;
        } catch (IOException e) {
            throw new EldaViaException(e);
        } catch (JSONException e) {
            throw new EldaViaException(e);
        }
    }

    private static void append(StringBuilder query, String key, String value) throws IOException {
        if (query.length() > 0)
            query.append('&');
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}
