package com.valreVel.media;

/**
 * Decoded PCM shared by several readers. Offsets count bytes from the start of the stream (or the
 * last clear). Data stays until release moves the start past it.
 */
class AudioBuffer {
  private byte[] data = new byte[0];
  /** offset of data[0] */
  private int base = 0;
  private int count = 0;
  private boolean active = false;

  synchronized void write(byte[] src, int offset, int length) {
    if (count + length > data.length) {
      byte[] bigger = new byte[Math.max(count + length, data.length * 2)];
      System.arraycopy(data, 0, bigger, 0, count);
      data = bigger;
    }
    System.arraycopy(src, offset, data, count, length);
    count += length;
    notifyAll();
  }

  /**
   * Bytes held but not yet released.
   */
  synchronized int size() {
    return count;
  }

  synchronized void clear() {
    base = 0;
    count = 0;
    notifyAll();
  }

  synchronized void setActive(boolean active) {
    this.active = active;
    notifyAll();
  }

  /**
   * Wakes the readers waiting in waitForData, e.g. when decoding has completed.
   */
  synchronized void signal() {
    notifyAll();
  }

  public synchronized boolean isActive() {
    return active;
  }

  public synchronized int available(int offset) {
    return Math.max(0, base + count - offset);
  }

  /**
   * Copies up to length bytes from offset into dst and returns how many were copied.
   */
  public synchronized int read(int offset, int length, byte[] dst, int dstOffset) {
    int start = offset - base;
    if (start < 0 || start >= count) return 0;
    int n = Math.min(length, count - start);
    System.arraycopy(data, start, dst, dstOffset, n);
    return n;
  }

  /**
   * Drops the data before offset. When there is nothing to drop it waits up to 100 ms for new data,
   * so a caller looping on it does not spin.
   */
  public synchronized void release(int offset) {
    int n = Math.min(offset - base, count);
    if (n <= 0) {
      try {
        wait(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return;
    }
    System.arraycopy(data, n, data, 0, count - n);
    base += n;
    count -= n;
    notifyAll();
  }

  /**
   * Waits for new data or a change of state. Returns false when interrupted or no longer active.
   */
  public synchronized boolean waitForData() {
    try {
      wait();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
    return active;
  }
}
