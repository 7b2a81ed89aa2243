// Stand-in for com.plutonisoft.platinum.MediaController (Platinum UPnP, a JNI SDK, not served): the
// UPnP control point that finds media renderers and drives them. It searches by SSDP (M-SEARCH to
// 239.255.255.250:1900 from every IPv4 address of this machine, loopback included, and listens for
// NOTIFY), reads each renderer's device description from its LOCATION, and reports renderers that
// announce themselves (ssdp:alive, search answers) and that leave (ssdp:byebye). The transport
// commands go nowhere. The system property platinum.ssdp.port moves SSDP off port 1900 (the tests
// give their renderer stand-in a port of their own, so that other programs on the machine don't see it).
package com.plutonisoft.platinum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaController {

  /**
   * What the control point reports. Renderers are announced with a description (newer callers) or
   * without one (older callers); each caller overrides the form it knows.
   */
  public interface Callbacks {
    default boolean mediaRendererAdded(String uuid, String friendlyName) {
      return false;
    }

    default boolean mediaRendererAdded(String uuid, String name, String description) {
      return mediaRendererAdded(uuid, name);
    }

    void mediaRendererRemoved(String uuid);

    void mediaRendererStateVariableChanged(String uuid, String variableName, String value);
  }

  static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
  private InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);

  private Callbacks callbacks;
  private final List<DatagramSocket> sockets = new ArrayList<>();
  private final Set<String> renderers = Collections.synchronizedSet(new HashSet<String>());

  public synchronized void startSearching(Callbacks callbacks) {
    this.callbacks = callbacks;
    group = new InetSocketAddress("239.255.255.250", Integer.getInteger("platinum.ssdp.port", 1900));
    try {
      MulticastSocket notifySocket = new MulticastSocket(group.getPort());
      for (NetworkInterface nif : localInterfaces()) {
        try {
          notifySocket.joinGroup(group, nif);
        } catch (Exception e) {
          // an interface without multicast hears no NOTIFY
        }
      }
      listen(notifySocket);
    } catch (Exception e) {
      // SSDP port unavailable: search answers still arrive
    }
    for (NetworkInterface nif : localInterfaces()) {
      for (InetAddress address : Collections.list(nif.getInetAddresses())) {
        if (address instanceof Inet4Address) {
          try {
            listen(new DatagramSocket(0, address));
          } catch (Exception e) {
            // this address can't search
          }
        }
      }
    }
    searchNow();
  }

  public synchronized void stopSearching() {
    callbacks = null;
    for (DatagramSocket socket : sockets) {
      socket.close();
    }
    sockets.clear();
    renderers.clear();
  }

  public synchronized boolean isRunning() {
    return callbacks != null;
  }

  public synchronized void searchNow() {
    byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:" + group.getPort() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
        + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    for (DatagramSocket socket : sockets) {
      if (!(socket instanceof MulticastSocket)) {
        try {
          socket.send(new DatagramPacket(search, search.length, group));
        } catch (Exception e) {
          // no route for multicast from this address
        }
      }
    }
  }

  private static List<NetworkInterface> localInterfaces() {
    List<NetworkInterface> result = new ArrayList<>();
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (nif.isUp()) {
          result.add(nif);
        }
      }
    } catch (Exception e) {
      // no interfaces
    }
    return result;
  }

  private void listen(final DatagramSocket socket) {
    sockets.add(socket);
    Thread thread = new Thread(() -> {
      byte[] buf = new byte[8192];
      while (!socket.isClosed()) {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
          socket.receive(packet);
          handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
          // keep listening
        } catch (Exception e) {
          if (socket.isClosed()) {
            break;
          }
        }
      }
    }, "Platinum SSDP");
    thread.setDaemon(true);
    thread.start();
  }

  static String header(String message, String name) {
    for (String line : message.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
        return line.substring(colon + 1).trim();
      }
    }
    return null;
  }

  static String element(String xml, String name) {
    Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  private void handle(String message) throws Exception {
    String first = message.substring(0, Math.max(0, message.indexOf("\r\n"))).toUpperCase(Locale.US);
    String type = first.startsWith("NOTIFY") ? header(message, "NT") : first.startsWith("HTTP/") ? header(message, "ST") : null;
    String usn = header(message, "USN");
    if (!RENDERER.equals(type) || usn == null || !usn.startsWith("uuid:")) {
      return;
    }
    int end = usn.indexOf("::");
    String uuid = usn.substring("uuid:".length(), end == -1 ? usn.length() : end);
    Callbacks cb = callbacks;
    if (cb == null) {
      return;
    }
    if ("ssdp:byebye".equals(header(message, "NTS"))) {
      if (renderers.remove(uuid)) {
        cb.mediaRendererRemoved(uuid);
      }
      return;
    }
    String location = header(message, "LOCATION");
    if (location == null || renderers.contains(uuid)) {
      return;
    }
    URLConnection connection = new URL(location).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      in.transferTo(out);
    }
    String xml = out.toString("UTF-8");
    String name = element(xml, "friendlyName");
    if (name != null && renderers.add(uuid)) {
      String description = element(xml, "modelDescription");
      cb.mediaRendererAdded(uuid, name, description != null ? description : "");
    }
  }

  public void getInfo(String uuid) {
  }

  public void getPositionInfo(String uuid) {
  }

  /** Returns the URI the renderer is told to load. */
  public String open(String uuid, String uri) {
    return uri;
  }

  public void open2(String uuid, String uri, String didlMetadata) {
  }

  public void play(String uuid) {
  }

  public void pause(String uuid) {
  }

  public void stop(String uuid) {
  }

  public void seek(String uuid, String target) {
  }

  public void setVolume(String uuid, String channel, int volume) {
  }
}
