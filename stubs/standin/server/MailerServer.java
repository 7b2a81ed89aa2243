package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the mail server that sends the desktop-app link (MusicUtils.EmailThread; the
 * system property "mailer.url" points the thread here). It runs on this machine, on a port chosen
 * when it starts, takes form posts to /api/email/send, keeps each post's fields and answers "OK";
 * a post without "rcpt" gets 400.
 */
public final class MailerServer extends LoopbackServer<MailerServer> {
    /** The fields of each post, in the order they came. */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    protected String path() {
        return "/api/email/send";
    }

    public String url() {
        return getUrl() + path();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || !fields.containsKey("rcpt")) {
            status = 400;
        } else {
            posts.add(fields);
        }
        byte[] answer = (status == 200 ? "OK" : "bad request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
