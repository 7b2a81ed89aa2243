package com.valreVel.media;

/**
 * What doAdd gives back: the new entry, or null when the sink could not be added. busError is true
 * when joining the bus session failed.
 */
class AddResult {
  public final SinkEntry entry;
  public final boolean busError;

  public AddResult(SinkEntry entry, boolean busError) {
    this.entry = entry;
    this.busError = busError;
  }
}
