package com.valreVel.app.share;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Hands the Facebook session's state changes to the share screen.
 */
class SessionStatusListener implements Session.StatusCallback {
	private final ShareActivity mActivity;

	SessionStatusListener(ShareActivity activity) {
		mActivity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		mActivity.onSessionStateChanged(session, state, exception);
	}
}
