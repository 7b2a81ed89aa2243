package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The older version's now playing screen: the current track of MediaPlaybackService and its
 * controls (the service's command broadcasts). It follows the service's metachanged and
 * playstatechanged broadcasts.
 */
public class MediaPlaybackActivity extends Activity implements ServiceConnection {

    private TextView mTrackName;
    private TextView mArtistName;
    private TextView mAlbumName;
    private Button mPauseButton;

    /**
     * Shown when the store cannot take a purchase on this device.
     */
    public static AlertDialog buildNonAudioVolumeDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.android_market_error_title)
                .setMessage(R.string.android_market_error_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTrackName = new TextView(this);
        mArtistName = new TextView(this);
        mAlbumName = new TextView(this);
        layout.addView(mTrackName);
        layout.addView(mArtistName);
        layout.addView(mAlbumName);
        LinearLayout controls = new LinearLayout(this);
        controls.addView(commandButton("\u23EE", "previous"));
        mPauseButton = commandButton("", "togglepause");
        controls.addView(mPauseButton);
        controls.addView(commandButton("\u23ED", "next"));
        layout.addView(controls);
        setContentView(layout);
    }

    private Button commandButton(String label, final String command) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("com.valreVel.androidPlayer.musicservicecommand." + command).setPackage(getPackageName()));
            }
        });
        return b;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction("com.valreVel.androidPlayer.metachanged");
        f.addAction("com.valreVel.androidPlayer.playstatechanged");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mStatusListener, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStatusListener, f);
        }
        MusicUtils.bindToService(this, this);
    }

    @Override
    public void onStop() {
        unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        updateTrackInfo();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTrackInfo();
        }
    };

    private void updateTrackInfo() {
        MediaPlaybackService service = MusicUtils.sService;
        if (service == null) {
            return;
        }
        mTrackName.setText(service.getCurrentTitle());
        mArtistName.setText(service.getCurrentArtist());
        mAlbumName.setText(service.getCurrentAlbum());
        mPauseButton.setText(service.isPlaying() ? "\u23F8" : "\u25B6");
    }
}
