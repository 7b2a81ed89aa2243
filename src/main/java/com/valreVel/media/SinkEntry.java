package com.valreVel.media;

/**
 * A sink held by a RendererBase, keyed in mEntries by its RendererInfo id.
 */
class SinkEntry {
  public final RendererInfo rid;
  public String friendlyName;
  /**
   * Set when the bus session or the port ownership is lost, so the sink is removed only once.
   */
  public boolean sessionLost;
  public boolean ownershipLost;

  public SinkEntry(RendererInfo rid) {
    this.rid = rid;
  }
}
