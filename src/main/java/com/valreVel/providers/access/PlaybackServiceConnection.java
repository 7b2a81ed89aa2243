package com.valreVel.providers.access;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valreVel.androidPlayer.MediaPlaybackService;

/**
 * Hands the bound playback service to the access provider.
 */
class PlaybackServiceConnection implements ServiceConnection {
	private final DtAccessProvider provider;

	PlaybackServiceConnection(DtAccessProvider provider) {
		this.provider = provider;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		provider.playbackService = ((MediaPlaybackService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		provider.playbackService = null;
	}
}
