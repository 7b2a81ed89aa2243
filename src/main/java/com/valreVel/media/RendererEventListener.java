package com.valreVel.media;

/**
 * Told when the renderers known to the RendererManager change.
 */
public interface RendererEventListener {
  void onRenderersChanged();
}
