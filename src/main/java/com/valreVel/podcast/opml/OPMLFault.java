/*
 * Unchecked exception carrying a message, a cause, or both, so methods may throw it without
 * declaring it.
 */
package com.valreVel.podcast.opml;

/**
 * Exception class for all faults that can happen with an OPML document
 */
public class OPMLFault extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OPMLFault(String msg) {
		super(msg);
	}
	
	public OPMLFault(Throwable tr) {
		super(tr);
	}

	public OPMLFault(String msg, Throwable tr) {
		super(msg, tr);
	}
}
