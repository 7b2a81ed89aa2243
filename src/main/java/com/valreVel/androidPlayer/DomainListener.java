package com.valreVel.androidPlayer;

/**
 * Told by a domain when the data of an item has become available.
 */
public interface DomainListener {
    void onItemLoaded(long id);
}
