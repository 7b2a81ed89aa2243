/*
 * Base activity for podcast screens. It prompts for feed credentials, offers per-podcast menu
 * actions and starts podcast playback. Subscribe, unsubscribe, credential and download requests
 * are sent as Intents to PodcastUpdateService. Marking episodes listened and playing an episode
 * are posted as messages and carried out later in handleMessage2. Credential prompts come from a
 * local broadcast that is only listened to between onResume and onPause, so they appear only while
 * the activity is in the foreground.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.widget.BottomSheetMenu;

import java.util.ArrayList;

public class PodcastBaseActivity extends BasePlayerActivity implements BottomSheetMenu.Listener {
	/**
	 * Handles only the auth_required action. The ids default to -1 when an extra is absent.
	 */
	public BroadcastReceiver authRequiredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.valreVel.podcast.auth_required".equals(intent.getAction())) {
			 long podcastId = intent.getLongExtra("podcast_id", -1);
			 long episodeId = intent.getLongExtra("episode_id", -1);
			 String title = intent.getStringExtra("podcast_title");
			 // The "username" extra is passed on as the status. When it is non-empty,
			 // showCredentialsDialog shows the invalid-credentials message in red instead of the
			 // plain prompt.
			 String status = intent.getStringExtra("username");
			 onAuthRequired(PodcastBaseActivity.this, podcastId, episodeId, title, status);
			}
		}
	};

	public static class AuthDialogFragment extends DTAlertDialogFragment {
		/**
		 * An episode id of -1 is not stored at all. onPositiveClicked reads the missing argument
		 * back as -1 and so chooses the feed-update action.
		 */
		public AuthDialogFragment setPodcastAndEpisode(long podcastId, long episodeId) {
			putLongArg("PodcastId", podcastId);
			if (episodeId != -1)
				putLongArg("EpisodeId", episodeId);
			return this;
		}

		@Override
		public void onPositiveClicked() {
			Context context = getActivity();
			// The fragment may no longer be attached to an activity, and in that case the click
			// does nothing.
			if (context == null)
				return;
			context = context.getApplicationContext();
			long podcastId = getLongArg("PodcastId", -1);
			long episodeId = getLongArg("EpisodeId", -1);
			Intent intent = new Intent(context, PodcastUpdateService.class);
			intent.putExtra("podcast_id", podcastId);
			intent.putExtra("username", getEditTextValue(R.id.username));
			intent.putExtra("password", getEditTextValue(R.id.password));
			// With an episode id the entered credentials go with a download request for that
			// episode; without one they go with an update of the whole feed.
			if (episodeId != -1) {
				intent.setAction("com.valreVel.podcast.download_episode");
				intent.putExtra("episode_id", episodeId);
			} else {
				intent.setAction("com.valreVel.podcast.update_feed");
			}
			context.startService(intent);
		}
	}

	public static void onAuthRequired(PodcastBaseActivity activity, long podcastId, long episodeId,
	                                   String title, String status) {
		activity.showCredentialsDialog(podcastId, episodeId, title, status);
	}

	public final void showCredentialsDialog(long podcastId, long episodeId, String title, String message) {
		FragmentManager fm = getSupportFragmentManager();
		// Checks the tag first, so a second auth broadcast while the dialog is open does not stack
		// another dialog.
		if (fm.findFragmentByTag("CredentialsDialog") != null) {
			android.util.Log.d("PodcastBaseActivity", "onCredentialsRequested: already displaying dialog");
			return;
		}
		DTAlertDialogFragment dialog = new AuthDialogFragment()
			.setPodcastAndEpisode(podcastId, episodeId)
			.setCustomView(R.layout.dialog_credentials)
			.setPositiveTextId(R.string.save).setTitle(title);
		// An empty or null message means credentials are needed for the first time. Otherwise the
		// message is shown under the invalid-credentials text.
		if (TextUtils.isEmpty(message)) {
			dialog.setMessageId(R.string.podcast_auth_required);
		} else {
			dialog.setMessageId(R.string.invalid_credentials);
			dialog.setMessageColor(Color.RED);
			dialog.setText(message);
		}
		dialog.show(fm, "CredentialsDialog");
	}

	public void markEpisodeListened(long podcastId) {
		// Posted as message 12400; the actual database update happens in handleMessage2.
		postMessageWithObject(12400, podcastId);
	}

	public void showPodcastMenu(long podcastId, String podcastTitle, int mediaType) {
		Bundle extra = new Bundle();
		extra.putString("title", podcastTitle);
		extra.putLong("podcastId", podcastId);
		BottomSheetMenu sheet = BottomSheetMenu.createList(R.menu.podcast_option)
			.setIconId(R.drawable.ic_rss_feed_white_24dp)
			.setMenuTitle(podcastTitle)
			.setExtraBundle(extra);
		// Bit 0x1000 picks which of Remove and Unsubscribe is hidden, and a clear 0x2000 bit hides
		// mark-all-listened. For example, 0x3000 keeps Unsubscribe and mark-all-listened and hides
		// Remove.
		if ((mediaType & 0x1000) != 0)
			sheet.addRemovedItem(R.id.menu_remove);
		else
			sheet.addRemovedItem(R.id.menu_unsubscribe);
		if ((mediaType & 0x2000) == 0)
			sheet.addRemovedItem(R.id.menu_mark_all_listened);
		sheet.show(getSupportFragmentManager(), "PodcastMenu");
	}


	public void playEpisode(long episodeId) {
		postMessageWithObject(12401, episodeId);
		App.logEvent(getApplicationContext(), "dt_podcast_play");
	}

	public void showRemoveDialog(long podcastId, String title) {
		UnsubscribeDialogFragment.newInstance(podcastId)
			.setMessage(getString(R.string.podcast_remove_prompt, title))
			.setNegativeTextId(R.string.cancel)
			.setPositiveTextId(R.string.remove)
			.show(getSupportFragmentManager(), "RemoveDialog");
	}

	/**
	 * Used by both the remove and the unsubscribe prompts. Either way the positive button sends
	 * the same unsubscribe action.
	 */
	public static class UnsubscribeDialogFragment extends DTAlertDialogFragment {
		public static UnsubscribeDialogFragment newInstance(long podcastId) {
			UnsubscribeDialogFragment fragment = new UnsubscribeDialogFragment();
			fragment.putLongArg("PodcastId", podcastId);
			return fragment;
		}

		@Override
		public void onPositiveClicked() {
			Context context = getActivity();
			if (context == null)
				return;
			context =  context.getApplicationContext();
			long podcastId = getLongArg("PodcastId", -1);
			Intent intent = new Intent(context, PodcastUpdateService.class);
			intent.setAction("com.valreVel.podcast.unsubscribe");
			intent.putExtra("podcast_id", podcastId);
			context.startService(intent);
		}
	}

	public void subscribePodcast(long podcastId) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, PodcastUpdateService.class);
		intent.setAction("com.valreVel.podcast.subscribe");
		intent.putExtra("podcast_id", podcastId);
		context.startService(intent);
		App.logEvent(context, "dt_podcast_subscribe");

		// The subscribe request is sent first, and the notification permission is asked only when
		// shouldRequestNotificationPermission says so.
		if (shouldRequestNotificationPermission())
			requestNotificationPermission();
	}

	public void subscribeToUrl(String url) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, PodcastUpdateService.class);
		intent.setAction("com.valreVel.podcast.subscribe");
		intent.putExtra("podcast_url", url);
		context.startService(intent);
		App.logEvent(context, "dt_podcast_subscribe");

		if (shouldRequestNotificationPermission())
			requestNotificationPermission();
	}

	public void showUnsubscribeDialog(long podcastId, String title) {
		UnsubscribeDialogFragment.newInstance(podcastId)
			.setMessage(getString(R.string.podcast_unsubscribe_prompt, title))
			.setNegativeTextId(R.string.cancel)
			.setPositiveTextId(R.string.unsubscribe)
			.show(getSupportFragmentManager(), "UnsubscribeDialog");
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so no auth prompt is raised
		// while the activity is paused.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authRequiredReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valreVel.podcast.auth_required");
		LocalBroadcastManager.getInstance(context).registerReceiver(authRequiredReceiver, filter);
	}

	@Override
	public boolean handleMessage2(Message msg) {
		Context context = getApplicationContext();
		switch (msg.what) {
		case 12400: {
			Long podcastId = (Long)msg.obj;
			ContentValues values = new ContentValues(2);
			// Setting both positions to Long.MAX_VALUE for every episode of the podcast puts them
			// past any real position, and that marks them all as listened.
			values.put("LastPlayPosition", Long.MAX_VALUE);
			values.put("FurthestPlayPosition", Long.MAX_VALUE);
			Uri episodes = NGPodcastStore.Episode.getPodcastEpisodesUri(podcastId);
			context.getContentResolver().update(episodes, values, null, null);
			break;
		}

		case 12401: {
			Long episodeId = (Long)msg.obj;
			String sort = PodcastEpisodesFragment.getSortOrder(context, episodeId);
			Uri episodes = NGPodcastStore.Episode.getPodcastEpisodesUri(episodeId);
			// Tries three queries in turn, each only if the last found nothing: unlistened
			// episodes that have a Location, then any unlistened episodes, then every episode. All
			// use the same sort order.
			ArrayList episodeList = ContentUtils.queryColumnList(context, episodes, "_id",
				"(Location IS NOT NULL) AND (Unlistened=1)", null, sort);
			if (episodeList == null || episodeList.size() == 0) {
				episodeList = ContentUtils.queryColumnList(context, episodes, "_id",
					"Unlistened=1", null, sort);
				if (episodeList == null || episodeList.size() == 0) {
					episodeList = ContentUtils.queryColumnList(context, episodes, "_id",
						null, null, sort);
				}
			}
			// Playback starts only if one of the queries returned at least one id; otherwise the
			// message is consumed silently.
			if (episodeList != null && episodeList.size() > 0) {
				startPlayback(ArrayPlayQueue.create(episodeList, NGPodcastStore.Domain.class), true);
			}
			break;
		}

		default:
			return super.handleMessage2(msg);
		}
		// Both podcast messages report handled; any other code is passed to the superclass.
		return true;
	}

	@Override
	public boolean onItemSelected(BottomSheetMenu menu, MenuItem item) {
		// Menus other than the podcast sheet go to the superclass. Every item of the podcast sheet
		// returns true, even one that is not listed below.
		if (menu.getMenuResId() != R.menu.podcast_option)
			return super.onItemSelected(menu, item);
		Bundle bundle = menu.getExtraBundle();
		String title = bundle.getString("title");
		long podcastId = bundle.getLong("podcastId");
		switch (item.getItemId()) {
		case R.id.menu_unsubscribe:
			showUnsubscribeDialog(podcastId, title);
			break;

		case R.id.menu_remove:
			showRemoveDialog(podcastId, title);
			break;

		case R.id.menu_mark_all_listened:
			markEpisodeListened(podcastId);
			break;
		}
		return true;
	}
}
