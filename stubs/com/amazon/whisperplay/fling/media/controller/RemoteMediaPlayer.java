// Stand-in for com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer (Amazon Fling SDK,
// not served): a player found by DiscoveryController. Its calls answer through futures.
package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

import java.util.concurrent.Future;

public interface RemoteMediaPlayer {

  interface FutureListener<V> {
    void futureIsNow(Future<V> future);
  }

  interface AsyncFuture<V> extends Future<V> {
    void getAsync(FutureListener<V> listener);
  }

  String getUniqueIdentifier();

  String getName();

  AsyncFuture<Long> getDuration();

  AsyncFuture<Void> play();

  AsyncFuture<Void> pause();

  AsyncFuture<Void> stop();

  AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMilliseconds);

  AsyncFuture<Void> setMediaSource(String mediaLoc, String metadataJson, boolean autoPlay, boolean playInBg);

  AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener);

  AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener);
}
