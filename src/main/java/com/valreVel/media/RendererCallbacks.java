package com.valreVel.media;

/**
 * Events of the active renderer, given to it in activate.
 */
public interface RendererCallbacks {
  void onPrepared();
  void onCompletion();
}
