package com.valreVel.androidPlayer;

/**
 * Told by a domain's stream proxy whether its stream could be read.
 */
public interface DomainCallback {
    void onStreamError(long id);
}
