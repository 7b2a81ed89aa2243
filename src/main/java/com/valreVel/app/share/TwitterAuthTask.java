package com.valreVel.app.share;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Asks Twitter for a request token with the screen's callback URL and opens the sign-in page in the
 * browser; the browser comes back to the screen's onNewIntent. A refusal switches Twitter off.
 */
class TwitterAuthTask extends AsyncTask<Void, Void, RequestToken> {
	private final ShareActivity mActivity;
	private final Twitter mTwitter;
	private final String mCallbackUrl;

	TwitterAuthTask(ShareActivity activity) {
		mActivity = activity;
		mTwitter = activity.createTwitter(null);
		mCallbackUrl = activity.callbackUrl;
	}

	@Override
	protected RequestToken doInBackground(Void... params) {
		try {
			return mTwitter.getOAuthRequestToken(mCallbackUrl);
		} catch (TwitterException e) {
			Log.e("TwitterAuthTask", "request token refused", e);
		} catch (RuntimeException e) {
			Log.e("TwitterAuthTask", "request token failed", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(RequestToken token) {
		if (token == null) {
			mActivity.onTwitterCancelled();
			return;
		}
		mActivity.twitter = mTwitter;
		mActivity.requestToken = token;
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthenticationURL())));
	}
}
