package com.valreVel.androidPlayer;

import android.content.Intent;

import com.valreVel.media.RendererEventListener;

/**
 * Tells the screens that the list of renderers changed.
 */
class RendererCallbackImpl implements RendererEventListener {
    private final MediaPlaybackService service;

    RendererCallbackImpl(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void onRenderersChanged() {
        service.sendBroadcast(new Intent("com.valreVel.androidPlayer.renderersChanged"));
    }
}
