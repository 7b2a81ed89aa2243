// Stand-in for an AirPlay (RAOP) receiver on the local network: it announces "_raop._tcp" (audio)
// and "_airplay._tcp" (video and photos, with its model) by multicast DNS (JmDNS) on the address
// it is given and accepts connections on the port it announces. It speaks neither RTSP nor the
// AirPlay HTTP commands: the player reaches it only behind the AirPlay purchase gate.
package standin.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class AirPlayReceiver implements AutoCloseable {
    public final String name;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final JmDNS jmdns;

    /** Announces the receiver "name" (model "model") on address, listening on a free port. */
    public AirPlayReceiver(InetAddress address, String name, String model) throws IOException {
        this.name = name;
        server = new ServerSocket(0, 5, address);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }, "AirPlayReceiver");
        accept.setDaemon(true);
        accept.start();
        Map<String, String> txt = new HashMap<>();
        txt.put("txtvers", "1");
        txt.put("ch", "2");
        txt.put("cn", "0,1");
        txt.put("et", "0,1");
        txt.put("tp", "UDP");
        txt.put("sr", "44100");
        txt.put("ss", "16");
        txt.put("pw", "false");
        txt.put("vn", "3");
        txt.put("am", model);
        jmdns = JmDNS.create(address, "standin-airplay");
        jmdns.registerService(ServiceInfo.create("_raop._tcp.local.", "0A1B2C3D4E5F@" + name, server.getLocalPort(), 0, 0, txt));
        Map<String, String> airplayTxt = new HashMap<>();
        airplayTxt.put("deviceid", "0A:1B:2C:3D:4E:5F");
        airplayTxt.put("features", "0x77");
        airplayTxt.put("model", model);
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, server.getLocalPort(), 0, 0, airplayTxt));
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Leaves the network: the service says goodbye and the port closes. */
    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
