package com.valreVel.media;

/**
 * Called by AudioDecoder once prepareAsync has opened the source.
 */
interface PreparedListener {
  void onPrepared(Object sender);
}
