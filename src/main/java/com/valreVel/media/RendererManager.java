package com.valreVel.media;

import android.content.Context;

import com.valreVel.upnp.MediaRendererManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The renderers the older playback service can play to, by RendererInfo id. Remote ones are added
 * by their searchers (UPnP, AirPlay). It stands on the video player's MediaRendererManager, which
 * runs those searchers and holds the UPnP and AirPlay renderers they find.
 */
public class RendererManager extends MediaRendererManager {
  private final Map<String, MediaRenderer> renderers = new LinkedHashMap<>();
  private final List<RendererEventListener> listeners = new ArrayList<>();
  private boolean remoteSession = false;

  public RendererManager(Context context) {
    super(context);
  }

  public synchronized void addRenderer(MediaRenderer renderer) {
    renderers.put(renderer.getId().getId(), renderer);
    fireChanged();
  }

  @Override
  public synchronized void clearRenderers(String type) {
    super.clearRenderers(type);
    boolean changed = renderers.values().removeIf(r -> type.equals(r.getId().getType()));
    if (changed) {
      fireChanged();
    }
  }

  /**
   * The first of the given renderers that is known, null when none is.
   */
  public synchronized MediaRenderer getRenderer(RendererInfo[] infos) {
    for (RendererInfo info : infos) {
      MediaRenderer r = renderers.get(info.getId());
      if (r != null) {
        return r;
      }
    }
    return null;
  }

  /**
   * The active renderer first, then the known others.
   */
  public synchronized RendererInfo[] getRendererInfos(MediaRenderer active) {
    List<RendererInfo> out = new ArrayList<>();
    if (active != null) {
      out.add(active.getId());
    }
    for (MediaRenderer r : renderers.values()) {
      if (active == null || !r.getId().isSameAs(active.getId())) {
        out.add(r.getId());
      }
    }
    return out.toArray(new RendererInfo[0]);
  }

  public synchronized void startRemoteSession(Context ctx) { remoteSession = true; }

  public synchronized void endRemoteSession(Context ctx) { remoteSession = false; }

  public synchronized void addListener(RendererEventListener l) { listeners.add(l); }

  public synchronized void removeListener(RendererEventListener l) { listeners.remove(l); }

  private void fireChanged() {
    for (RendererEventListener l : new ArrayList<>(listeners)) {
      l.onRenderersChanged();
    }
  }
}
