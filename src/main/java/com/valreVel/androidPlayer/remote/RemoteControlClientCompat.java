package com.valreVel.androidPlayer.remote;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock screen's and the headset's view of the player: the play state, the transport buttons
 * it offers and the item's metadata. Hands everything to the platform's RemoteControlClient.
 */
public class RemoteControlClientCompat {
    private final RemoteControlClient client;

    /**
     * mediaButtonIntent is sent when a transport button is pressed.
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        client.setTransportControlFlags(transportControlFlags);
    }

    /**
     * startEmpty drops the metadata shown so far; apply() on the editor publishes the new values.
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return client.editMetadata(startEmpty);
    }

    RemoteControlClient getActualRemoteControlClient() {
        return client;
    }
}
