package com.valreVel.androidPlayer;

class DomainCallbackImpl implements DomainCallback {
    private final MediaPlaybackService service;

    DomainCallbackImpl(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onStreamError(long id) {
        if (id == service.getCurrentId()) {
            service.advanceOrStop();
        }
    }
}
