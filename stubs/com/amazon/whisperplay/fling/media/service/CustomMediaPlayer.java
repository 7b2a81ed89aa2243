// Stand-in for com.amazon.whisperplay.fling.media.service.CustomMediaPlayer (Amazon Fling SDK, not
// served): the status listener and seek mode that RemoteMediaPlayer takes.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {

  enum PlayerSeekMode {
    Absolute
  }

  interface StatusListener {
    void onStatusChange(MediaPlayerStatus status, long position);
  }
}
