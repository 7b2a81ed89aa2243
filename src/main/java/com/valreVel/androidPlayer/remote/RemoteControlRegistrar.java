package com.valreVel.androidPlayer.remote;

import android.media.AudioManager;

/**
 * Registers a remote control client with the audio manager, so that it receives the media
 * buttons, and removes it again.
 */
public final class RemoteControlRegistrar {

    private RemoteControlRegistrar() {
    }

    public static void register(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregister(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
