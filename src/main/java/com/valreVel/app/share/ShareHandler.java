package com.valreVel.app.share;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Given to the share fragment when the screen is to close; the fragment sends it a message once it
 * is done, and the activity then goes back for real.
 */
class ShareHandler extends Handler {
	private final WeakReference<ShareActivity> mActivity;

	ShareHandler(ShareActivity activity) {
		super(Looper.getMainLooper());
		mActivity = new WeakReference<ShareActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		ShareActivity activity = mActivity.get();
		if (activity != null && !activity.isFinishing())
			activity.callSuperOnBackPressed();
	}
}
