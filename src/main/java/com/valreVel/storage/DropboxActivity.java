/*
 * Runs the Dropbox sign-in. Creating the activity starts the PKCE OAuth flow, which leaves the
 * app, and the next return to the foreground reads the result from the Dropbox SDK's static
 * getters. A granted user id and credential are saved, a Dropbox library scan is started and a
 * join_group event is logged before the activity closes. A failed start or an empty result just
 * closes it. The static notification helper sends the user back into this same flow when access
 * has expired.
 */
package com.valreVel.storage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;

public class DropboxActivity extends AppCompatActivity {

    /**
     * Set when the SDK's sign-in screen takes over. onResume handles a result only when this is
     * set, which skips the first resume that follows onCreate directly.
     */
    public boolean paused = false;

    /**
     * Posts under a fixed notification id on the general channel, so repeated calls replace one
     * notification instead of stacking. setOnlyAlertOnce keeps a replacement silent, and
     * auto-cancel removes it once it is tapped.
     */
    public static void showReauthNotification(final Context context) {
        final String authExpired = context.getString(R.string.auth_expired, context.getString(R.string.dropbox));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general")
                .setSmallIcon(R.drawable.ic_stat_error_outline)
                .setContentTitle(authExpired)
                .setContentText(context.getString(R.string.tap_to_reauth))
                .setContentIntent(PendingIntent.getActivity(
                        context, 0, new Intent(context, DropboxActivity.class), PendingIntent.FLAG_IMMUTABLE)
                )
                .setVisibility(1)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setShowWhen(false);

        builder.setLocalOnly(true);

        NotificationManagerCompat.from(context).notify(67556999, builder.build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Build the request config
        try {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CloudPlayer")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            // Hands off to the Dropbox app or the browser. The outcome is read later in onResume,
            // not returned here.
            Auth.startOAuth2PKCE(this, "YOUR_DROPBOX_APP_KEY", requestConfig);
        } catch (Exception e) {
            Log.e("DropboxActivity", "dropbox auth error", e);
            finish();
            return;
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;

            String dropboxUserId = Auth.getUid();
            DbxCredential credential = Auth.getDbxCredential();
            // These are empty or null when the user cancelled or the flow failed, and the activity
            // then closes without storing anything.
            if (!TextUtils.isEmpty(dropboxUserId) && credential != null) {
                Context ctx = getApplicationContext();
                SettingsUtils.storeDropboxCredential(ctx, dropboxUserId, credential);
                // Unlike the OneDrive flow, no flags are passed through from the caller; this scan
                // always uses 0.
                MediaLibraryService.Companion.startCloudScan(ctx, NGMediaStore.SourceType.Dropbox, 0);
                Bundle params = new Bundle();
                params.putString("group_id", "Dropbox");
                App.logEventWithParams(ctx, "join_group", params);
            }
            finish();
        }
    }
}
