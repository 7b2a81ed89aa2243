/*
 * Shows playback controls over an anchor ViewGroup by adding itself to the anchor on show and
 * removing itself on hide. setAnchor, or inflation from XML, fills in the buttons, progress bar
 * and time labels, and any of them may be absent. For that reason every setter first checks its
 * view for null. Touches, trackball moves and most keys call show, which restarts a delayed
 * FADE_OUT message on mHandler. When that message arrives, hide runs. The Delegate hears onShowing
 * before the view is added and onHiding before it is removed.
 */
package com.valreVel.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valreVel.androidPlayer.R;
import com.valreVel.util.StringUtils;

/**
 * A view containing controls for a MediaPlayer. Typically contains the buttons like "Play/Pause", "Rewind",
 * "Fast Forward", a progress bar and the current and total time.
 */
public class MediaControls extends RelativeLayout {
    private static final String TAG = "MediaControls";
    /**
     * Milliseconds the controls stay visible after the last interaction before the fade-out
     * message hides them.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Only this message code is posted, so removeMessages(FADE_OUT) cancels any pending hide.
     */
    private static final int FADE_OUT = 1;

    public interface Delegate {
        public void onShowing(MediaControls controls);

        public void onHiding(MediaControls controls);
    }

    private RepeatingImageButton mRewindButton;
    private ImageView mPlayPauseButton;
    private RepeatingImageButton mFastForwardButton;
    private ImageView mAirTwistButton;
    private ProgressBar mProgressBar;
    private TextView mEndTime, mCurrentTime;
    private Context mContext;
    private ViewGroup mAnchor;
    private Delegate mDelegate;
    /**
     * True while this view is attached to mAnchor; it lets show add the view and hide remove it
     * only once.
     */
    private boolean mShowing;

