package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * The older version's video player: plays the video that its intent names (data and type) through
 * a VideoController, which also offers the renderers it can be sent to.
 */
public class VideoPlaybackActivity extends Activity {
    private static final String TAG = "VideoPlaybackActivity";

    private VideoController mController;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Uri uri = getIntent().getData();
        Log.d(TAG, "playing " + uri + " (" + getIntent().getType() + ")");
        if (uri == null) {
            finish();
            return;
        }
        setContentView(R.layout.video_playback);
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mController = new VideoController(root, this, uri, null);
        mController.checkResume(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mController != null) {
            mController.onPause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mController != null) {
            mController.onConfigurationChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return mController != null ? mController.onCreateDialog(id) : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (mController != null) {
            mController.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }
}
