// Stand-in for a UPnP/DLNA media renderer on the local network: it announces itself by SSDP
// (NOTIFY ssdp:alive on 239.255.255.250 and the SSDP port it is given, 1900 on a real network;
// answers to M-SEARCH; ssdp:byebye when closed) on the interface of the address it is given, and
// serves its device description over HTTP on that address.
package standin.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public final class UpnpRenderer implements AutoCloseable {
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public final String name;
    public final String uuid = UUID.randomUUID().toString();
    private final InetAddress address;
    private final InetSocketAddress group;
    private final NanoHTTPD http;
    private final MulticastSocket ssdp;

    /** Announces the renderer "name" on address and SSDP port ssdpPort; its description is served on a free port there. */
    public UpnpRenderer(InetAddress address, int ssdpPort, String name) throws IOException {
        this.name = name;
        this.address = address;
        group = new InetSocketAddress("239.255.255.250", ssdpPort);
        http = new NanoHTTPD(address.getHostAddress(), 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (!"/description.xml".equals(session.getUri())) {
                    return new Response(Response.Status.NOT_FOUND, "text/plain", "not found");
                }
                return new Response(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?>\n"
                        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                        + "<device><deviceType>" + RENDERER + "</deviceType><friendlyName>" + name + "</friendlyName>"
                        + "<manufacturer>Stand-in</manufacturer><modelDescription>Stand-in renderer</modelDescription>"
                        + "<modelName>Renderer</modelName><UDN>uuid:" + uuid + "</UDN></device></root>");
            }
        };
        http.start();
        ssdp = new MulticastSocket(group.getPort());
        NetworkInterface nif = NetworkInterface.getByInetAddress(address);
        ssdp.joinGroup(group, nif);
        ssdp.setNetworkInterface(nif);
        Thread answer = new Thread(() -> {
            byte[] buf = new byte[8192];
            while (!ssdp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    ssdp.receive(packet);
                    String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    if (message.toUpperCase(Locale.US).startsWith("M-SEARCH") && searches(message)) {
                        send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: " + RENDERER, packet.getSocketAddress());
                    }
                } catch (IOException e) {
                    if (ssdp.isClosed()) {
                        break;
                    }
                }
            }
        }, "UpnpRenderer");
        answer.setDaemon(true);
        answer.start();
        send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:" + group.getPort() + "\r\nCACHE-CONTROL: max-age=1800\r\nNT: " + RENDERER + "\r\nNTS: ssdp:alive", group);
    }

    private static boolean searches(String message) {
        for (String line : message.split("\r\n")) {
            if (line.toUpperCase(Locale.US).startsWith("ST:")) {
                String st = line.substring(3).trim();
                return st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(RENDERER);
            }
        }
        return false;
    }

    private void send(String head, SocketAddress to) throws IOException {
        String message = head + "\r\nUSN: uuid:" + uuid + "::" + RENDERER
                + "\r\nLOCATION: http://" + address.getHostAddress() + ":" + http.getListeningPort() + "/description.xml"
                + "\r\nSERVER: Stand-in/1.0 UPnP/1.0\r\n\r\n";
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
        ssdp.send(new DatagramPacket(data, data.length, to));
    }

    /** Leaves the network: ssdp:byebye, and the description is no longer served. */
    @Override
    public void close() throws IOException {
        send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:" + group.getPort() + "\r\nNT: " + RENDERER + "\r\nNTS: ssdp:byebye", group);
        ssdp.close();
        http.stop();
    }
}
