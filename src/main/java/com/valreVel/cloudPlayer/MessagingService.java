/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification that opens
 * HomeActivity, with the message's data pairs copied onto the launch intent as extras. New
 * registration tokens are only written to the debug log, and only when SystemUtils reports logging
 * as enabled.
 */
package com.valreVel.cloudPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valreVel.androidPlayer.R;
import com.valreVel.util.SystemUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any exception while building or posting the notification is caught and logged, so a
        // malformed message ends in a log entry instead of escaping the callback.
        try {
            // Data-only messages carry no notification block, so this can be null; title and text
            // are then left empty.
            RemoteMessage.Notification notification = message.getNotification();
            Intent intent = new Intent(this, HomeActivity.class);
            // If HomeActivity is already in the task, the activities above it are finished and
            // that instance receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // message data is passed on to the activity as extras
            Map<String, String> data = message.getData();
            if (data != null) {
                for (String key : data.keySet()) {
                    intent.putExtra(key, data.get(key));
                }
            }

            // Request code 0 and the same target mean every message maps to one PendingIntent;
            // FLAG_UPDATE_CURRENT swaps in the newest extras and FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // On Android 8 and later, a notification is shown only if the "general" channel has
            // been registered.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "general")
                    .setSmallIcon(R.drawable.notify_audioplayerservice)
                    .setContentTitle(notification != null ? notification.getTitle() : null)
                    .setContentText(notification != null ? notification.getBody() : null)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id makes each new message replace the previous notification instead of
            // stacking.
            notificationManager.notify(926845860, notificationBuilder.build());
        } catch (Exception ex) {
            Log.e("MessagingService", "message error", ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        if (SystemUtils.isLoggingEnabled(getApplicationContext()))
            Log.d("MessagingService", "token: " + token);
    }
}
