package com.valreVel.app.share;

import android.os.AsyncTask;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;

/**
 * Posts a "listens" Open Graph action for the shared item to the open Facebook session and hands
 * the response to the share screen.
 */
class PostTask extends AsyncTask<Void, Void, Response> {
	private final ShareActivity mActivity;

	PostTask(ShareActivity activity) {
		mActivity = activity;
	}

	@Override
	protected Response doInBackground(Void... params) {
		OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
		mActivity.populateOpenGraphAction(action);
		Request request = new Request(Session.getActiveSession(), "me/music.listens", null, HttpMethod.POST);
		request.setGraphObject(action);
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (response != null)
			mActivity.handlePostResponse(response);
	}
}
