package com.valreVel.androidPlayer.magicradio;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Works through the intents of one artwork queue ("Song" or "General"), in the order of their
 * start ids. The queue's intents are read and removed on the main thread, where the service adds
 * them; the handler then starts a new task for intents that came meanwhile, or stops the service.
 */
class ArtworkTask extends AsyncTask<Object, Void, Void> {
	private final MRArtworkService service;
	private final String queue;
	private final ArrayList<Integer> keys = new ArrayList<Integer>();
	private final ArrayList<Intent> intents = new ArrayList<Intent>();

	ArtworkTask(MRArtworkService service, String queue) {
		this.service = service;
		this.queue = queue;
	}

	private HashMap<Integer, Intent> queued() {
		return queue.equals("Song") ? service.songIntents : service.stationIntents;
	}

	@Override
	protected void onPreExecute() {
		HashMap<Integer, Intent> queued = queued();
		for (Integer key : new TreeSet<Integer>(queued.keySet())) {
			keys.add(key);
			intents.add(queued.get(key));
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		for (Intent intent : intents) {
			if (isCancelled())
				break;
			service.processIntent(intent);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		HashMap<Integer, Intent> queued = queued();
		for (Integer key : keys)
			queued.remove(key);
		service.handler.sendMessage(service.handler.obtainMessage(0, queue));
	}
}
