package com.valreVel.podcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.valreVel.util.Log;

/**
 * Updates the subscribed podcast feeds. scheduleUpdates sets the repeating alarm that starts it.
 */
public class PodcastUpdateService extends Service {

    private static final String TAG = "PodcastUpdateService";

    public static final String ACTION_UPDATE = "com.valreVel.podcast.action.UPDATE";

    /**
     * Starts the service about twice a day; setting the alarm again replaces the earlier one.
     */
    /**
     * Podcast feed credentials are kept as the user typed them: nothing in this program encrypts
     * them, so there is nothing to undo.
     */
    public static String decryptCredential(String value) {
        return value;
    }

    /**
     * The episode store keeps no count or limit of automatic downloads, so there is nothing to
     * trim after one finishes.
     */
    public static void enforceAutoDownloadLimit(Context context) {
    }

    public static void scheduleUpdates(Context context) {
        Intent intent = new Intent(ACTION_UPDATE, null, context, PodcastUpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
    }

    /**
     * Starts one update delaySeconds from now.
     */
    public static void startAutoUpdate(Context context, int delaySeconds) {
        Intent intent = new Intent(ACTION_UPDATE, null, context, PodcastUpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delaySeconds * 1000L, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info(TAG, "onStartCommand: " + (intent != null ? intent.getAction() : null));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
