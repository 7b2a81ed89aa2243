package com.valreVel.app.share;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valreVel.util.PreferenceHelper;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Trades the verifier the browser brought back for the user's access token and keeps it in the
 * preferences; a refusal switches Twitter off.
 */
class TwitterVerifierTask extends AsyncTask<String, Void, AccessToken> {
	private final ShareActivity mActivity;

	TwitterVerifierTask(ShareActivity activity) {
		mActivity = activity;
	}

	@Override
	protected AccessToken doInBackground(String... verifier) {
		if (mActivity.twitter == null || mActivity.requestToken == null)
			return null;
		try {
			return mActivity.twitter.getOAuthAccessToken(mActivity.requestToken, verifier[0]);
		} catch (TwitterException e) {
			Log.e("TwitterVerifierTask", "access token refused", e);
		} catch (RuntimeException e) {
			Log.e("TwitterVerifierTask", "access token failed", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(AccessToken accessToken) {
		if (accessToken == null) {
			mActivity.onTwitterCancelled();
			return;
		}
		Context context = mActivity.getApplicationContext();
		PreferenceHelper.putString(context, "twitter_user_token", accessToken.getToken());
		PreferenceHelper.putString(context, "twitter_user_secret", accessToken.getTokenSecret());
		mActivity.awaitingTwitterAuth = false;
		mActivity.requestToken = null;
		mActivity.updateShareFragment();
	}
}
