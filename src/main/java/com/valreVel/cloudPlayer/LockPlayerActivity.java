/*
 * Shows the player over the lock screen with a clock that updates at each minute boundary, driven
 * by a UI message that reschedules itself. onResume either finishes, when a secure device is
 * already unlocked, or starts the tick. handleMessage2 updates the text and queues the next tick,
 * and onPause removes any pending tick so the clock stops while hidden.
 */
package com.valreVel.cloudPlayer;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Player shown above the lock screen with the current time.
 */
public class LockPlayerActivity extends BasePlayerActivity {

    public TextView timeText = null;

    @Override
    public int getLayoutResId() {
        return com.valreVel.androidPlayer.R.layout.activity_lock_player;
    }


    @Override
    public void onBackPressed() {
        // Back moves the activity to the background instead of finishing it.
        super.moveToBackground();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window win = getWindow();
        // The window flags and the dimmed system bars are set before super.onCreate, ahead of the
        // base class's setup.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // dim system bars
        View decorView = win.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        super.onCreate(savedInstanceState);
        timeText = (TextView) findViewById(com.valreVel.androidPlayer.R.id.lock_time);
    }

    @Override
    public void onPause() {
        // 643453: time update message
        uiHandler.removeMessages(643453);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // exit lock screen if a secure device is unlocked
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isDeviceSecure() && !keyguardManager.isDeviceLocked()) {
            // A secure device that is already unlocked has no lock screen to show over, so the
            // activity closes.
            finish();
        } else {
            sendUiMessage(643453);
        }
    }

    @Override
    public boolean handleMessage2(Message msg) {
        Context context = getApplicationContext();
        if (msg.what == 643453) {
            Calendar now = Calendar.getInstance();
            String short_date = DateUtils.formatDateTime(context, now.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
            int space;
            // Keeps only the text before the first space, dropping any suffix such as an AM/PM
            // marker. "9:41 AM" becomes "9:41", and text with no space is used whole.
            String date = ((space = short_date.indexOf(' ')) != -1 ? short_date.substring(0, space) : short_date);
            timeText.setText(date);
            // The next tick lands on the start of the next minute. At 10:15:42.300 this adds a
            // minute to reach 10:16:42.300, then zeroes the seconds and milliseconds to give
            // 10:16:00.000, about 17.7 s away.
            now.setTimeInMillis(now.getTimeInMillis() + 60000);
            now.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.SECOND, 0);
            long start = now.getTimeInMillis();
            sendUiMessageDelayed(643453, start - System.currentTimeMillis());
            return true;
        }
        return super.handleMessage2(msg);
    }
}
