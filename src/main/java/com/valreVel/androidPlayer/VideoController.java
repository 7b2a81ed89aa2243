/*
 * Plays one video URI and routes play, pause, seek and skip commands from an on-screen control bar
 * to the current renderer. That renderer is either a local VideoView-backed one or one chosen from
 * a renderer manager's list. A main-thread Handler runs progress updates and loading checks while
 * the controls show, and the seek bar, button and touch listeners all call the same few playback
 * methods. The activity is expected to forward its dialog callbacks, onPause, onResume,
 * onConfigurationChanged and onDestroy, so renderer searchers start and stop and the local
 * position is saved and restored. Resume positions are read and written through the content
 * resolver for URIs that support bookmarks.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valreVel.upnp.MediaRenderer;
import com.valreVel.upnp.MediaRendererDialog;
import com.valreVel.upnp.MediaRendererManager;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PathUtils;
import com.valreVel.util.StringUtils;
import com.valreVel.widget.MediaControls;
import com.valreVel.widget.RepeatingImageButton;

/**
 * Serves as the VideoView's error and completion listener, as the control bar's delegate told when
 * it shows or hides, and as the callback target handed to each renderer it activates.
 */
public class VideoController implements
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaControls.Delegate,
    MediaRenderer.Callbacks {

    private static final String TAG = "VideoController";
    /**
     * Extension checked in onError so that a matching error code on such a file gets the DRM
     * message instead of the generic one.
     */
    private static final String PYV_EXT = ".pyv";

    /**
     * Bookmarks at or above this many milliseconds (120000) make checkResume offer the resume
     * dialog instead of starting at once.
     */
    private static final int TWO_MINUTES = 2*60*1000;
    private static final int ONE_MINUTE = 60*1000;
    /**
     * Only videos at least this long (300000 ms) have their position saved by shouldBookmark.
     */
    private static final int FIVE_MINUTES = 5*60*1000;

    private static final int SAMSUNG_DRM_LICENSE_ERROR = -49;

    /**
     * Message codes for mHandler; each is handled on the thread that created the handler.
     */
    private static final int LOADING_CHECK        = 1;
    private static final int SHOW_PROGRESS        = 2;
    private static final int UPDATE_RENDERERS     = 3;
    private static final int SHOW_SEEKTIME        = 4;

    /**
     * Ids passed to Activity.showDialog; the activity routes them back through onCreateDialog and
     * onPrepareDialog.
     */
    private final int RENDERER_MENU_DIALOG = 1;
    private final int RESUME_DIALOG = 2;
    private final int ERROR_DIALOG = 3;

    /**
     * Resource ids read when ERROR_DIALOG is built; onError resets them before showing the dialog.
     */
    private int mErrorTitle = R.string.video_error_title;
    private int mErrorMessage = R.string.video_error_message;

    /**
     * True while the user drags the seek bar, which keeps SHOW_PROGRESS from moving the thumb
     * under the finger.
     */
    private boolean mSeeking = false;
    /**
     * Local position stored in onPause and restored by prepareControls; -1 means there is nothing
     * to restore.
     */
    private long mPositionWhenPaused = -1L;
    private boolean mWasPlayingWhenPaused = false;
    /**
     * Last positive duration, position and buffer percentage seen by setProgress, reused when the
     * renderer reports zero or less, for example before it is prepared.
     */
    private long mDuration = -1L;
    private long mPosition = 0L;
    private int mBufferPercent = 0;

    private final ContentResolver mContentResolver;
    private final Context mContext;
    private final Activity mActivity;
    private final Uri mUri;
    private final VideoView mVideoView;
    private final View mProgressView;
    private final TextView mSeekTimeView;
    private MediaRendererDialog mRendererMenu;
    private final MediaControls mMediaControls;
    private MediaRenderer mLocalRenderer = null;
    /**
     * Renderer that every playback command goes to; it starts as the local one and is swapped by
     * setActiveRenderer.
     */
    private MediaRenderer mCurrentRenderer = null;

    private MediaRendererManager mRendererManager = null;
    private String playingMimeType = null;

    /**
     * Set by checkResume when the user must pick a renderer, so setActiveRenderer proceeds even if
     * the current renderer is picked again.
     */
    private boolean forceSetRenderer = false;

    /**
     * Returning false leaves the touch unconsumed so the view still handles it; only the initial
     * down event toggles the controls.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_DOWN)
                toggleMediaControlsVisiblity();
            return false;
        }
    };

    private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isPlaying())
                pause();
            else {
                play();
                // Restarts the progress loop, since starting playback does not post SHOW_PROGRESS
                // by itself.
                mHandler.sendMessage(mHandler.obtainMessage(SHOW_PROGRESS));
            }
        }
    };

    private View.OnClickListener mRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rewind();
        }
    };

    private View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForward();
        }
    };

    /**
     * Fires repeatedly while the button is held, so each repeat steps another 5 seconds back.
     */
    private RepeatingImageButton.RepeatListener mRewindRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            rewind();
        }
    };

    private RepeatingImageButton.RepeatListener mFastForwardRepeatListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            fastForward();
        }
    };

    private View.OnClickListener mAirTwistListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.showDialog(RENDERER_MENU_DIALOG);
        }
    };

    /**
     * Handles a drag on the seek bar, treating progress as thousandths of the duration. The local
     * renderer is sought continuously while dragging; other renderers get a single seek on
     * release.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        boolean mLiveSeek;
        long mSeekPos;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mMediaControls.show(0);
            mSeeking = true;
            // -1 marks that the user has not moved the thumb, so releasing without dragging sends
            // no seek.
            mSeekPos = -1;
            // seek while dragging only on the local renderer
            mLiveSeek = "Local".equals(mCurrentRenderer.getType());
            // Stops the progress loop so it cannot overwrite the thumb; the seek time label
            // appears only after 200 ms of holding.
            mHandler.removeMessages(SHOW_PROGRESS);
            mSeekTimeView.setText("");
            mHandler.sendEmptyMessageDelayed(SHOW_SEEKTIME, 200);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if(fromuser) {
                long duration = mCurrentRenderer.duration();
                // Progress 250 with a 600000 ms video gives 150000 ms; multiplying before dividing
                // keeps precision, and the long duration widens the product to long.
                mSeekPos = ((progress * duration) /1000L);
                if (mLiveSeek) {
                    mCurrentRenderer.seek(mSeekPos);
                    setProgress();
                } else {
                    // Only the bar moves here; the real seek waits for onStopTrackingTouch.
                    mMediaControls.setProgress(mSeekPos, duration, 0);
                }
                mSeekTimeView.setText(StringUtils.stringForTime(mContext, mSeekPos));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mHandler.removeMessages(SHOW_SEEKTIME);
            mSeekTimeView.setVisibility(View.GONE);
            // Non-local renderers get one seek to the last dragged position, skipped if the thumb
            // never moved.
            if (!mLiveSeek && mSeekPos != -1) {
                mCurrentRenderer.seek(mSeekPos);
            }
            mSeeking = false;
            setProgress();
            showMediaControls();
            // Restarts the progress loop that onStartTrackingTouch stopped.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Created on the constructing thread, so its messages and the view calls they make run there;
     * onPause and onError clear every pending message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch(msg.what) {
            case LOADING_CHECK:
                // Polls every 250 ms until the renderer reports playing, then hides the loading
                // indicator; until then, or until onError, it stays visible.
                if(mCurrentRenderer.isPlaying())
                    mProgressView.setVisibility(View.GONE);
                else
                    sendMessageDelayed(obtainMessage(LOADING_CHECK), 250L);
                break;
            case SHOW_PROGRESS:
                // Runs only while not dragging, the controls are showing and the renderer is
                // playing; a failed check ends the loop until onShowing, playStateChanged, play, a
                // seek or a renderer switch posts it again.
                if(!mSeeking && mMediaControls.isShowing() && mCurrentRenderer.isPlaying()) {
                    pos = setProgress();
                    if(pos < mDuration) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay lands the next tick on the next whole second of playback: at
                        // 12345 ms it waits 655 ms. The loop stops once the position reaches the
                        // known duration.
                        sendMessageDelayed(msg, 1000L - (pos % 1000L));
                    }
                }
                break;
            case SHOW_SEEKTIME:
                mSeekTimeView.setVisibility(View.VISIBLE);
                break;
            // Posted by the renderer manager callbacks so the button update runs on the handler's
            // thread.
            case UPDATE_RENDERERS:
                updateRendererButton();
            }
        }
    };

    /**
     * Wires the views, builds the local renderer and control bar, and loads the video from
     * transcoderPath if given or else from uri. It then broadcasts a pause to the music service
     * and reads the saved bookmark; playback itself starts later through checkResume.
     */
    public VideoController(View rootView, Activity activity, Uri uri, String transcoderPath) {
        mContentResolver = activity.getContentResolver();
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mUri = uri;
        mVideoView = (VideoView)rootView.findViewById(R.id.surface_view);
        if (mVideoView != null)
            mVideoView.setOnTouchListener(mTouchListener);

        mProgressView = rootView.findViewById(R.id.progress_indicator);
        mSeekTimeView = (TextView)rootView.findViewById(R.id.seek_time);

        mRendererManager = ValreVelApplication.getInstance(activity).getRendererManager();
        Drawable icon = mContext.getResources().getDrawable(R.drawable.app_icon);
        mLocalRenderer = new VideoViewRenderer(mVideoView, icon);
        // The local renderer is current from the start, so every control works before any other
        // renderer is found.
        mCurrentRenderer = mLocalRenderer;

        mRendererMenu = new MediaRendererDialog(activity, mRendererManager);
        mRendererMenu.setOnClickListener(new MediaRendererDialog.OnClickListener() {
            @Override
            public void onClick(int which, MediaRenderer.Id r) {
                setActiveRenderer(r);
            }
        });

        // If this was a http/rtsp URI, try to show a progress indicator until the video loads
        String scheme = mUri.getScheme();
        // Only http and rtsp URIs keep the loading indicator and start the LOADING_CHECK poll;
        // other schemes hide it at once.
        if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(LOADING_CHECK), 250);
        }
        else
            mProgressView.setVisibility(View.GONE);

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        // A transcoder output path replaces the URI as the playback source, and its mime type
        // comes from the file extension instead of the content resolver.
        if (transcoderPath != null) {
            mVideoView.setVideoPath(transcoderPath);
            playingMimeType = PathUtils.getMimeTypeFromExtension(transcoderPath);
        }
        else  {
            mVideoView.setVideoURI(mUri);
            playingMimeType = activity.getContentResolver().getType(mUri);
            Log.d(TAG, "Uri " + mUri + " has mimetype " + playingMimeType);
        }
        Log.d(TAG, "Current video's mime type: " + playingMimeType);
        // The same mime type is passed to the menu here and in onPrepareDialog, and to
        // getRendererCount in updateRendererButton.
        mRendererMenu.update(mLocalRenderer.getId(), playingMimeType);
        mMediaControls = new MediaControls(mContext);
        if(rootView instanceof ViewGroup)
            mMediaControls.setAnchor((ViewGroup)rootView);

        mMediaControls.setPlayPauseListener(mPlayPauseListener);
        mMediaControls.setRewindListener(mRewindListener, mRewindRepeatListener);
        mMediaControls.setFastForwardListener(mFastForwardListener, mFastForwardRepeatListener);
        mMediaControls.setAirTwistListener(mAirTwistListener);
        mMediaControls.setSeekBarListener(mSeekListener);
        mMediaControls.setDelegate(this);
        mVideoView.requestFocus();

        // Sends a pause command on the music service command action before the video starts.
        Intent intent = new Intent("com.valreVel.androidPlayer.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);

        // Read only once; mBookmark is final, so a bookmark written later in onPause is not seen
        // by checkResume or the resume dialog in this instance.
        mBookmark = getBookmark();
    }

    /**
     * Builds the dialog for an id when the activity first asks for it; unknown ids yield null.
     */
    public Dialog onCreateDialog(int id) {
        AlertDialog result;
        switch (id) {
        case RENDERER_MENU_DIALOG:
            result = mRendererMenu.getDialog(mActivity);
            break;

        case RESUME_DIALOG: {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.resume_playing_title);
            // The bookmark in milliseconds is formatted as a time string by StringUtils and placed
            // in the message.
            builder.setMessage(String.format(mContext.getString(R.string.resume_playing_message),
                                             StringUtils.stringForTime(mContext, mBookmark)));
            // Cancelling the resume dialog goes to onCompletion rather than starting playback.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        VideoController.this.onCompletion();
                    }
                });
            builder.setPositiveButton(R.string.resume_playing_resume,
                                      new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Resume seeks to the saved position before starting; Restart starts without a
                    // seek.
                    mCurrentRenderer.seek(mBookmark);
                    mCurrentRenderer.start();
                }
            });
            builder.setNegativeButton(R.string.resume_playing_restart,
                                      new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentRenderer.start();
                }
            });
            result = builder.create();
            break;
        }

        case ERROR_DIALOG:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Uses the title and message fields that onError sets before calling showDialog.
                builder.setTitle(mErrorTitle);
                builder.setMessage(mErrorMessage);
                builder.setPositiveButton(R.string.button_ok,
                                          new DialogInterface.OnClickListener() {
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      VideoController.this.onCompletion();
                                                  }
                                              });
                result = builder.create();
                break;
            }
        default:
            result = null;
        }
        return result;
    }

    /**
     * Called by the main activity when a dialog is being prepared.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        // Refreshes the menu against the current mime type each time it is about to show, since
        // onCreateDialog builds it only once.
        switch(id) {
        case RENDERER_MENU_DIALOG:
            mRendererMenu.update(null, playingMimeType);
            break;

        default:
            break;
        }
    }

    /**
     * Starts playback in one of three ways: it forces the renderer menu, offers resume when a
     * bookmark of at least two minutes exists, or starts the current renderer at once. A bookmark
     * of 90000 ms is below TWO_MINUTES, so playback starts with no dialog.
     */
    public void checkResume(boolean selectRenderer) {
        if(selectRenderer) {
            forceSetRenderer = true;
            mActivity.showDialog(RENDERER_MENU_DIALOG);
        } else if(mBookmark != null && mBookmark >= TWO_MINUTES)
            mActivity.showDialog(RESUME_DIALOG);
        else
            mCurrentRenderer.start();
    }

    /**
     * Bookmarks are kept only for content URIs whose authority is dtmedia; every other URI skips
     * both the read and the write.
     */
    private static boolean uriSupportsBookmarks(Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        return (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)
                && "dtmedia".equalsIgnoreCase(authority));
    }

    /**
     * Allows a save only for videos at least five minutes long, and not when the stored bookmark
     * already equals the current position. A 4-minute clip returns false even with no bookmark.
     */
    private boolean shouldBookmark() {
        long duration = mCurrentRenderer.duration();
        long current = mCurrentRenderer.position();

        // Queries the resolver again rather than using mBookmark, so a value written earlier in
        // this session is compared.
        Long bookmark = getBookmark();
        if(duration >= FIVE_MINUTES
           && (bookmark == null || bookmark != current))
            return true;

        return false;
    }

    /**
     * Reads the LastPlayPosition column of the first row. It returns null when the URI does not
     * support bookmarks, the query returns no cursor or no row, or the provider throws
     * SQLiteException.
     */
    private Long getBookmark() {
        if (!uriSupportsBookmarks(mUri)) {
            Log.v(TAG, "video doesn't support bookmark");
            return null;
        }

        String[] projection = { "LastPlayPosition" };

        try {
            Cursor c = mContentResolver.query(mUri, projection, null, null, null);
            if(c != null) {
                try {
                    if(c.moveToFirst())
                        return new Long(c.getLong(0));
                } finally {
                    // Closes the cursor on both the return path and the fall-through path.
                    c.close();
                }
            }
        } catch (SQLiteException ignored) {}
        return null;
    }

    /**
     * Writes LastPlayPosition back through the resolver; security, SQLite and
     * unsupported-operation failures are ignored, so a provider that refuses the update does not
     * interrupt pausing.
     */
    private void setBookmark(Long bookmark) {
        if (!uriSupportsBookmarks(mUri)) {
            Log.v(TAG, "video doesn't support bookmarks");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("LastPlayPosition", bookmark);
        try
        {
            mContentResolver.update(mUri, values, null, null);
        }
        catch(SecurityException ignored) {}
        catch(SQLiteException ignored) {}
        catch(UnsupportedOperationException e) {}
    }

    /**
     * With a non-local renderer, a tap can show the controls but not hide them.
     */
    private void toggleMediaControlsVisiblity() {
        if ("Local".equals(mCurrentRenderer.getType()) || !mMediaControls.isShowing()) {
            if(mMediaControls.isShowing())
                mMediaControls.hide();
            else
                mMediaControls.show();
        }
    }

    /**
     * The local renderer uses the control bar's default show; other renderers call show(0), the
     * same call used when seeking starts.
     */
    private void showMediaControls() {
        if ("Local".equals(mCurrentRenderer.getType()))
            mMediaControls.show();
        else
            mMediaControls.show(0);
    }

    /**
     * Steps 5 seconds back, clamped at zero: 12000 ms goes to 7000, and 3000 goes to 0.
     */
    public void rewind() {
        if(mCurrentRenderer != null) {
            long pos = mCurrentRenderer.position();
            if(pos >= 5000)
                pos -= 5000;
            else
                pos = 0;
            mCurrentRenderer.seek(pos);
            setProgress();
            showMediaControls();
        }
    }

    /**
     * Does nothing if already playing; otherwise it starts playback and sets the play/pause button
     * state.
     */
    public void play() {
        if(mCurrentRenderer != null && !mCurrentRenderer.isPlaying()) {
            mCurrentRenderer.start();
            mMediaControls.setIsPlaying(true);
            showMediaControls();
        }
    }

    public void pause() {
        if(mCurrentRenderer != null && mCurrentRenderer.isPlaying()) {
            mCurrentRenderer.pause();
            mMediaControls.setIsPlaying(false);
            showMediaControls();
        }
    }

    public void stop() {
        if(mCurrentRenderer != null) {
            mCurrentRenderer.stop();
        }
    }

    /**
     * Skips 15 seconds ahead only if the target stays before the end. At 590000 of 600000 ms the
     * target 605000 is not below the duration, so no seek happens but the controls still show.
     */
    public void fastForward() {
        if(mCurrentRenderer != null) {
            long duration = mCurrentRenderer.duration();
            long pos = mCurrentRenderer.position() + 15000;
            if(pos < duration) {
                mCurrentRenderer.seek(pos);
                setProgress();
            }
            showMediaControls();
        }
    }

    public boolean isPlaying() {
        return (mCurrentRenderer != null && mCurrentRenderer.isPlaying());
    }

    /**
     * Pushes position, duration and buffer percentage into the control bar and returns the value
     * the control bar returns, which the SHOW_PROGRESS loop treats as the current position.
     * Non-positive readings fall back to the last good value, so a momentary 0 from the renderer
     * does not snap the bar back.
     */
    private long setProgress() {
        if (mCurrentRenderer == null)
            return 0;

        long position = mCurrentRenderer.position();
        if (position > 0)
            mPosition = position;
        else
            position = mPosition;
        // Position is capped by the duration recorded on an earlier call, before this call updates
        // mDuration.
        if (position > mDuration)
            position = mDuration;

        long duration = mCurrentRenderer.duration();
        if (duration > 0)
            mDuration = duration;
        else
            duration = mDuration;

        // Buffer percentage always comes from the local VideoView, even when another renderer is
        // current.
        int percent = mVideoView.getBufferPercentage();
        if (percent > 0)
            mBufferPercent = percent;
        else
            percent = mBufferPercent;

        return mMediaControls.setProgress(position, duration, percent);
    }

    /**
     * Clears pending handler work first so no update touches a stopping renderer. For the local
     * renderer it pauses, keeps the position for prepareControls, saves a bookmark if
     * shouldBookmark agrees, and stops playback; other renderers are left playing. The local
     * renderer is then withdrawn from the manager and searching ends until onResume.
     */
    public void onPause() {
        mHandler.removeCallbacksAndMessages(null);

        if ("Local".equals(mCurrentRenderer.getType())) {
            if(mCurrentRenderer.isPlaying()) {
                mCurrentRenderer.pause();
                mMediaControls.setIsPlaying(false);
            }
            mPositionWhenPaused = mCurrentRenderer.position();
            if(shouldBookmark())
                setBookmark(mPositionWhenPaused);
            mWasPlayingWhenPaused = true;
            setProgress();
            mCurrentRenderer.stop();
        }

        mRendererManager.remove(mLocalRenderer.getType(), mLocalRenderer.getUUID());
        mRendererManager.removeListener(mRendererManagerCallbacks);
        mRendererManager.stopSearchers(mActivity);
    }

    /**
     * After onPause the stopped local VideoView needs its source set again and the saved position
     * sought before it can play; non-local renderers only need the button synced to their play
     * state.
     */
    private void prepareControls() {
        if ("Local".equals(mCurrentRenderer.getType())) {
            if (mPositionWhenPaused >= 0) {
                mCurrentRenderer.setDataSource(mContext, mUri.toString());
                mCurrentRenderer.seek(mPositionWhenPaused);
                mPositionWhenPaused = -1;
            }
            if (mWasPlayingWhenPaused) {
                mMediaControls.show(0);
            }
        }
        else {
            if (mCurrentRenderer != null)
                mMediaControls.setIsPlaying(mCurrentRenderer.isPlaying());
        }
    }

    public void onConfigurationChanged() {
        prepareControls();
    }

    /**
     * Reverses onPause by re-registering the local renderer and the listener before the searchers
     * start.
     */
    public void onResume() {
        mRendererManager.add(mLocalRenderer);
        prepareControls();
        mRendererManager.addListener(mRendererManagerCallbacks);
        mRendererManager.startSearchers(mActivity);
        updateRendererButton();
    }

    /**
     * Stops all handler work and hides the loading indicator. Only MEDIA_ERROR_UNKNOWN shows the
     * error dialog and returns true; any other code returns false, which leaves the VideoView's
     * own error handling to run.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mHandler.removeCallbacksAndMessages(null);
        mProgressView.setVisibility(View.GONE);
        boolean showErrorDialog = false;

        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            showErrorDialog = true;
            mErrorTitle = R.string.video_error_title;
            mErrorMessage = R.string.video_error_message;

            // Check for Samsung DRM error
            if (mUri.isAbsolute() && mUri.getScheme().equals("file")) {
                String path = mUri.getPath();
                if (path != null && path.endsWith(PYV_EXT)) {
                    if (extra == SAMSUNG_DRM_LICENSE_ERROR) {
                        mErrorMessage = R.string.video_error_drm_message;
                    }
                }
            }

            mActivity.showDialog(ERROR_DIALOG);
        }

        return showErrorDialog;
    }

    public void onCompletion() {
    }

    /**
     * Routes VideoView completion to the no-argument onCompletion, which the dialogs also call.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletion();
    }

    /**
     * The control bar appearing starts the progress loop and hiding stops it, so SHOW_PROGRESS
     * runs only while the bar is visible.
     */
    @Override
    public void onShowing(MediaControls mc) {
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_PROGRESS));
    }

    @Override
    public void onHiding(MediaControls mc) {
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    /**
     * Switching carries the position across: the old renderer's position is read before it stops,
     * then sought on the new one after its source is set. Picking the current renderer again does
     * nothing unless forceSetRenderer is set; then pos stays -1 and playback restarts with no
     * seek.
     */
    public void setActiveRenderer(MediaRenderer.Id id) {
        long pos = -1;
        if(mCurrentRenderer.getId().equals(id)) {
            if(!forceSetRenderer)
                return; // This is already the current renderer.
        }
        else {
            pos = mCurrentRenderer.position();
            mCurrentRenderer.stop();
        }
        forceSetRenderer = false;
        mCurrentRenderer.deactivate();
        mCurrentRenderer = mRendererManager.getRenderer(id);
        mCurrentRenderer.activate(mContext, this);
        Log.d(TAG, "Renderer changed, setting datasource: " + mUri);
        mCurrentRenderer.setDataSource(mContext, mUri.toString());
        // If the music service's active renderer is the one just chosen, the service is moved to
        // its local renderer and paused.
        if (MusicUtils.sService != null) {
            MediaRenderer.Id musicRenderer = MusicUtils.sService.getActiveRenderer();
            if (musicRenderer.equals(id)) {
                MusicUtils.sService.useLocalRenderer();
                MusicUtils.sService.pause();
            }
        }
        if(pos != -1)
            mCurrentRenderer.seek(pos);
        mCurrentRenderer.start();
        mRendererMenu.update(id, playingMimeType);
        updateRendererButton();

        showMediaControls();
        setProgress();
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_PROGRESS));
    }

    private void updateRendererButton() {
        // The play-to button shows only when the setting is on, Wi-Fi is connected and more than
        // one renderer is counted for the mime type; it is marked active when a non-local renderer
        // is current.
        int count = mRendererManager.getRendererCount(playingMimeType);
        boolean playTo = false;
        if (mActivity != null)
            playTo = SettingsActivity.getTwistToSetting(mActivity) && NetUtils.isWifiConnected(mActivity);

        if(playTo && count > 1) {
            Log.d(TAG, "some renderers");
            mMediaControls.setAirTwistVisible(true);
            if ("Local".equals(mCurrentRenderer.getType()))
                mMediaControls.setAirTwistActive(false);
            else
                mMediaControls.setAirTwistActive(true);
        }
        else {
            Log.d(TAG, "no renderers");
            mMediaControls.setAirTwistVisible(false);
        }
    }

    /**
     * Stops whichever renderer is current, non-local ones included, and dismisses the menu.
     */
    public void onDestroy() {
        mCurrentRenderer.stop();
        mRendererMenu.dismiss();
    }

    @Override
    public void metadataChanged() {
    }

    /**
     * A renderer reporting that its track ended closes the activity.
     */
    @Override
    public void trackEnded() {
        if (mActivity != null)
            mActivity.finish();
    }

    /**
     * Any play-state change restarts the progress loop; the handler's checks decide whether it
     * keeps running.
     */
    @Override
    public void playStateChanged(boolean playing) {
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Changes to the renderer list refresh the menu directly and post UPDATE_RENDERERS so the
     * button is updated on the handler's thread.
     */
    MediaRendererManager.Callbacks mRendererManagerCallbacks = new MediaRendererManager.Callbacks() {
        @Override
        public void rendererAdded(MediaRenderer r) {
            mHandler.sendEmptyMessage(UPDATE_RENDERERS);
            mRendererMenu.refresh();
        }

        @Override
        public void rendererRemoved(MediaRenderer r) {
            mHandler.sendEmptyMessage(UPDATE_RENDERERS);
            mRendererMenu.refresh();
        }

        @Override
        public void rendererStateChange(MediaRenderer r, String var, String value) {
            mHandler.sendEmptyMessage(UPDATE_RENDERERS);
            mRendererMenu.refresh();
        }
    };

    /**
     * Adapts the VideoView to the renderer interface with type Local, which every Local check in
     * the controller relies on; it accepts every mime type.
     */
    public static class VideoViewRenderer extends MediaRenderer.Base {
        private VideoView view;
        private String path = null;

        public VideoViewRenderer(VideoView view, Drawable icon) {
            super("LocalVideo", "Android Player", "Local");
            this.view = view;
            this.icon = icon;
        }

        @Override
        public boolean isPlaying() {
            return view.isPlaying();
        }

        @Override
        public void start() {
            view.start();
        }

        @Override
        public void pause() {
            view.pause();
        }

        @Override
        public long seek(long position) {
            // The cast to int narrows the position for VideoView.seekTo; the requested value is
            // returned as given.
            view.seekTo((int)position);
            return position;
        }

        @Override
        public void setDataSource(Context c, String uri) {
            // Also kept as the path that getDataSource returns.
            view.setVideoURI(Uri.parse(uri));
            path = uri;
        }

        @Override
        public String getDataSource() {
            return path;
        }

        @Override
        public long duration() {
            return view.getDuration();
        }

        @Override
        public long position() {
            return view.getCurrentPosition();
        }

        /**
         * stopPlayback releases the player, which is why prepareControls sets the source again
         * after onPause.
         */
        @Override
        public void stop() {
            view.stopPlayback();
        }

        @Override
        public boolean supportsMimeType(String mimeType) {
            return true;
        }
    }

    /**
     * Saved position in milliseconds, read once by the constructor, or null when none is
     * available; used by checkResume and the resume dialog.
     */
    final Long mBookmark;
}
