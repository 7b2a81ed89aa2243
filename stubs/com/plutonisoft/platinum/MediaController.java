// Stand-in for com.plutonisoft.platinum.MediaController (Platinum UPnP, a JNI SDK, not served): the
// UPnP control point that finds media renderers and drives them. Without the native library no
// search reaches the network, so no renderer is ever reported and the commands go nowhere.
package com.plutonisoft.platinum;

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

  private Callbacks callbacks;

  public synchronized void startSearching(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  public synchronized void stopSearching() {
    callbacks = null;
  }

  public synchronized boolean isRunning() {
    return callbacks != null;
  }

  public void searchNow() {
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
