package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the two podcast directory servers PodcastDirectory calls: the iTunes search
 * ("search?term=...", results with collectionName, artistName, feedUrl, artworkUrl600) and the
 * category API ("category?catid=...&start=...&per_page=...", results with title, author, feed_url,
 * description, image_url, and the total and start). The system properties "podcast.search.url"
 * and "podcast.directory.url" point PodcastDirectory at getSearchUrl() and getDirectoryUrl(). It
 * runs on this machine, on a port chosen when it starts, and computes its answers from the
 * catalogue it is given; the request signature is not checked.
 *
 * A podcast: {"title": "...", "author": "...", "feed_url": "...", "description": "...",
 * "category": 1310, "image_url": "..." (optional)}.
 */
public final class PodcastDirectoryServer extends LoopbackServer<PodcastDirectoryServer> {
    public final JSONArray catalogue;

    public PodcastDirectoryServer(JSONArray catalogue) {
        this.catalogue = catalogue;
    }

    public String getSearchUrl() {
        return getUrl() + "/";
    }

    public String getDirectoryUrl() {
        return getUrl() + "/api/v1/podcasts/";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = RadioDirectoryServer.parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if ("/search".equals(path)) {
                String term = params.containsKey("term") ? params.get("term").toLowerCase(Locale.ROOT) : "";
                JSONArray results = new JSONArray();
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject podcast = catalogue.getJSONObject(i);
                    String text = (podcast.getString("title") + "\n" + podcast.optString("author")).toLowerCase(Locale.ROOT);
                    if (!term.isEmpty() && text.contains(term)) {
                        JSONObject result = new JSONObject().put("collectionName", podcast.getString("title"))
                                .put("artistName", podcast.optString("author")).put("feedUrl", podcast.getString("feed_url"));
                        if (podcast.has("image_url")) {
                            result.put("artworkUrl600", podcast.getString("image_url"));
                        }
                        results.put(result);
                    }
                }
                RadioDirectoryServer.send(exchange, 200, "application/json",
                        new JSONObject().put("resultCount", results.length()).put("results", results).toString());
            } else if ("/api/v1/podcasts/category".equals(path) && params.containsKey("catid")) {
                int categoryId = Integer.parseInt(params.get("catid"));
                int start = params.containsKey("start") ? Integer.parseInt(params.get("start")) : 0;
                int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : Integer.MAX_VALUE;
                JSONArray results = new JSONArray();
                int total = 0;
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject podcast = catalogue.getJSONObject(i);
                    if (podcast.optInt("category") != categoryId) {
                        continue;
                    }
                    if (total >= start && results.length() < perPage) {
                        JSONObject result = new JSONObject().put("title", podcast.getString("title"))
                                .put("author", podcast.optString("author")).put("feed_url", podcast.getString("feed_url"))
                                .put("description", podcast.optString("description"));
                        if (podcast.has("image_url")) {
                            result.put("image_url", podcast.getString("image_url"));
                        }
                        results.put(result);
                    }
                    total++;
                }
                RadioDirectoryServer.send(exchange, 200, "application/json",
                        new JSONObject().put("results", results).put("total", total).put("start", start).toString());
            } else {
                RadioDirectoryServer.send(exchange, 404, "text/plain", "not found\n");
            }
        } catch (JSONException | NumberFormatException e) {
            RadioDirectoryServer.send(exchange, 400, "text/plain", e.toString());
        }
    }
}
