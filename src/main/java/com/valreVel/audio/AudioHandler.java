package com.valreVel.audio;

import com.valreVel.audio.AudioVolumeService.AudioObserver;
import com.valreVel.audio.AudioVolumeService.AudioState;
import com.valreVel.audio.AudioVolumeService.RequestVolumeChange;
import com.valreVel.audio.AudioVolumeService.VolumeResult;

/**
 * Hands AudioVolumeService's answers to the registered observer, on the observer's handler. One
 * observer at a time: the screen that registered last.
 */
public class AudioHandler {
	private static AudioObserver sObserver;

	public static synchronized void register(AudioObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(AudioObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	private static synchronized AudioObserver observer() {
		return sObserver;
	}

	static void checkAudioSupportedResponse(boolean supported) {
		final AudioObserver observer = observer();
		if (observer != null) {
			observer.postAudioSupported(supported);
		}
	}

	static void requestResponse(RequestVolumeChange request, VolumeResult result) {
		final AudioObserver observer = observer();
		if (observer != null) {
			observer.postRequestAudioResponse(request, result);
		}
	}

	static void audioStateChanged(AudioState state, String productId, long purchaseTime, String packageName, String signedData) {
		final AudioObserver observer = observer();
		if (observer != null) {
			observer.postAudioStateChange(state, productId, 1, purchaseTime, packageName, signedData);
		}
	}
}
