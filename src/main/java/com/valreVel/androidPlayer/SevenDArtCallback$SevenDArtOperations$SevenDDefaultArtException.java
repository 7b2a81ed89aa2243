/*
 * Checked exception signalling that a release's art is the default image.
 */
package com.valreVel.androidPlayer;

public class SevenDArtCallback$SevenDArtOperations$SevenDDefaultArtException extends Exception {
	private static final long serialVersionUID = 6119017667860417306L;
}
