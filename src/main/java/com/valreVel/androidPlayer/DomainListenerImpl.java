package com.valreVel.androidPlayer;

class DomainListenerImpl implements DomainListener {
    private final MediaPlaybackService service;

    DomainListenerImpl(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onItemLoaded(long id) {
        if (id == service.getCurrentId()) {
            service.playbackHandler.removeMessages(9);
            service.playbackHandler.sendEmptyMessage(9);
        }
    }
}
