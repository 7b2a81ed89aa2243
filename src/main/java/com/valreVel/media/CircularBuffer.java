package com.valreVel.media;

/*
 * Implementation of a circular buffer.
 * Thread safe, although not locking safe.
 */
public class CircularBuffer
{
	public CircularBuffer(int capacity)
	{
		buffer = new byte[capacity];
		this.capacity = capacity;
		dataAvailable = new Object();
		spaceAvailable = new Object();
		monitor = new Object();
	}

	// Cancel and clean all buffered data
	public void clear()
	{
		// Nothing is notified on dataAvailable, so a thread in awaitData keeps waiting.
		synchronized(this) {
			this.count = 0;
			this.readPos = 0;
			this.writePos = 0;
			this.spare = 0;
			synchronized(spaceAvailable) {
				spaceAvailable.notify();
			}
		}
	}

	public int size()
	{
		synchronized(this) {
			return count;
		}
	}

	public int remaining()
	{
		synchronized(this) {
			return capacity - count;
		}
	}

	/* Read the currently available data from the circular buffer (non-blocking)
	 * Returns number of bytes read
	 */
	public int read(byte[] buffer, int offset, int size)
	{
		int length = 0;
		synchronized(this) {
			// A null or empty array, or a range that overruns it, reads nothing and returns 0.
			if (buffer == null || buffer.length == 0 || offset + size > buffer.length) {
				return length;
			}
			// Takes only what is stored, so this never blocks and returns 0 when empty.
			length = Math.min(size, count);

			// Example: capacity 10, readPos 8, 5 bytes. That reads 2 bytes from the end and 3 from
			// the start, leaving readPos at 3.
			int region1 = capacity - readPos;
			if (length <= region1) {
				// one big read
				System.arraycopy(this.buffer, readPos, buffer, offset, length);
				readPos += length;
				// Ending exactly at the end of the array wraps readPos to 0.
				if (readPos == capacity)
					readPos = 0;
			} else {
				// 2 reads, wrapping around the end of the buffer
				System.arraycopy(this.buffer, readPos, buffer, offset, region1);
				int region2 = length - region1;
				System.arraycopy(this.buffer, 0, buffer, offset + region1, region2);
				readPos = region2;
			}
			count -= length;
			synchronized(spaceAvailable) {
				spaceAvailable.notify();
			}
		}
		return length;
	}

	/*
	 * Block until data is available to be read
	 * Returns false when interrupted
	 */
	public boolean awaitData()
	{
		// Returns at once when a write came since the last return, such as one made after the
		// caller's size() check; otherwise waits for the next write. A flag rather than count is
		// tested, so a caller waiting for more than is buffered does not spin.
		synchronized(dataAvailable) {
			try {
				while (!dataWritten)
					dataAvailable.wait();
				dataWritten = false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/*
	 * Write data to the buffer.  Returns number of accepted bytes
	 */
	public int write(byte[] buffer, int offset, int size)
	{
		synchronized(this) {
			if (buffer == null || buffer.length == 0 || offset + size > buffer.length) {
				return 0;
			}

			// Accepts only what fits. A full buffer returns 0, and nothing here waits for space.
			int length = Math.min(size, capacity - count);
			if (length == 0) {
				return 0;
			}

			int region1 = capacity - writePos;
			if (length <= region1) {
				// one big write
				System.arraycopy(buffer, offset, this.buffer, writePos, length);
				writePos += length;
				if (writePos == capacity)
					writePos = 0;
			} else {
				// 2 writes, wrapping around the end of the buffer
				System.arraycopy(buffer, offset, this.buffer, writePos, region1);
				int region2 = length - region1;
				System.arraycopy(buffer, offset + region1, this.buffer, 0, region2);
				writePos = region2;
			}
			count += length;
			// Wakes at most one thread in awaitData.
			synchronized(dataAvailable) {
				dataWritten = true;
				dataAvailable.notify();
			}
			return length;
		}
	}

	public int capacity = 0;
	public int count = 0;
	public int readPos = 0;
	public int writePos = 0;
	public int spare = 0;
	// Set by write, cleared by awaitData; guarded by dataAvailable.
	public boolean dataWritten = false;

	public byte buffer[];
	public Object dataAvailable = null;
	public Object spaceAvailable = null;
	public Object monitor = null;
}
