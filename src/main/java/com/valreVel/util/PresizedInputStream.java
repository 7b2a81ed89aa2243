/*
 * Counts down a caller-supplied byte budget as data is read or skipped, and never lets it go below
 * zero. mark and reset save and restore that count together with the wrapped stream's position.
 */
package com.valreVel.util;

import java.io.IOException;
import java.io.InputStream;

// Wraps a stream and reports a preset remaining size through available()
public class PresizedInputStream extends InputStream {
	InputStream in;
	int available;
	int marksize = -1;

	public PresizedInputStream(InputStream wrapped, int size) {
		in = wrapped;
		available = size;
	}

	public void mark(int readlimit) {
		in.mark(readlimit);
		marksize = available;
	}

	public void reset() throws IOException {
		in.reset();
		// Only a positive saved count is restored, so a mark taken at zero leaves the current
		// count in place.
		if (marksize > 0)
			available = marksize;
	}

	public int available() {
		return available;
	}

	/**
	 * Once the count reaches zero, this returns -1 without touching the wrapped stream, even if
	 * more data remains.
	 */
	public int read() throws IOException {
		int read = -1;
		if (available > 0) {
			read = in.read();
			if (available > 0)
				available--;
		}
		return read;
	}

	/**
	 * Bulk reads are not limited by the count: with size 10, a read returning 16 bytes passes
	 * through, and the count clamps to 0.
	 */
	public int read(byte b[], int off, int len) throws IOException {
		int res = in.read(b, off, len);
		if (res > 0)
			available -= res;
		if (res < 0 || available < 0) {
			available = 0;
		}
		return res;
	}

	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Mirrors the bulk read: the count drops by the bytes actually skipped and is clamped at zero.
	 */
	public long skip(long n) throws IOException {
		long res = in.skip(n);
		if (res > 0)
			available -= res;
		if (res < 0 || available < 0) {
			available = 0;
		}
		return res;
	}
};
