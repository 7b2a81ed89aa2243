package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the radio directory server whose address RadioTimeHelper hides (the system
 * property "radio.directory.url" points the helper here). It runs on this machine, on a port
 * chosen when it starts, and answers Browse.ashx (the categories, or the stations of one),
 * Search.ashx (the stations whose name, genre, slogan or category hold the query), Describe.ashx
 * and Tune.ashx (an audio/x-mpegurl playlist naming the station's stream, directly or through a
 * .pls or .m3u playlist) in the JSON form the helper reads, all computed from the station list it
 * is given. It serves the stations' streams from files under a folder it is given.
 *
 * A station: {"id": "s1", "name": "...", "category": "...", "genre": "...", "slogan": "...",
 * "playlist": "mp3" | "pls" | "m3u", "stream": "path under the stream folder"}.
 */
public final class RadioDirectoryServer extends LoopbackServer<RadioDirectoryServer> {
    public final JSONArray stations;
    public final File streamDir;
    /** Each request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public RadioDirectoryServer(JSONArray stations, File streamDir) {
        this.stations = stations;
        this.streamDir = streamDir;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));
        Map<String, String> params = parseQuery(query);
        try {
            switch (path) {
                case "/Browse.ashx":
                    send(exchange, 200, "application/json", opml(params.containsKey("c") ? stationOutlines("category", params.get("c")) : categoryOutlines()));
                    return;
                case "/Search.ashx":
                    send(exchange, 200, "application/json", opml(stationOutlines(null, params.get("query"))));
                    return;
                case "/Describe.ashx": {
                    JSONArray body = new JSONArray();
                    JSONObject station = findStation(params.get("id"));
                    if (station != null) {
                        body.put(new JSONObject().put("guide_id", station.getString("id")).put("name", station.getString("name"))
                                .put("slogan", station.optString("slogan", null)).put("genre_name", station.optString("genre", null))
                                .put("url", getUrl() + "/stations/" + station.getString("id")));
                    }
                    send(exchange, 200, "application/json", opml(body));
                    return;
                }
                case "/Tune.ashx": {
                    JSONObject station = findStation(params.get("id"));
                    String line = station == null ? "#STATUS: 404" : getUrl() + "/stream/" + station.getString("id") + "." + station.optString("playlist", "mp3");
                    send(exchange, 200, "audio/x-mpegurl", line + "\n");
                    return;
                }
            }
            if (path.startsWith("/stream/")) {
                String name = path.substring("/stream/".length());
                int dot = name.lastIndexOf('.');
                JSONObject station = dot == -1 ? null : findStation(name.substring(0, dot));
                if (station != null) {
                    String streamUrl = getUrl() + "/stream/" + station.getString("id") + ".mp3";
                    switch (name.substring(dot + 1)) {
                        case "pls":
                            send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl + "\n");
                            return;
                        case "m3u":
                            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n" + streamUrl + "\n");
                            return;
                        case "mp3":
                            byte[] bytes = Files.readAllBytes(new File(streamDir, station.getString("stream")).toPath());
                            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                            exchange.sendResponseHeaders(200, bytes.length);
                            try (OutputStream os = exchange.getResponseBody()) {
                                os.write(bytes);
                            }
                            return;
                    }
                }
            }
            send(exchange, 404, "text/plain", "not found\n");
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private JSONObject findStation(String id) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("id").equals(id)) {
                return stations.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray categoryOutlines() throws JSONException {
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (int i = 0; i < stations.length(); i++) {
            categories.add(stations.getJSONObject(i).getString("category"));
        }
        JSONArray body = new JSONArray();
        for (String category : categories) {
            body.put(new JSONObject().put("element", "outline").put("type", "link").put("text", category)
                    .put("key", category.toLowerCase(Locale.ROOT)).put("URL", getUrl() + "/Browse.ashx?c=" + URLEncoder.encode(category, StandardCharsets.UTF_8)));
        }
        return body;
    }

    /** The stations of a category (field "category"), or, with field null, those that hold the text. */
    private JSONArray stationOutlines(String field, String value) throws JSONException {
        JSONArray body = new JSONArray();
        String needle = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            boolean match;
            if (field != null) {
                match = station.getString(field).equals(value);
            } else {
                String text = (station.getString("name") + "\n" + station.optString("genre") + "\n" + station.optString("slogan")
                        + "\n" + station.getString("category")).toLowerCase(Locale.ROOT);
                match = !needle.isEmpty() && text.contains(needle);
            }
            if (match) {
                body.put(new JSONObject().put("element", "outline").put("type", "audio").put("text", station.getString("name"))
                        .put("URL", getUrl() + "/Tune.ashx?id=" + station.getString("id")).put("guide_id", station.getString("id"))
                        .put("subtext", station.optString("slogan")).put("bitrate", "128").put("formats", "mp3"));
            }
        }
        return body;
    }

    private static String opml(JSONArray body) throws JSONException {
        return new JSONObject().put("head", new JSONObject().put("status", 200)).put("body", body).toString();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
