package com.valreVel.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that, while held down, calls its RepeatListener every interval milliseconds.
 * A final call with repeat count -1 marks the release.
 */
public class RepeatingImageButton extends ImageButton {

    private long startTime;
    private int repeatCount;
    private RepeatListener listener;
    private long interval = 500;

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        listener = l;
        this.interval = interval;
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(repeater);
            if (startTime != 0) {
                doRepeat(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            removeCallbacks(repeater);
            if (startTime != 0) {
                doRepeat(true);
                startTime = 0;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }

    public interface RepeatListener {
        /**
         * duration: milliseconds since the button was pressed; repeatcount: 0, 1, 2 ... while
         * held, -1 on release.
         */
        void onRepeat(android.view.View v, long duration, int repeatcount);
    }
}
