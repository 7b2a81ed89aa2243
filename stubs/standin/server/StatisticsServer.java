package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the statistics call of the older version's web service ("statistics/actions/new",
 * a form-encoded POST of one stat: action, applicationid, hardwareid and the data_* fields), whose
 * address androidPlayer.WebService hides (the system property "webservice.url" points it at
 * getUrl()). It runs on this machine, on a port chosen when it starts, keeps each stat it is sent
 * and answers "OK"; while refusing it answers 503.
 */
public final class StatisticsServer extends LoopbackServer<StatisticsServer> {
    /** The stats received, in order: the posted fields of each. */
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean refusing;

    /** While set, every request is answered 503 (the service is down) and nothing is kept. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The web service's base address, ending in a slash. */
    @Override
    public String getUrl() {
        return super.getUrl() + "/";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (refusing) {
            RadioDirectoryServer.send(exchange, 503, "text/plain", "unavailable");
        } else if ("POST".equals(exchange.getRequestMethod())
                && "/statistics/actions/new".equals(exchange.getRequestURI().getPath())) {
            stats.add(RadioDirectoryServer.parseQuery(body));
            RadioDirectoryServer.send(exchange, 200, "text/plain", "OK");
        } else {
            RadioDirectoryServer.send(exchange, 404, "text/plain", "not found");
        }
    }
}
