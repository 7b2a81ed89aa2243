package com.valreVel.media;

import android.content.Context;
import android.net.Uri;

/**
 * A place media plays: on the device or on remote sinks. Times are in ms.
 */
public interface MediaRenderer {

  enum PlayState {
    Stopped, Preparing, Loading, Buffering, Playing, Paused, Error
  }

  RendererInfo getId();
  void activate(Context ctx, RendererCallbacks cb);
  void deactivate();
  void setDataSource(Context ctx, Uri u);
  boolean isInitialized();
  void start();
  void pause();
  void stop();
  boolean isPlaying();
  void seek(long value);
  long getCurrentPosition();
  long getDuration();
  void setVolume(byte percent);
  byte getVolume();
  boolean isVolumeControlSupported();
  boolean supportsMimeType(String mimeType);
  boolean isEqAvailable();
  boolean isEqEnabled();
  void showPhoto(Context ctx, Uri u, ImageCallback cb);
  void stateChanged(String uid, String watchData);
}
