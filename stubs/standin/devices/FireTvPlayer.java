// Stand-in for a Fire TV on the local network as the Fling SDK finds it: it announces the
// WhisperPlay service "_amzn-wplay._tcp" under the name it is given, by multicast DNS (JmDNS) on
// the address it is given, with the port of a socket it holds open. It takes no media commands:
// the player reaches it only behind the Fire TV purchase gate.
package standin.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class FireTvPlayer implements AutoCloseable {
    public final String name;
    private final ServerSocket server;
    private final JmDNS jmdns;

    /** Announces the player "name" on address. */
    public FireTvPlayer(InetAddress address, String name) throws IOException {
        this.name = name;
        server = new ServerSocket(0, 5, address);
        jmdns = JmDNS.create(address, "standin-firetv");
        jmdns.registerService(ServiceInfo.create("_amzn-wplay._tcp.local.", name, server.getLocalPort(), ""));
    }

    /** Leaves the network: the service says goodbye and the port closes. */
    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        server.close();
    }
}
