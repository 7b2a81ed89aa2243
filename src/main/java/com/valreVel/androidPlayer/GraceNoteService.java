package com.valreVel.androidPlayer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Album artwork for the whole library, for users who bought artwork: with "update_all" it asks
 * MetadataService to fetch the covers of all albums ("start_reason" says who asked: 1 the
 * launcher, 2 a purchase).
 */
public class GraceNoteService extends Service {
    private static final String TAG = "GraceNoteService";

    public static void startService(Intent intent, Application application) {
        application.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("update_all", false)) {
            Log.d(TAG, "updating all artwork, reason " + intent.getIntExtra("start_reason", 0));
            startService(new Intent("com.valreVel.albumArtwork.initialize").setClass(this, MetadataService.class));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
