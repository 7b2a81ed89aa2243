package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * What the stand-in servers share: an HTTP server on this machine's loopback address, on a port chosen when it
 * starts, handing each request under its path to the server's handle.
 */
public abstract class LoopbackServer<S extends LoopbackServer<S>> {
    private HttpServer server;

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** The path the server answers under. */
    protected String path() {
        return "/";
    }

    @SuppressWarnings("unchecked")
    public S start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path(), this::handle);
        server.start();
        return (S) this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://host:port, with no path. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }
}
