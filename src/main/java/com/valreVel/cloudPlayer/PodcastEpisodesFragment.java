/*
 * Shows the episodes of one podcast, whose id sits in the fragment arguments, as a refreshable
 * list filled by a CursorLoader over that podcast's episode URI. Sort order and a "hide listened"
 * toggle are stored in preferences keyed per podcast, and onCreateLoader turns them into an ORDER
 * BY clause and an "Unlistened=1" selection. A swipe or the refresh menu item starts
 * PodcastUpdateService with the podcast id, and the spinner stops when a local feed_updated
 * broadcast carrying the same id arrives. The broadcast receiver and download listener are
 * registered in onViewCreated and setupAdapter and both removed in onDestroyView. Tapping an
 * episode plays it, and a bottom sheet shows a title and HTML synopsis held in its own arguments.
 */
package com.valreVel.cloudPlayer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.androidPlayer.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.PrefUtils;
import com.valreVel.widget.AdmobAdapterWrapper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PodcastEpisodesFragment extends BaseItemFragment implements BaseItemAdapter.Listener {
	public AdmobAdapterWrapper admobAdapter = null;
	public SwipeRefreshLayout refreshLayout = null;
	public boolean receiverRegistered = false;

	public PodcastEpisodesFragment() {
		super();
		setListType(0);
	}

	/**
	 * Per-podcast key for the hide-listened toggle; for podcast id 42 this gives
	 * "PodcastHideListened-42", so each podcast keeps its own setting.
	 */
	public final String getHideListenedKey() {
		return getSortPrefNameOverride("HideListened");
	}

	public static String buildPrefKey(String unique, long podcastId) {
		// Locale.US keeps the %d digits ASCII on every device locale, so the same podcast always
		// maps to the same preference key.
		return (String.format(Locale.US, "Podcast%s-%d", unique, podcastId));
	}

	/**
	 * Maps a sort menu value to an SQL ORDER BY clause; any value without its own case, including
	 * the default 11, falls to newest-first by PublicationDate, and reverse hands the clause to
	 * ContentUtils.reverseSortOrder.
	 */
	public static String buildSortOrder(int sortValue, boolean reverse) {
		String sortOrder;
		switch(sortValue) {
			case 0:
				sortOrder = "FullTitle COLLATE NOCASE";
				break;
			case 3:
				sortOrder = "Duration DESC";
				break;
			case 12:
				sortOrder = "Size DESC";
				break;
			default:
				sortOrder = "PublicationDate DESC";
				break;
		}
		return(reverse ? ContentUtils.reverseSortOrder(sortOrder) : sortOrder);
	}

	/**
	 * Static form of the fragment's sort lookup for callers without an instance; it must build the
	 * same "PodcastSorting-<id>" key and default 11 that getSortPrefNameOverride and
	 * getDefaultSortValue give, and the reverse flag's key is derived from both the pref name and
	 * the stored value.
	 */
	public static String getSortOrder(Context context, long podcastId) {
		String prefName = buildPrefKey("Sorting", podcastId);
		int sortValue = PrefUtils.getInt(context, prefName, 11);
		return(buildSortOrder(sortValue, PrefUtils.getBoolean(context, BaseFragment.getSortReverseKey(prefName, sortValue), false)));
	}

	@Override
	public String getSortPrefNameOverride(String unique) {
		// Namespaces every base-class sort preference by podcast id; with no id argument the id is
		// -1, giving keys such as "PodcastSorting--1".
		return buildPrefKey(unique, getPodcastIdValue());
	}

	@Override
	public int getDefaultSortValue() {
		return 11;
	}

	public String getPodcastDescription() {
		return getStringArg(ARG_DESCRIPTION);
	}

	@Override
	public void setupAdapter(Context context) {
		// free users get ads mixed into the episode list
		if(!PremiumUtils.isPremium(context) && !PremiumUtils.isAdFree(context)){
			// Free users get the episode adapter wrapped by the ad adapter: ads every 15 items
			// starting at offset 5, at most 3, with one header row counted; the adapter field
			// still holds the inner episode adapter so setPodcastDescription and downloadListener
			// reach it directly.
			admobAdapter = new AdmobAdapterWrapper(context, context.getString(R.string.ad_unit_podcasts));
			admobAdapter.setHeaderCount(1);
			admobAdapter.setAdInterval(15);
			admobAdapter.setAdOffset(5);
			admobAdapter.setAdMaxCount(3);
			adapter = createAdapter(context);
			admobAdapter.setWrappedAdapter(adapter);
			recyclerView.setAdapter(admobAdapter);
		}else {
			super.setupAdapter(context);
		}
		// Registered on both branches; onDestroyView removes it.
		DownloadService.addListener(downloadListener);
	}

	@Override
	public int getSortMenuResId() {
		return R.menu.podcast_episodes_sort;
	}
	/**
	 * Bottom sheet whose title and synopsis live in its arguments bundle rather than fields, so
	 * they are still there when setupDialog runs after the framework recreates the fragment.
	 */
	public static class EpisodeBottomSheet extends BottomSheetDialogFragment {
		private String getArgString(String key) {
			BaseBundle args = getArguments();
			if(args == null)
				return (null);
			return (args.getString(key));
		}

		@Override
		public void setupDialog(Dialog dialog, int style) {
			super.setupDialog(dialog, style);
			View contentView = View.inflate(getContext(), R.layout.sheet_podcast_episode, null);

			TextView titleView = contentView.findViewById(android.R.id.title);
			titleView.setText(getArgString(ARG_TITLE));

			TextView synopsisView = contentView.findViewById(android.R.id.message);
			synopsisView.setMovementMethod(LinkMovementMethod.getInstance());

			String synopsis = getArgString(ARG_SYNOPSIS);
			// The synopsis is rendered as HTML with tappable links via LinkMovementMethod; a null
			// or empty synopsis shows the placeholder string instead.
			synopsisView.setText(!TextUtils.isEmpty(synopsis) ? Html.fromHtml(synopsis) : getString(R.string.no_synopsis_available));

			dialog.setContentView(contentView);
		}

		public EpisodeBottomSheet putArgString(String key, String value) {
			Bundle args = getArguments();
			// Creates the bundle on first use, so the chained setters must run before show()
			// attaches the sheet.
			if(args == null)
				setArguments(args = new Bundle());
			args.putString(key, value);
			return (this);
		}

		public EpisodeBottomSheet setTitle(String title) {
			return (putArgString(ARG_TITLE, title));
		}

		public EpisodeBottomSheet setSynopsis(String synopsis) {
			return (putArgString(ARG_SYNOPSIS, synopsis));
		}
	}

	private static final String ARG_PODCAST_ID = "PodcastId";
	private static final String ARG_DESCRIPTION = "PodcastDescription";
	private static final String ARG_TITLE = "Title";
	private static final String ARG_SYNOPSIS = "Synopsis";

	public final long getPodcastIdValue() {
		// Returns -1 when no podcast id was set.
		return getLongArg(ARG_PODCAST_ID, -1);
	}
	public final void setPodcastId(long podcastId) {
		putLongArg(ARG_PODCAST_ID, podcastId);
	}

	public static PodcastEpisodesFragment newInstance(long podcastId) {
		PodcastEpisodesFragment fragment = new PodcastEpisodesFragment();
		fragment.setPodcastId(podcastId);
		return(fragment);
	}
	public void setPodcastDescription(String description) {
		putStringArg(ARG_DESCRIPTION, description);
		// createAdapter reads the description from the arguments, so this only pushes it to an
		// adapter that already exists.
		if(adapter != null)
			((PodcastEpisodesAdapter)adapter).setDescription(description);
	}

	@Override
	public int getLayoutId(Context context) {
		return R.layout.recycler_view_refreshable;
	}

	@Override
	public int getSelectionMessageId() {
		return 0;
	}

	@Override
	public int getLoaderId() {
		return 310444898;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.podcast_episodes_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context context = getActivity();
		if(context == null)
			return(super.onOptionsItemSelected(item));
		context = context.getApplicationContext();
		switch(item.getItemId()) {
			case R.id.menu_hide_listened: {
				// The menu item does not toggle itself, so the check state is flipped by hand,
				// stored, and onSortChanged is called so the list is reloaded with the new filter
				// read in onCreateLoader.
				boolean newValue = !item.isChecked();
				item.setChecked(newValue);
				PrefUtils.putBoolean(context, getHideListenedKey(), newValue);
				onSortChanged();
			}
			break;
			case R.id.menu_refresh:
				// The menu path bypasses the swipe gesture, so the spinner is shown here;
				// feedUpdateReceiver hides it.
				refreshLayout.setRefreshing(true);
				requestFeedUpdate();
				break;
			default:
				return(super.onOptionsItemSelected(item));
		}
		return(true);
	}

	public final void requestFeedUpdate() {
		Context context = getActivity();
		if(context == null)
			return;
		context = context.getApplicationContext();
		Intent serviceIntent = new Intent(context, PodcastUpdateService.class);
		// The service gets the podcast id under "podcast_id", the same key feedUpdateReceiver
		// checks in the reply broadcast.
		serviceIntent.putExtra("podcast_id", getPodcastIdValue());
		serviceIntent.setAction("com.valreVel.podcast.update_feed");
		context.startService(serviceIntent);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Context context = getActivity();
		if(context == null)
			return;
		context = context.getApplicationContext();
		MenuItem hideListened = menu.findItem(R.id.menu_hide_listened);
		if(hideListened != null)
			hideListened.setChecked(PrefUtils.getBoolean(context, getHideListenedKey(), false));
	}

	@Override
	public int getFabLayoutId() {
		return 0;
	}

	@Override
	public BaseItemAdapter createAdapter(Context context) {
		PodcastEpisodesAdapter adapter = new PodcastEpisodesAdapter(context, this);
		adapter.setDescription(getPodcastDescription());
		return(adapter);
	}

	@Override
	public android.net.Uri getItemsUri() {
		return NGPodcastStore.Episode.getEpisodesUri();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = view.getContext().getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valreVel.podcast.feed_updated");
		// Registered on the application context's LocalBroadcastManager; onDestroyView unregisters
		// from the same instance.
		LocalBroadcastManager.getInstance(context).registerReceiver(feedUpdateReceiver, filter);
		receiverRegistered = true;
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestFeedUpdate();
			}
		});
	}

	@Override
	public void onDestroyView() {
		if(receiverRegistered) {
			receiverRegistered = false;
			// Unregistering takes its context from refreshLayout, so it must happen before
			// refreshLayout is cleared below.
			LocalBroadcastManager.getInstance(refreshLayout.getContext().getApplicationContext()).unregisterReceiver(feedUpdateReceiver);
		}
		DownloadService.removeListener(downloadListener);
		if(refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
			refreshLayout = null;
		}
		super.onDestroyView();
		// Detaches the episode adapter from the ad wrapper once the base class has torn down the
		// view.
		if(admobAdapter != null)
			admobAdapter.setWrappedAdapter(null);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		if(context == null)
			return(null);
		context = context.getApplicationContext();
		Uri itemUri = NGPodcastStore.Episode.getPodcastEpisodesUri(getPodcastIdValue());
		ArrayList<String> projection = new ArrayList<String>();
		projection.add("_id");
		projection.add("Type");
		projection.add("Location");
		projection.add("PartialLocation");
		projection.add("SourceUri");
		projection.add("FullTitle");
		projection.add("Duration");
		projection.add("PublicationDate");
		projection.add("LastPlayPosition");
		projection.add("Size");
		projection.add("Synopsis");
		projection.add("Type");
		StringBuilder selectionBuilder = new StringBuilder();
		List<String> selectionArgs = new ArrayList<String>();
		// The only filter is hide-listened, and selectionArgs stays empty; with no filter,
		// selection and args are passed as null so every episode of the podcast is returned.
		if(PrefUtils.getBoolean(context, getHideListenedKey(), false))
			selectionBuilder.append("Unlistened=1");
		String selection = selectionBuilder.toString();
		String[] selectionArray;
		if(selection.length() == 0) {
			selection = null;
			selectionArray = null;
		}else
			selectionArray = selectionArgs.toArray(new String[selectionArgs.size()]);
		// Uses the base class's current sortValue and sortReverse fields rather than rereading
		// preferences.
		String sortOrder = buildSortOrder(sortValue, sortReverse);
		return(new CursorLoader(context, itemUri, projection.toArray(new String[projection.size()]), selection, selectionArray, sortOrder));
	}
	@Override
	public void onItemClicked(int position, long itemId, String title, String data, int itemFlags) {
		PodcastEpisodesActivity activity = (PodcastEpisodesActivity)getActivity();
		if(activity == null)
			return;
		// The activity may refuse playback for these flags, in which case nothing is played or
		// logged.
		if(!activity.checkPlaybackDataUse(itemFlags))
			return;
		// video episodes go to the video player
		if((itemFlags & 8) != 0)
			activity.startVideoPlayer(NGPodcastStore.Episode.getEpisodeUri(itemId));
		else
			playIds(NGPodcastStore.Domain.class, new Long[]{itemId}, 0, false);
		// Logged for both audio and video playback.
		App.logEvent(activity.getApplicationContext(), "dt_podcast_episode_play");
	}

	public void queueDownload(long episodeId) {
		DownloadService.cancelTask(1, episodeId);
	}

	public void deleteEpisode(long episodeId) {
		Context context = getActivity();
		if(context == null)
			return;
		context = context.getApplicationContext();
		// Deletion runs in PodcastUpdateService, addressed by the "episode_id" extra.
		Intent serviceIntent = new Intent(context, PodcastUpdateService.class);
		serviceIntent.putExtra("episode_id", episodeId);
		serviceIntent.setAction("com.valreVel.podcast.delete_episode");
		context.startService(serviceIntent);
	}

	public void downloadEpisode(long episodeId) {
		Context context = getActivity();
		if(context == null)
			return;
		context = context.getApplicationContext();
		DownloadService.startPodcastEpisode(context, episodeId, true);
		App.logEvent(context, "dt_podcast_episode_download");
	}

	public void showEpisodeSheet(long episodeId, String title, String synopsis) {
		BaseActivity activity = (BaseActivity)getActivity();
		if(activity == null)
			return;

		// Shown through the activity's fragment manager under the tag "EpisodeDialog".
		new EpisodeBottomSheet()
			.setTitle(title)
			.setSynopsis(synopsis)
			.show(activity.getSupportFragmentManager(), "EpisodeDialog")
		;
	}

	/**
	 * Ignores broadcasts once unregistered, other actions, and updates for other podcasts; a
	 * broadcast without "podcast_id" reads as -1 and matches only a fragment that also has no id.
	 */
	public BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!receiverRegistered)
				return;
			String action = intent.getAction();
			if(!"com.valreVel.podcast.feed_updated".equals(action))
				return;
			if(intent.getLongExtra("podcast_id", -1) == getPodcastIdValue())
				refreshLayout.setRefreshing(false);
		}
	};

	/**
	 * Any type-1 task being added or removed rebinds the whole list; tasks of other types are
	 * ignored.
	 */
	public DownloadService.SimpleTaskPoolListener downloadListener = new DownloadService.SimpleTaskPoolListener() {
		@Override
		public void onTaskRemoved(DownloadService.DownloadTask task) {
			if(task.getType() == 1)
				adapter.notifyDataSetChanged();
		}

		@Override
		public void onTaskAdded(DownloadService.DownloadTask task) {
			if(task.getType() == 1)
				adapter.notifyDataSetChanged();
		}
	};
}
