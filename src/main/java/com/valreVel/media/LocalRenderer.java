package com.valreVel.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * The renderer on this device: a MediaPlayer that prepares each source asynchronously and tells
 * its callbacks when it is prepared and when it completes.
 */
public class LocalRenderer implements MediaRenderer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  private static final String TAG = "LocalRenderer";
  public static final RendererInfo INFO = new RendererInfo("local", "This device", "Local", null);

  private final Context context;
  private final boolean wakeMode;
  private MediaPlayer player;
  private RendererCallbacks callbacks;
  private volatile boolean initialized = false;
  private byte volume = 100;

  public LocalRenderer(Context context, boolean wakeMode) {
    this.context = context.getApplicationContext();
    this.wakeMode = wakeMode;
  }

  private MediaPlayer getPlayer() {
    if (player == null) {
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
    }
    return player;
  }

  @Override public RendererInfo getId() { return INFO; }

  @Override public void activate(Context ctx, RendererCallbacks cb) { callbacks = cb; }

  @Override public void deactivate() { callbacks = null; }

  @Override
  public void setDataSource(Context ctx, Uri u) {
    initialized = false;
    MediaPlayer mp = getPlayer();
    try {
      mp.reset();
      mp.setDataSource(ctx, u);
      mp.prepareAsync();
    } catch (Exception e) {
      Log.e(TAG, "cannot open " + u, e);
      if (callbacks != null) {
        callbacks.onCompletion();
      }
    }
  }

  @Override public boolean isInitialized() { return initialized; }

  @Override public void start() { if (initialized) getPlayer().start(); }

  @Override public void pause() { if (initialized && getPlayer().isPlaying()) getPlayer().pause(); }

  @Override
  public void stop() {
    if (initialized) {
      getPlayer().stop();
    }
    initialized = false;
  }

  @Override public boolean isPlaying() { return initialized && getPlayer().isPlaying(); }

  @Override public void seek(long value) { if (initialized) getPlayer().seekTo((int) value); }

  @Override public long getCurrentPosition() { return initialized ? getPlayer().getCurrentPosition() : 0; }

  @Override public long getDuration() { return initialized ? getPlayer().getDuration() : 0; }

  @Override
  public void setVolume(byte percent) {
    volume = percent;
    float v = percent / 100f;
    getPlayer().setVolume(v, v);
  }

  @Override public byte getVolume() { return volume; }

  @Override public boolean isVolumeControlSupported() { return true; }

  @Override public boolean supportsMimeType(String mimeType) { return true; }

  @Override public boolean isEqAvailable() { return false; }

  @Override public boolean isEqEnabled() { return false; }

  @Override public void showPhoto(Context ctx, Uri u, ImageCallback cb) { }

  @Override public void stateChanged(String uid, String watchData) { }

  public void release() {
    initialized = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    initialized = true;
    if (callbacks != null) {
      callbacks.onPrepared();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (callbacks != null) {
      callbacks.onCompletion();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(TAG, "error " + what + "/" + extra);
    initialized = false;
    if (callbacks != null) {
      callbacks.onCompletion();
    }
    return true;
  }
}
