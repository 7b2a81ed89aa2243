package com.valreVel.app.share;

import androidx.fragment.app.Fragment;

/**
 * What the share fragment asks of its activity: post to the chosen services, save a changed choice
 * of services, or hand the item to another app.
 */
public interface ShareCallbacks {
	public void onShareFinished(Fragment fragment);

	public void onShareConfigChanged(Fragment sender, ShareActivity.ShareConfig oldConfig, ShareActivity.ShareConfig newConfig);

	public void onShareRequested(Fragment sender);
}
