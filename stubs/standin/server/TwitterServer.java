package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for Twitter's OAuth and REST servers, which twitter4j calls for the older share
 * screen's sign-in (request token, access token) and tweets. No account exists here: every request
 * is answered 401 "Could not authenticate you", as Twitter answers a client it does not know. The
 * system property "twitter4j.oauth.requestTokenURL" (and the other "twitter4j." settings of
 * twitter4j) points the library at getUrl(). It runs on this machine, on a port chosen when it
 * starts, and records the paths asked for.
 */
public final class TwitterServer extends LoopbackServer<TwitterServer> {
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** The request paths, in the order asked. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        exchange.getRequestBody().close();
        byte[] body = "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(401, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
