package com.valreVel.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what is known of a sink found on the bus.
 */
final class SinkSearcher {

  /**
   * A sink service: its bus name, friendly name, session port and the object path of each
   * interface it announced.
   */
  public static class Service {
    public String name;
    public String friendlyName;
    public short port;
    public final Map<String, String> paths = new HashMap<String, String>();

    public String getPath(String interfaceName) {
      return paths.get(interfaceName);
    }
  }
}
