package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valreVel.sync.SyncService;

/**
 * AirSync pairing: tells how to pair with the desktop app and starts AirSync where it is unlocked. "continue" goes to
 * the screen named in "returnLocationExtra" (a class name of this package), or just closes.
 */
public class PairingActivity extends Activity {
    private static final String TAG = "PairingActivity";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.airsync_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(SyncService.hasPaired(this) ? R.string.pairing_paired_message : R.string.pairing_message);
        layout.addView(message);
        Button done = new Button(this);
        done.setText(R.string.continue_label);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLocation();
            }
        });
        layout.addView(done);
        setContentView(layout);
        // AirSync runs only where the pro key unlocks it (and the user has it on)
        if (SettingsUtils.getWifiSyncSetting(this)) {
            SyncService.start(this);
        }
    }

    private void returnToLocation() {
        String location = getIntent().getStringExtra("returnLocationExtra");
        if (location != null) {
            try {
                Intent intent = new Intent(this, Class.forName(location));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "no screen " + location, e);
            }
        }
        finish();
    }
}
