package com.valreVel.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A renderer that plays to a set of sinks. Adding and removing a sink run on their own threads;
 * subclasses do the work in doAdd and doRemove.
 */
public abstract class RendererBase implements MediaRenderer {

  /**
   * The sinks, keyed by their RendererInfo id. Lock it while reading or changing it.
   */
  protected final HashMap<String, SinkEntry> mEntries = new HashMap<String, SinkEntry>();

  /**
   * Ids whose add is still running. Guarded by mEntries.
   */
  private final HashSet<String> mPending = new HashSet<String>();

  public void add(final RendererInfo info) {
    synchronized(mEntries) {
      mPending.add(info.getId());
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        AddResult result;
        try {
          result = doAdd(info);
        } catch (InterruptedException e) {
          synchronized(mEntries) {
            mPending.remove(info.getId());
          }
          return;
        }
        boolean cancelled;
        synchronized(mEntries) {
          cancelled = !mPending.remove(info.getId());
          if (!cancelled && result.entry != null) mEntries.put(info.getId(), result.entry);
        }
        if (result.entry == null) return;
        if (cancelled) {
          doRemove(info, result.entry);
          return;
        }
        onAdded(info);
      }
    }).start();
  }

  /**
   * Takes the sink out of mEntries at once; doRemove then runs on its own thread.
   */
  public void remove(final RendererInfo info) {
    final SinkEntry entry;
    synchronized(mEntries) {
      entry = mEntries.remove(info.getId());
      mPending.remove(info.getId());
    }
    if (entry == null) return;
    new Thread(new Runnable() {
      @Override
      public void run() {
        doRemove(info, entry);
        onRemoved(info);
      }
    }).start();
  }

  public void removeAllSinks() {
    ArrayList<SinkEntry> entries;
    synchronized(mEntries) {
      entries = new ArrayList<SinkEntry>(mEntries.values());
    }
    for (SinkEntry entry : entries) {
      remove(entry.rid);
    }
  }

  protected abstract AddResult doAdd(RendererInfo info) throws InterruptedException;

  protected abstract void doRemove(RendererInfo info, SinkEntry entry);

  protected void onAdded(RendererInfo info) {
  }

  protected void onRemoved(RendererInfo info) {
  }
}
