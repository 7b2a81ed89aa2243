package com.valreVel.androidPlayer;

import android.net.Uri;
import android.util.Log;

import com.valreVel.media.MediaRenderer.PlayState;

/**
 * Makes an opened URI's domain the current one with its items as the queue, and plays it.
 */
class UriLoadListener implements UriListener {
    private final MediaPlaybackService service;

    UriLoadListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onUriLoaded(MediaDomain domain, long[] ids) {
        synchronized (service) {
            if (service.currentDomain != null) {
                service.currentDomain.release();
            }
            service.currentDomain = domain;
            service.queue = ids;
            service.playOrder = ids;
            service.queueSize = ids.length;
            service.queueIndex = 0;
            service.reopenCurrent();
            service.play();
        }
    }

    @Override
    public void onUriFailed(Uri uri) {
        Log.e("MediaPlaybackService", "cannot open " + uri);
        service.setPlayState(PlayState.Error);
    }
}
