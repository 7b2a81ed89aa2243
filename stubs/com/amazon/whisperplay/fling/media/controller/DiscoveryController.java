// Stand-in for com.amazon.whisperplay.fling.media.controller.DiscoveryController (Amazon Fling SDK,
// not served). It finds the Fire TV players on the device's network by the multicast DNS service
// they announce, "_amzn-wplay._tcp", through Android's network service discovery (NsdManager):
// each service found and resolved is reported as a player named by its service name, and a
// service that leaves as a player lost. The players take no media commands: their calls fail, as
// this stand-in carries no WhisperPlay media transport.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DiscoveryController {

  public interface IDiscoveryListener {
    void playerDiscovered(RemoteMediaPlayer player);

    void playerLost(RemoteMediaPlayer player);

    void discoveryFailure();
  }

  private final NsdManager nsd;
  private NsdManager.DiscoveryListener discovery;

  public DiscoveryController(Context context) {
    nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
  }

  public void start(final IDiscoveryListener listener) {
    discovery = new NsdManager.DiscoveryListener() {
      @Override
      public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        listener.discoveryFailure();
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int errorCode) {
      }

      @Override
      public void onDiscoveryStarted(String serviceType) {
      }

      @Override
      public void onDiscoveryStopped(String serviceType) {
      }

      @Override
      public void onServiceFound(NsdServiceInfo serviceInfo) {
        nsd.resolveService(serviceInfo, new NsdManager.ResolveListener() {
          @Override
          public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
          }

          @Override
          public void onServiceResolved(NsdServiceInfo serviceInfo) {
            listener.playerDiscovered(new Player(serviceInfo.getServiceName()));
          }
        });
      }

      @Override
      public void onServiceLost(NsdServiceInfo serviceInfo) {
        listener.playerLost(new Player(serviceInfo.getServiceName()));
      }
    };
    nsd.discoverServices("_amzn-wplay._tcp", NsdManager.PROTOCOL_DNS_SD, discovery);
  }

  public void stop() {
    nsd.stopServiceDiscovery(discovery);
  }

  /** A player found on the network, known by its service name. */
  private static final class Player implements RemoteMediaPlayer {
    private final String name;

    Player(String name) {
      this.name = name;
    }

    @Override
    public String getUniqueIdentifier() {
      return name;
    }

    @Override
    public String getName() {
      return name;
    }

    /** A command's answer: it fails, no media transport reaching the player. */
    private <V> AsyncFuture<V> command(String command) {
      Answer<V> answer = new Answer<>();
      answer.completeExceptionally(new IOException(command + ": no WhisperPlay media transport to " + name));
      return answer;
    }

    @Override
    public AsyncFuture<Long> getDuration() {
      return command("getDuration");
    }

    @Override
    public AsyncFuture<Void> play() {
      return command("play");
    }

    @Override
    public AsyncFuture<Void> pause() {
      return command("pause");
    }

    @Override
    public AsyncFuture<Void> stop() {
      return command("stop");
    }

    @Override
    public AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMilliseconds) {
      return command("seek");
    }

    @Override
    public AsyncFuture<Void> setMediaSource(String mediaLoc, String metadataJson, boolean autoPlay, boolean playInBg) {
      return command("setMediaSource");
    }

    @Override
    public AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener) {
      return command("addStatusListener");
    }

    @Override
    public AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener) {
      return command("removeStatusListener");
    }
  }

  private static final class Answer<V> extends CompletableFuture<V> implements RemoteMediaPlayer.AsyncFuture<V> {
    @Override
    public void getAsync(final RemoteMediaPlayer.FutureListener<V> listener) {
      whenComplete((result, error) -> listener.futureIsNow(this));
    }
  }
}
