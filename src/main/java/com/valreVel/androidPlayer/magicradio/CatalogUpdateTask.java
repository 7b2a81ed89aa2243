package com.valreVel.androidPlayer.magicradio;

import android.content.Intent;
import android.os.AsyncTask;

import com.valreVel.util.TaskExecutor;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Handles the service's pending intents in the order of their start ids. They are read and
 * removed on the main thread, where the service adds them (an intent stays pending, and so blocks
 * its duplicates, until it has been handled); when none is left the service stops.
 */
class CatalogUpdateTask extends AsyncTask<Object, Void, Void> {
    private final MRCatalogManagerService service;
    private final ArrayList<Integer> keys = new ArrayList<Integer>();
    private final ArrayList<Intent> intents = new ArrayList<Intent>();

    CatalogUpdateTask(MRCatalogManagerService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        for (Integer key : new TreeSet<Integer>(service.pendingIntents.keySet())) {
            keys.add(key);
            intents.add(service.pendingIntents.get(key));
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        for (Intent intent : intents) {
            if (isCancelled())
                break;
            service.handleUpdate(intent);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        for (Integer key : keys)
            service.pendingIntents.remove(key);
        if (service.pendingIntents.isEmpty()) {
            service.stopSelfNow();
        } else {
            service.updateTask = new CatalogUpdateTask(service);
            TaskExecutor.execute(service.updateTask, service.executor);
        }
    }
}
