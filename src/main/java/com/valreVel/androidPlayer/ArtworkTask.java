package com.valreVel.androidPlayer;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Loads the notification's cover for a key and puts it in the notification, unless the item
 * changed meanwhile.
 */
class ArtworkTask extends AsyncTask<Void, Void, Bitmap> {
    private final MediaPlaybackService service;
    private final ArtworkKeyV2 key;

    ArtworkTask(MediaPlaybackService service, ArtworkKeyV2 key) {
        this.service = service;
        this.key = key;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return service.loadArtwork(key, key);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            service.artworkRef = new WeakReference<Bitmap>(bitmap);
        }
        service.applyArtwork(key, bitmap);
    }
}
