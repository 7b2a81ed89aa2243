package com.valreVel.androidPlayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The older version's video player: plays the video that its intent names (data and type).
 */
public class VideoPlaybackActivity extends Activity {
    private static final String TAG = "VideoPlaybackActivity";

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        Uri uri = getIntent().getData();
        Log.d(TAG, "playing " + uri + " (" + getIntent().getType() + ")");
        if (uri == null) {
            finish();
            return;
        }
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }
}
