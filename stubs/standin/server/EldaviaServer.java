package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Eldavia web service (music data, taste catalogs and radio playlists; the
 * system property "eldavia.api.url" points the Eldavia client here). It runs on this machine, on a
 * port chosen when it starts, and computes its answers from the songs it is given:
 * catalog/create, /update (POST, the items as JSON in "data"; gives a ticket), /status, /profile,
 * /delete (catalogs and sessions), /favorite; playlist/dynamic/create (a session whose songs are
 * the seed's first, then the rest), /next (one song a call, none once all were given), /steer;
 * playlist/static; song/search, song/profile; artist/search, artist/similar. A song's tracks in
 * the partner catalog (bucket "id:7digital-US" with "tracks") are given only to the users in
 * {@link #subscribers}; "limit=true" then drops songs without one. It serves the songs' release
 * images from the folder it is given (/image/<file>). An unknown catalog or session answers code 5.
 *
 * A song: {"id": "SO1", "title": "...", "artist_name": "...", "artist_id": "AR1", "genre": "...",
 * "mood": "...", "image": "file in the image folder"}.
 */
public final class EldaviaServer extends LoopbackServer<EldaviaServer> {
    public static final String PARTNER_CATALOG = "7digital-US";

    public final JSONArray songs;
    public final File imageDir;
    /** The user ids with a streaming subscription. */
    public final Set<String> subscribers = Collections.synchronizedSet(new HashSet<String>());
    /** The catalogs by id: {"id", "name", "type", "user_id", "items": {item_id: item}}. */
    public final Map<String, JSONObject> catalogs = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /** Each request's method path and parameters, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> tickets = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>());
    private int lastId;

    private static final class Session {
        final List<JSONObject> songs;
        final Map<String, List<String>> params;
        int next;

        Session(List<JSONObject> songs, Map<String, List<String>> params) {
            this.songs = songs;
            this.params = params;
        }
    }

    public EldaviaServer(JSONArray songs, File imageDir) {
        this.songs = songs;
        this.imageDir = imageDir;
    }

    /** The items of a catalog (empty when there is none). */
    public List<JSONObject> items(String catalogId) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject catalog = catalogs.get(catalogId);
        if (catalog != null) {
            JSONObject items = catalog.optJSONObject("items");
            for (java.util.Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                list.add(items.optJSONObject(keys.next()));
            }
        }
        return list;
    }

    private synchronized String newId(String prefix) {
        return prefix + (++lastId);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/image/")) {
            File file = new File(imageDir, path.substring("/image/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(imageDir.getCanonicalPath())) {
                sendBytes(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                sendBytes(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = readBody(exchange.getRequestBody());
        }
        Map<String, List<String>> params = parseQuery(query);
        String method = path.replaceFirst("^/+(api/v4/+)?", "");
        requests.add(method + " " + params);
        JSONObject response = new JSONObject();
        int code = 0;
        String message = "Success";
        try {
            if (first(params, "api_key") == null) {
                code = 1;
                message = "Missing api_key";
            } else {
                String error = answer(method, params, response);
                if (error != null) {
                    code = error.startsWith("not found") ? 5 : 4;
                    message = error;
                }
            }
            response.put("status", new JSONObject().put("code", code).put("message", message));
            sendBytes(exchange, 200, "application/json",
                    new JSONObject().put("response", response).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            sendBytes(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fills the response; gives an error message, or null. */
    private String answer(String method, Map<String, List<String>> params, JSONObject response) throws JSONException {
        String user = first(params, "user_id");
        switch (method) {
            case "catalog/create": {
                String name = first(params, "name");
                String type = first(params, "type");
                if (name == null || !("song".equals(type) || "artist".equals(type) || "general".equals(type))) {
                    return "catalog needs a name and a type of song, artist or general";
                }
                JSONObject catalog = null;
                synchronized (catalogs) {
                    for (JSONObject existing : catalogs.values()) {
                        if (name.equals(existing.optString("name")) && String.valueOf(user).equals(existing.optString("user_id", "null"))) {
                            catalog = existing;
                        }
                    }
                    if (catalog == null) {
                        catalog = new JSONObject().put("id", newId("CA")).put("name", name).put("type", type)
                                .put("user_id", String.valueOf(user)).put("items", new JSONObject());
                        catalogs.put(catalog.getString("id"), catalog);
                    }
                }
                response.put("id", catalog.getString("id")).put("name", name).put("type", catalog.getString("type"));
                return null;
            }
            case "catalog/update": {
                JSONObject catalog = catalogs.get(first(params, "id"));
                if (catalog == null) {
                    return "not found: catalog " + first(params, "id");
                }
                JSONArray data = new JSONArray(first(params, "data"));
                JSONObject items = catalog.getJSONObject("items");
                synchronized (catalog) {
                    for (int n = 0; n < data.length(); n++) {
                        JSONObject update = data.getJSONObject(n);
                        JSONObject item = update.getJSONObject("item");
                        if ("delete".equals(update.optString("action"))) {
                            items.remove(item.getString("item_id"));
                        } else {
                            items.put(item.getString("item_id"), item);
                        }
                    }
                }
                String ticket = newId("TI");
                tickets.put(ticket, catalog.getString("id") + " " + data.length());
                response.put("ticket", ticket);
                return null;
            }
            case "catalog/status": {
                String entry = tickets.get(first(params, "ticket"));
                if (entry == null) {
                    return "not found: ticket " + first(params, "ticket");
                }
                String[] parts = entry.split(" ");
                response.put("id", parts[0]).put("ticket_status", "complete").put("items_updated", Integer.parseInt(parts[1]));
                return null;
            }
            case "catalog/profile": {
                JSONObject catalog = catalogs.get(first(params, "id"));
                if (catalog == null) {
                    return "not found: catalog " + first(params, "id");
                }
                response.put("catalog", new JSONObject().put("id", catalog.getString("id")).put("name", catalog.getString("name"))
                        .put("type", catalog.getString("type")).put("total", catalog.getJSONObject("items").length()));
                return null;
            }
            case "catalog/delete": {
                String id = first(params, "id");
                if (catalogs.remove(id) == null && sessions.remove(id) == null) {
                    return "not found: " + id;
                }
                return null;
            }
            case "catalog/favorite": {
                JSONObject catalog = catalogs.get(first(params, "id"));
                JSONObject song = findSong(first(params, "song_id"));
                if (catalog == null || song == null) {
                    return "not found: catalog " + first(params, "id") + " or song " + first(params, "song_id");
                }
                catalog.getJSONObject("items").put(song.getString("id"), new JSONObject().put("item_id", song.getString("id"))
                        .put("song_name", song.optString("title")).put("artist_name", song.optString("artist_name")).put("favorite", true));
                return null;
            }
            case "playlist/dynamic/create":
            case "playlist/static": {
                String missing = missingCatalog(params);
                if (missing != null) {
                    return "not found: catalog " + missing;
                }
                List<JSONObject> selected = select(params);
                if (method.equals("playlist/static")) {
                    response.put("songs", songList(selected, params, user));
                } else {
                    String sessionId = newId("SE");
                    sessions.put(sessionId, new Session(selected, params));
                    response.put("session_id", sessionId).put("songs", new JSONArray());
                }
                return null;
            }
            case "playlist/dynamic/next":
            case "playlist/dynamic/steer": {
                Session session = sessions.get(first(params, "session_id"));
                if (session == null) {
                    return "not found: session " + first(params, "session_id");
                }
                if (method.endsWith("next")) {
                    List<JSONObject> next = new ArrayList<>();
                    synchronized (session) {
                        if (session.next < session.songs.size()) {
                            next.add(session.songs.get(session.next++));
                        }
                    }
                    response.put("songs", songList(next, session.params, user));
                }
                return null;
            }
            case "song/search": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject song : all()) {
                    if (contains(song.optString("title"), first(params, "title"))
                            && contains(song.optString("artist_name"), first(params, "artist"))
                            && (first(params, "combined") == null
                                || contains(song.optString("title") + " " + song.optString("artist_name"), first(params, "combined")))) {
                        found.add(song);
                    }
                }
                response.put("songs", songList(found, params, user));
                return null;
            }
            case "song/profile": {
                JSONObject song = findSong(first(params, "id"));
                if (song == null) {
                    return "not found: song " + first(params, "id");
                }
                response.put("songs", songList(Collections.singletonList(song), params, user));
                return null;
            }
            case "artist/search":
            case "artist/similar": {
                JSONObject seed = method.endsWith("similar") ? findArtist(first(params, "id")) : null;
                if (method.endsWith("similar") && seed == null) {
                    return "not found: artist " + first(params, "id");
                }
                LinkedHashMap<String, JSONObject> artists = new LinkedHashMap<>();
                for (JSONObject song : all()) {
                    boolean match = seed != null
                            ? !song.optString("artist_id").equals(seed.optString("artist_id")) && song.optString("genre").equalsIgnoreCase(seed.optString("genre"))
                            : contains(song.optString("mood"), first(params, "mood"))
                                && (first(params, "description") == null || matchesDescription(song, first(params, "description")));
                    if (match && !artists.containsKey(song.optString("artist_id"))) {
                        artists.put(song.optString("artist_id"), new JSONObject().put("id", song.optString("artist_id")).put("name", song.optString("artist_name")));
                    }
                }
                JSONArray list = new JSONArray();
                for (JSONObject artist : limit(new ArrayList<>(artists.values()), params)) {
                    list.put(artist);
                }
                response.put("artists", list);
                return null;
            }
            default:
                return "unknown method " + method;
        }
    }

    private List<JSONObject> all() {
        List<JSONObject> list = new ArrayList<>();
        for (int n = 0; n < songs.length(); n++) {
            list.add(songs.optJSONObject(n));
        }
        return list;
    }

    private JSONObject findSong(String id) {
        for (JSONObject song : all()) {
            if (song.optString("id").equals(id)) {
                return song;
            }
        }
        return null;
    }

    private JSONObject findArtist(String idOrName) {
        for (JSONObject song : all()) {
            if (song.optString("artist_id").equals(idOrName) || song.optString("artist_name").equalsIgnoreCase(String.valueOf(idOrName))) {
                return song;
            }
        }
        return null;
    }

    private String missingCatalog(Map<String, List<String>> params) {
        for (String key : new String[] { "session_catalog", "seed_catalog", "catalog" }) {
            List<String> ids = params.get(key);
            if (ids != null) {
                for (String id : ids) {
                    if (!catalogs.containsKey(id)) {
                        return id;
                    }
                }
            }
        }
        return null;
    }

    /** The songs a playlist of these parameters plays: the seed's first, then the rest. */
    private List<JSONObject> select(Map<String, List<String>> params) throws JSONException {
        String type = first(params, "type");
        List<JSONObject> seeded = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        List<JSONObject> seedItems = new ArrayList<>();
        if (params.get("seed_catalog") != null) {
            for (String id : params.get("seed_catalog")) {
                seedItems.addAll(items(id));
            }
        }
        for (JSONObject song : all()) {
            boolean seed;
            if ("artist-radio".equals(type)) {
                seed = listed(params.get("artist_id"), song.optString("artist_id")) || listed(params.get("artist_id"), song.optString("artist_name"));
            } else if ("song-radio".equals(type)) {
                seed = listed(params.get("song_id"), song.optString("id"));
            } else if ("genre-radio".equals(type)) {
                seed = song.optString("genre").equalsIgnoreCase(String.valueOf(first(params, "genre")));
            } else if ("artist-description".equals(type)) {
                seed = matchesDescription(song, first(params, "description"));
            } else {
                seed = false;
                for (JSONObject item : seedItems) {
                    seed |= song.optString("artist_name").equalsIgnoreCase(item.optString("artist_name"))
                            && (!item.has("song_name") || song.optString("title").equalsIgnoreCase(item.optString("song_name")));
                }
            }
            if (first(params, "mood") != null && !contains(song.optString("mood"), first(params, "mood"))) {
                continue;
            }
            if (first(params, "catalog") != null && !inCatalog(song, first(params, "catalog"))) {
                continue;
            }
            (seed ? seeded : rest).add(song);
        }
        if ("artist-radio".equals(type) || "song-radio".equals(type) || "catalog-radio".equals(type)) {
            seeded.addAll(rest);
        }
        return limit(seeded, params);
    }

    private boolean inCatalog(JSONObject song, String catalogId) {
        for (JSONObject item : items(catalogId)) {
            if (song.optString("artist_name").equalsIgnoreCase(item.optString("artist_name"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesDescription(JSONObject song, String description) {
        return contains(song.optString("genre") + " " + song.optString("mood") + " " + song.optString("artist_name"), description);
    }

    private static <T> List<T> limit(List<T> list, Map<String, List<String>> params) {
        String results = first(params, "results");
        int count = results != null ? Integer.parseInt(results) : list.size();
        return count > 0 && count < list.size() ? new ArrayList<>(list.subList(0, count)) : list;
    }

    private JSONArray songList(List<JSONObject> selected, Map<String, List<String>> params, String user) throws JSONException {
        List<String> buckets = params.get("bucket");
        String partner = null;
        if (buckets != null && buckets.contains("tracks")) {
            for (String bucket : buckets) {
                if (bucket.startsWith("id:")) {
                    partner = bucket.substring(3);
                }
            }
        }
        boolean tracks = partner != null && PARTNER_CATALOG.equals(partner) && user != null && subscribers.contains(user);
        JSONArray list = new JSONArray();
        for (JSONObject song : selected) {
            if (partner != null && "true".equals(first(params, "limit")) && !tracks) {
                continue;
            }
            JSONObject out = new JSONObject().put("id", song.optString("id")).put("title", song.optString("title"))
                    .put("artist_name", song.optString("artist_name")).put("artist_id", song.optString("artist_id"));
            if (tracks) {
                JSONObject track = new JSONObject().put("id", "TR" + song.optString("id")).put("catalog", PARTNER_CATALOG)
                        .put("foreign_id", PARTNER_CATALOG + ":track:" + song.optString("id"));
                if (song.has("image")) {
                    track.put("release_image", getUrl() + "/image/" + song.optString("image"));
                }
                out.put("tracks", new JSONArray().put(track));
            }
            list.put(out);
        }
        return list;
    }

    private static boolean listed(List<String> values, String value) {
        if (values != null) {
            for (String v : values) {
                if (v.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String text, String part) {
        return part == null || text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            body.write(buffer, 0, count);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
