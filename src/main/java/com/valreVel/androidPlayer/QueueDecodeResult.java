package com.valreVel.androidPlayer;

/**
 * A queue read back from the saved state: the ids and how many of them are valid.
 */
class QueueDecodeResult {
    final long[] items;
    final int size;

    QueueDecodeResult(MediaPlaybackService service, long[] items, int size) {
        this.items = items;
        this.size = size;
    }
}
