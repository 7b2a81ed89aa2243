// Stand-in for com.plutonisoft.platinum.MediaServer (Platinum UPnP, a JNI SDK, not served): the
// UPnP media server that a project class extends and answers browse requests for. Without the
// native library it is never published on the network.
package com.plutonisoft.platinum;

public class MediaServer {

  /** The browse, search and file requests the server hands to its owner. */
  public interface Callbacks {
  }

  /** Announces a container's new update id to subscribed control points (none: the server is not published). */
  public void updateContainerUpdateID(String containerId, int updateId) {
  }

  /** Announces the server's new system update id to subscribed control points (none: the server is not published). */
  public void updateSystemUpdateID(int updateId) {
  }
}
