package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the release search of the 7digital API ("release/search?q=...&imageSize=N", an
 * XML answer: response/searchResults/searchResult/release with id, title, artist/name and image)
 * and its image server, whose addresses SevenDArtCallback$SevenDArtOperations hides (the system
 * property "sevendigital.url" points the search at getUrl()). It runs on this machine, on a port
 * chosen when it starts. The search answers the releases of the catalogue it is given that hold
 * any word of the query in their artist or title, those holding most words first; the image of
 * a release is its cover, served at "img/<id>_<size>.jpg". A release without a cover names the
 * server's default art ("img/00/000/000/0000000000_<size>.jpg", a picture as well). The
 * consumer key and country are not checked.
 */
public final class ReleaseArtServer extends LoopbackServer<ReleaseArtServer> {

    /** One release of the catalogue. */
    public static final class Release {
        public final long id;
        public final String artist;
        public final String title;
        public final byte[] cover;

        public Release(long id, String artist, String title, byte[] cover) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.cover = cover;
        }
    }

    public final List<Release> catalogue;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private byte[] defaultArt = new byte[0];

    public ReleaseArtServer(List<Release> catalogue) {
        this.catalogue = catalogue;
    }

    /** The picture served as the default art. */
    public ReleaseArtServer setDefaultArt(byte[] picture) {
        defaultArt = picture;
        return this;
    }

    /** The API's base address, ending in a slash. */
    @Override
    public String getUrl() {
        return super.getUrl() + "/";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = RadioDirectoryServer.parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/release/search".equals(path)) {
            if (!params.containsKey("q")) {
                RadioDirectoryServer.send(exchange, 400, "application/xml",
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><response status=\"error\"><error code=\"1001\">"
                        + "<errorMessage>Missing parameter q</errorMessage></error></response>");
                return;
            }
            String size = params.containsKey("imageSize") ? params.get("imageSize") : "50";
            RadioDirectoryServer.send(exchange, 200, "application/xml", search(params.get("q"), size));
            return;
        }
        if (path.startsWith("/img/")) {
            byte[] body = image(path.substring("/img/".length()));
            if (body != null) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
                return;
            }
        }
        RadioDirectoryServer.send(exchange, 404, "text/plain", "not found");
    }

    private byte[] image(String name) {
        if (name.startsWith("00/000/000/")) {
            return defaultArt;
        }
        int cut = name.indexOf('_');
        if (cut <= 0 || !name.endsWith(".jpg")) {
            return null;
        }
        for (Release release : catalogue) {
            if (name.substring(0, cut).equals(String.valueOf(release.id)) && release.cover != null) {
                return release.cover;
            }
        }
        return null;
    }

    private String search(String query, String size) {
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<Release> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Release release : catalogue) {
            String text = (release.artist + " " + release.title).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                if (text.contains(word)) {
                    score++;
                }
            }
            if (score > 0) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                found.add(at, release);
                scores.add(at, score);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response status=\"ok\" version=\"1.2\">"
                + "<searchResults><page>1</page><pageSize>" + found.size() + "</pageSize><totalItems>" + found.size() + "</totalItems>");
        for (Release release : found) {
            String image = release.cover != null ? "img/" + release.id + "_" + size + ".jpg"
                    : "img/00/000/000/0000000000_" + size + ".jpg";
            xml.append("<searchResult><type>release</type><score>").append(scores.get(found.indexOf(release)))
                    .append("</score><release id=\"").append(release.id).append("\"><title>").append(escape(release.title))
                    .append("</title><type>Album</type><artist id=\"").append(release.id * 10).append("\"><name>")
                    .append(escape(release.artist)).append("</name><appearsAs>").append(escape(release.artist))
                    .append("</appearsAs></artist><image>").append(getUrl()).append(image).append("</image><label id=\"1\"><name>")
                    .append("Stand-in Records</name></label></release></searchResult>");
        }
        return xml.append("</searchResults></response>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
