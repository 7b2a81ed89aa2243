package com.valreVel.androidPlayer;

import android.os.Message;

import com.valreVel.media.MediaRenderer.PlayState;

class PlaybackHandlerImpl extends PlaybackHandler {
    private final MediaPlaybackService service;
    private float fadeLevel = 1.0f;

    PlaybackHandlerImpl(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    float getFadeLevel() {
        return fadeLevel;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                // fade in: start from silence when not playing yet
                if (!service.isPlaying()) {
                    fadeLevel = 0f;
                    service.play();
                } else {
                    fadeLevel = Math.min(1.0f, fadeLevel + 0.1f);
                }
                service.renderer.setVolume((byte) (fadeLevel * 100));
                if (fadeLevel < 1.0f) {
                    sendEmptyMessageDelayed(4, 10);
                }
                break;
            case 6:
                if (!service.isPlaying()) {
                    service.stop();
                }
                break;
            case 9:
                // the current item's data is there: leave Loading and tell the listeners
                service.setPlayStateNotify(PlayState.Stopped, false);
                service.notifyChange("com.valreVel.androidPlayer.metachanged");
                if (service.pendingPlay) {
                    service.play();
                }
                break;
            default:
                break;
        }
    }
}
