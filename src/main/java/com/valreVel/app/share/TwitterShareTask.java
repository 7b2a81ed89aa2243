package com.valreVel.app.share;

import android.os.AsyncTask;
import android.util.Log;

import com.valreVel.widget.ShareStrings;
import com.valreVel.widget.Toaster;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Tweets the shared item's name with its listen link from the signed-in account.
 */
class TwitterShareTask extends AsyncTask<Void, Void, Boolean> {
	private final ShareActivity mActivity;
	private final Twitter mTwitter;
	private final String mStatus;

	TwitterShareTask(ShareActivity activity) {
		mActivity = activity;
		mTwitter = activity.twitter;
		String link = activity.buildListenUrl();
		mStatus = link == null ? activity.shareItem.mName : activity.shareItem.mName + " " + link;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mTwitter == null || mStatus == null)
			return false;
		try {
			mTwitter.updateStatus(mStatus);
			return true;
		} catch (TwitterException e) {
			Log.e("TwitterShareTask", "tweet refused", e);
		} catch (RuntimeException e) {
			Log.e("TwitterShareTask", "tweet failed", e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean posted) {
		Toaster.show(mActivity.getApplicationContext(), posted ? ShareStrings.share_success : ShareStrings.error_generic);
	}
}
