package com.valreVel.androidPlayer;

import com.valreVel.media.MediaRenderer.PlayState;
import com.valreVel.media.RendererCallbacks;

/**
 * The active renderer's events: once prepared, a pending seek for the item is applied and a
 * pending play starts; at the end of an item the queue moves on.
 */
class ServiceRendererListener implements RendererCallbacks {
    private final MediaPlaybackService service;

    ServiceRendererListener(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPrepared() {
        synchronized (service) {
            service.setPlayStateNotify(PlayState.Paused, false);
            if (service.getCurrentId() == service.pendingSeekId && service.getCurrentDomainType() == service.pendingSeekType
                    && service.seekPosition > 0) {
                service.seekTo(service.seekPosition);
            }
            service.pendingSeekId = -1;
            if (service.pendingPlay) {
                service.pendingPlay = false;
                service.play();
            } else {
                service.notifyChange("com.valreVel.androidPlayer.playstatechanged");
            }
        }
    }

    @Override
    public void onCompletion() {
        if (service.renderer.isInitialized()) {
            service.nextTrack(false);
        } else {
            service.advanceOrStop();
        }
    }
}
