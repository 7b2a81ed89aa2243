// Stand-in for com.amazon.whisperplay.fling.media.controller.DiscoveryController (Amazon Fling SDK,
// not served). Finding Fire TV players needs Amazon's WhisperPlay service on the device; this
// stand-in has none, so start() discovers no player.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

public class DiscoveryController {

  public interface IDiscoveryListener {
    void playerDiscovered(RemoteMediaPlayer player);

    void playerLost(RemoteMediaPlayer player);

    void discoveryFailure();
  }

  public DiscoveryController(Context context) {
  }

  /** No WhisperPlay service runs here, so the listener never hears of a player. */
  public void start(IDiscoveryListener listener) {
  }

  public void stop() {
  }
}