    public MediaControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
    }

    @Override
    public void onFinishInflate()
    {
    	// When built from XML the children already exist, so the controls can be looked up here
    	// without setAnchor.
    	initControllerView();
    }
    
    public MediaControls(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Replaces all children with a fresh inflation, so listeners set before this call were on
     * discarded views and must be set again afterwards. The bottom-alignment rule only takes
     * effect when the anchor is a RelativeLayout.
     */
    public void setAnchor(ViewGroup anchor) {
        mAnchor = anchor;

        removeAllViews();
        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.media_controller, this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams(lp);
		
        initControllerView();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    private void initControllerView() {
        // A missing id leaves a field null, and the setters below then skip that control. Every
        // button shares mTouchListener, so pressing any of them keeps the controls up.
        mRewindButton = (RepeatingImageButton) findViewById(R.id.rewind);
        if (mRewindButton != null) {
            mRewindButton.setOnTouchListener(mTouchListener);
        }
        mPlayPauseButton = (ImageView) findViewById(R.id.playpause);
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setOnTouchListener(mTouchListener);
        }
        mFastForwardButton = (RepeatingImageButton) findViewById(R.id.fastforward);
        if (mFastForwardButton != null) {
            mFastForwardButton.setOnTouchListener(mTouchListener);
        }

        mAirTwistButton = (ImageView) findViewById(R.id.airtwist);
        if (mAirTwistButton != null) {
            mAirTwistButton.setOnTouchListener(mTouchListener);
        }

        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        if (mProgressBar != null) {
            // Progress is kept on a 0 to 1000 scale, which setProgress relies on.
            mProgressBar.setMax(1000);
        }

        mEndTime = (TextView) findViewById(R.id.time_total);
        mCurrentTime = (TextView) findViewById(R.id.time_current);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Lets child views take focus first, so show can move focus to the play/pause button.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

    }

    public void setRewindListener(OnClickListener l, RepeatingImageButton.RepeatListener rl) {
        if (mRewindButton != null) {
            mRewindButton.setOnClickListener(l);
            // Both listeners go on the same button; without a rewind control in the layout,
            // neither is set.
            mRewindButton.setRepeatListener(rl, 260);
        }
    }

    public void setPlayPauseListener(OnClickListener l) {
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setOnClickListener(l);
        }
    }

    public void setFastForwardListener(OnClickListener l, RepeatingImageButton.RepeatListener rl) {
        if (mFastForwardButton != null) {
            mFastForwardButton.setOnClickListener(l);
            mFastForwardButton.setRepeatListener(rl, 260);
        }
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener l) {
        // Only a SeekBar reports user drags, so a plain ProgressBar gets no listener.
        if (mProgressBar != null && mProgressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgressBar;
            seeker.setOnSeekBarChangeListener(l);
        }
    }

    public void setAirTwistListener(OnClickListener l) {
        if (mAirTwistButton != null) {
            mAirTwistButton.setOnClickListener(l);
        }
    }

    public void setAirTwistVisible(boolean visible) {
        if (mAirTwistButton != null) {
            mAirTwistButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAirTwistActive(boolean active) {
        if (mAirTwistButton != null) {
            if (active) {
                mAirTwistButton.setImageResource(R.drawable.airtwist_blue_button);
            } else {
                mAirTwistButton.setImageResource(R.drawable.airtwist_button);
            }
        }
    }

    public void setIsPlaying(boolean playing) {
        if (mPlayPauseButton != null) {
	        if ( playing ) {
	            mPlayPauseButton.setImageResource(R.drawable.movie_pause);
	        } else {
	            mPlayPauseButton.setImageResource(R.drawable.movie_play);
	        }
        }
    }

    /**
     * On down, a timeout of 0 cancels any pending fade, so the controls stay while the finger is
     * held. On up, the default 3000 ms timer is armed again.
     */
    private void handleTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            show(0); // show until up
        } else if (action == MotionEvent.ACTION_UP) {
            show();
        }
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            handleTouchEvent(event);
            // Returning false leaves the touch to the button itself, so its click listener still
            // fires.
            return false;
        }
    };

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Only the first call notifies the delegate, attaches the view and moves focus; later calls
     * just reset the timer. With no anchor nothing is attached, and hide later does nothing
     * because mShowing stays false.
     */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null) {
            if (mDelegate != null) {
                mDelegate.onShowing(this);
            }

            mAnchor.addView(this);

            requestFocus();

            if (mPlayPauseButton != null) {
                mPlayPauseButton.requestFocus();
            }

            mShowing = true;
        }

        // Any earlier fade is dropped before a new one is queued, so only the latest timeout
        // counts.
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so hide
     * runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
            }
        }
    };

    /**
     * Does nothing when not showing. A fade message that is still pending after an explicit hide
     * just calls this again, which is harmless.
     */
    public void hide() {
        if (mShowing) {
            if (mDelegate != null) {
                mDelegate.onHiding(this);
            }

            if (mAnchor != null) {
                mAnchor.removeView(this);
            }

            mShowing = false;
        }
    }

    /**
     * Set the view's current progress. This progress is shown in the
     * time fields and the seek bar.
     *
     * @param position The current position
     * @param duration The total duration
     * @param buffer A value between 0 and 100, representing the
     *               buffer percentage
     *
     * @return The current position
     */
    public long setProgress(long position, long duration, int buffer) {
        if (mProgressBar != null) {
            // Example: position 30000 and duration 120000 give 1000*30000/120000 = 250, a quarter
            // of the bar. Multiplying before dividing keeps that precision. A duration of 0 leaves
            // the bar unchanged rather than dividing by zero.
            if (duration > 0) {
                long pos = 1000 * position / duration;
                mProgressBar.setProgress((int) pos);
            }
            // The buffer percentage is mapped onto the 0 to 1000 scale; for example, 45 becomes
            // 450.
            mProgressBar.setSecondaryProgress(buffer * 10);
        }

        if (mEndTime != null) {
            mEndTime.setText(StringUtils.stringForTime(mContext,duration));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(StringUtils.stringForTime(mContext,position));
        }

        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouchEvent(event);
        // Consumes touches on the background so they do not reach views underneath, while still
        // extending visibility.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        int keyCode = event.getKeyCode();
        // The first down of play/pause, headset-hook or space keys, and any stop key event, are
        // consumed here without resetting the timer. Repeats and up events of the play/pause keys
        // fall through to the last branch.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE)) {
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys pass through without extending the visible time.
            result = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Both the down and the up event land here, and the second hide is a no-op.
            hide();
            result = true;
        } else {
            // Any other key keeps the controls up for the default time, then goes through normal
            // dispatch.
            show(sDefaultTimeout);
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables rewind, play/pause, fast-forward and the progress bar together; the
        // AirTwist button keeps its current state.
        super.setEnabled(enabled);
        if (mRewindButton != null) {
            mRewindButton.setEnabled(enabled);
        }
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setEnabled(enabled);
        }
        if (mFastForwardButton != null) {
            mFastForwardButton.setEnabled(enabled);
        }
        if (mProgressBar != null) {
            mProgressBar.setEnabled(enabled);
        }
    }
}
