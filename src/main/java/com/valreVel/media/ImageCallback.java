package com.valreVel.media;

/**
 * Passed to MediaRenderer.showPhoto.
 */
public interface ImageCallback {
}
