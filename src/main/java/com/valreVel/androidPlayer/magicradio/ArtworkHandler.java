package com.valreVel.androidPlayer.magicradio;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main thread once an artwork task has finished: starts its queue again if intents
 * came meanwhile, and stops the service when both queues are empty and idle.
 */
class ArtworkHandler extends Handler {
	private final MRArtworkService service;

	ArtworkHandler(MRArtworkService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		String queue = (String) msg.obj;
		if (queue != null && !(queue.equals("Song") ? service.songIntents : service.stationIntents).isEmpty()) {
			service.runTaskFor(queue);
		} else if (service.songIntents.isEmpty() && service.stationIntents.isEmpty()
				&& !isRunning(service.songTask) && !isRunning(service.generalTask)) {
			service.finishService();
		}
	}

	private static boolean isRunning(ArtworkTask task) {
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
	}
}
