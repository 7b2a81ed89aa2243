/*
 * Shows a list of podcasts in one of two modes, chosen by the "Subscriptions" argument. In
 * subscriptions mode, a CursorLoader reads subscribed podcasts, and swipe or menu refresh starts
 * PodcastUpdateService. A local broadcast then stops the spinner. In directory mode,
 * onCreateLoader queries directory results for the search filter or category. When that query
 * comes back empty, onLoadFinished calls requestItems, which queues a page fetch on a private
 * HandlerThread. Further pages are requested by the scroll listener as the user nears the end.
 * handleMessage3 serves both the fetch message and the delayed error message that ends loading.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.androidPlayer.R;
import com.valreVel.podcast.PodcastDirectory;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.widget.AdmobAdapterWrapper;
import com.valreVel.widget.LoadMoreListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PodcastListFragment extends BaseItemFragment implements BaseItemAdapter.Listener
{
	// handled on the worker thread: fetch a page of podcasts from the directory
	private static final int MSG_REQUEST_ITEMS = 43423;
	// handled on the UI thread: stop loading and show an optional error text
	private static final int MSG_SHOW_ERROR = 43424;
	/**
	 * Page size for each directory request, and the row count at which onLoadFinished turns
	 * load-more back on.
	 */
	private static final int ITEM_LIMIT = 20;

	public AdmobAdapterWrapper adAdapter = null;
	public SwipeRefreshLayout swipeRefreshLayout = null;
	public boolean receiverRegistered = false;
	public HandlerThread workerThread = null;
	public Handler workerHandler = null;

	/**
	 * Used when there is neither a filter, a category nor subscriptions. It yields a zero-row
	 * cursor with the same columns, and onLoadFinished uses its type to skip the progress view and
	 * any network request.
	 */
	public static final class EmptyCursorLoader extends CursorLoader
	{
		public String[] columns;

		public EmptyCursorLoader(Context context, final String[] columns)
		{
			super(context);
			this.columns = columns;
		}

		@Override
		public Cursor loadInBackground()
		{
			return new MatrixCursor(columns, 0);
		}
	}

	public interface OnClickListener
	{
	}

	public LoadMoreListener loadMoreListener = null;
	public boolean hasMore = true;
	public View progressView = null;

	public PodcastListFragment()
	{
		setListType(0);
	}

	public static PodcastListFragment newInstance()
	{
		PodcastListFragment frag = new PodcastListFragment();
		frag.enableSubscriptions();
		return frag;
	}

	public final long getCategoryId()
	{
		return getLongArg("CategoryId", -1L);
	}

	public final boolean isSubscriptions()
	{
		return getBooleanArg("Subscriptions", false);
	}

	/**
	 * Continues from the adapter's current count. For example, after 20 rows it asks for offset
	 * 20, limit 20.
	 */
	public final void refreshList()
	{
		requestItems(((PodcastListAdapter)adapter).getItemCountFor(true), ITEM_LIMIT);
	}

	/**
	 * Needs workerHandler, which onCreate only creates in directory mode, so subscriptions mode
	 * must never call this. Dropping any queued request leaves only the newest offset pending.
	 * Clearing a pending error keeps a stale message from ending the new load; the weak reference
	 * keeps the queued message from holding the fragment alive.
	 */
	public final void requestItems(int offset, int limit)
	{
		workerHandler.removeMessages(MSG_REQUEST_ITEMS);
		handler.removeMessages(MSG_SHOW_ERROR);
		Message msg = workerHandler.obtainMessage(MSG_REQUEST_ITEMS);
		msg.obj = new Pair<Object, Object>(new WeakReference<PodcastListFragment>(this), null);
		msg.arg1 = offset;
		msg.arg2 = limit;
		workerHandler.sendMessage(msg);
	}

	@SuppressWarnings("unused")
	public void openPodcastDetail(long podcastId, String podcastTitle, String artworkUri,
								  String description, int subscription, View artwork)
	{
		final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
		if (activity == null) {
			return;
		}

		// Each pair maps a view in this activity to a transition name for the scene transition.
		// The artwork is always included, while the player sheet and navigation bar background are
		// added only when present.
		List<androidx.core.util.Pair<View, String>> pairs = new ArrayList<>();
		pairs.add(androidx.core.util.Pair.create(artwork, "appbar_image"));
		boolean playerVisible = activity.isPlayerVisible();
		if (playerVisible) {
			final View playerView = activity.findViewById(R.id.player_sheet);
			pairs.add(androidx.core.util.Pair.create(playerView, ViewCompat.getTransitionName(playerView)));
		}

		final View navigationBar = activity.findViewById(android.R.id.navigationBarBackground);
		if (navigationBar != null) {
			pairs.add(androidx.core.util.Pair.create(navigationBar, "android:navigation:background"));
		}

		@SuppressWarnings("unchecked")
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
				pairs.toArray(new androidx.core.util.Pair[pairs.size()]));

		Intent intent = new Intent(activity.getApplicationContext(), PodcastEpisodesActivity.class);
		intent.putExtra("PodcastArtworkUri", artworkUri);
		intent.putExtra("PodcastId", podcastId);
		intent.putExtra("PodcastTitle", podcastTitle);
		intent.putExtra("PlayerVisible", playerVisible);
		// When bit 0x1000 of subscription is set, the intent carries PodcastSubscribed; otherwise
		// it carries the description.
		if ((subscription & 0x1000) != 0) {
			intent.putExtra("PodcastSubscribed", true);
		} else {
			intent.putExtra("PodcastDescription", description);
		}
		ContextCompat.startActivity(activity, intent, options.toBundle());
	}

	@Override
	public void onItemClicked(int position, long id, String title, String artworkUri, int subscription)
	{
	}

	@Override
	public BaseItemAdapter createAdapter(Context context)
	{
		return new PodcastListAdapter(context, this, isSubscriptions());
	}

	public final void updateAdapterState(boolean hasMore, boolean failed)
	{
		((PodcastListAdapter)adapter).setLoadingVisible(hasMore, failed);
	}

	public void setCategoryId(long categoryId)
	{
		putLongArg("CategoryId", categoryId);
	}

	public final void enableSubscriptions()
	{
		putBooleanArg("Subscriptions", true);
	}

	public final void updateSubscriptions()
	{
		final Context context = getActivity();
		if (context == null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, PodcastUpdateService.class);
		intent.setAction("com.valreVel.podcast.update_subscribed_podcasts");
		appContext.startService(intent);
	}

	/**
	 * The receiverRegistered check ignores broadcasts that arrive after onDestroyView has nulled
	 * swipeRefreshLayout.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (receiverRegistered) {
				String action = intent.getAction();
				if ("com.valreVel.podcast.subscribed_podcasts_updated".equals(action)) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The worker thread exists only in directory mode, and the null check avoids starting a
		// second one.
		if (!isSubscriptions()) {
			if (workerThread == null) {
				workerThread = new HandlerThread("PodcastListFragment");
				workerThread.start();
				workerHandler = new Handler(workerThread.getLooper(), messageCallback);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (workerThread != null) {
			// Quitting the looper discards any queued page requests along with the thread.
			workerThread.quit();
			workerThread = null;
			workerHandler = null;
		}
		lastLoader = null;
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Subscription layouts from getLayoutId contain the swipe_refresh view looked up here.
		// Directory mode instead wires the progress view and a scroll listener that pages only
		// while hasMore is true.
		if(isSubscriptions()) {
			Context appContext = view.getContext().getApplicationContext();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
			LocalBroadcastManager.getInstance(appContext).registerReceiver(updateReceiver, filter);
			receiverRegistered = true;
			swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					updateSubscriptions();
				}
			});
		} else {
			progressView = view.findViewById(android.R.id.progress);
			loadMoreListener = new LoadMoreListener(5)
			{
				@Override
				public void onLoadMore()
				{
					if (hasMore) {
						refreshList();
					}
				}
			};
			recyclerView.addOnScrollListener(loadMoreListener);
		}
	}

	@Override
	public boolean shouldShowErrorView()
	{
		return false; // we override this and show it ourselves
	}

	@Override
	public boolean handleMessage3(Message msg)
	{
		Context context = getActivity();
		if (context == null) {
			return super.handleMessage3(msg);
		}
		Context appContext = context.getApplicationContext();
		switch (msg.what) {
			case MSG_REQUEST_ITEMS: {
				long categoryId = getCategoryId();
				String error = null;
				int status = 0;
				// A search takes priority over a category. With neither, status stays 0 and no
				// text is set.
				if (!TextUtils.isEmpty(filter)) {
					status = PodcastDirectory.search(appContext, filter, msg.arg1, msg.arg2);
					if (status == 0) {
						error = appContext.getString(R.string.voice_search_no_matches, filter);
					}
				} else if (categoryId != -1) {
					status = PodcastDirectory.fetchCategory(appContext, (int)categoryId, msg.arg1, msg.arg2);
				}

				handler.removeMessages(MSG_SHOW_ERROR);
				// A search returning 0 gets the no-matches text, and a negative status from either
				// call replaces it with the network error. A category returning 0 posts a null
				// text, which stops loading without showing an error. The error is posted after
				// 500 ms and only when no newer request is queued, since that request would
				// supersede it.
				if (status <= 0) {
					if (status < 0) {
						error = appContext.getString(R.string.network_error);
					}
					if (!workerHandler.hasMessages(MSG_REQUEST_ITEMS)) {
						postMessage(MSG_SHOW_ERROR, error, 500);
					}
				}
				break;
			}
			case MSG_SHOW_ERROR:
				// Turns paging off and shows the failed loading state. The error text replaces the
				// progress view only while the list is still empty.
				hasMore = false;
				updateAdapterState(false, true);
				if (itemCount == 0 && msg.obj != null) {
					errorView.setText((String)msg.obj);
					errorView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
				break;
			default:
				return super.handleMessage3(msg);
		}
		return true;
	}

	@Override
	public boolean onItemLongClicked(int position, long id, String title)
	{
		return false;
	}

	@Override
	public void onOverflowClicked(long id, String title, View view, int position)
	{
		PodcastBaseActivity activity = (PodcastBaseActivity)getActivity();
		if (activity == null) {
			return;
		}
		activity.showPodcastMenu(id, title, position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (isSubscriptions()) {
			inflater.inflate(R.menu.refresh, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			swipeRefreshLayout.setRefreshing(true);
			updateSubscriptions();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getFabLayoutId()
	{
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setupAdapter(Context context)
	{
		// Subscriptions, ad-restricted users and users with podcast access get the base adapter
		// setup. Everyone else gets the podcast adapter wrapped in AdmobAdapterWrapper with the
		// header, interval, offset and maximum settings below.
		if (isSubscriptions() || PremiumUtils.isAdsRestricted(context) || PremiumUtils.hasPodcastAccess(context)) {
			super.setupAdapter(context);
			return;
		}

		adAdapter = new AdmobAdapterWrapper(context, context.getString(R.string.ad_unit_podcasts));
		adAdapter.setHeaderCount(1);
		adAdapter.setAdInterval(15);
		adAdapter.setAdOffset(5);
		adAdapter.setAdMaxCount(3);
		adapter = createAdapter(context);
		adAdapter.setWrappedAdapter(adapter);
		recyclerView.setAdapter(adAdapter);
	}

	@Override
	public void onDestroyView()
	{
		// Unregistering comes first because its context is taken from swipeRefreshLayout, which is
		// nulled just after.
		if (receiverRegistered) {
			receiverRegistered = false;
			LocalBroadcastManager.getInstance(swipeRefreshLayout.getContext().getApplicationContext()).unregisterReceiver(updateReceiver);
		}
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(null);
			swipeRefreshLayout = null;
		}
		super.onDestroyView();
		if (adAdapter != null) {
			// Detaches the podcast adapter from the ad wrapper once the view is gone.
			adAdapter.setWrappedAdapter(null);
		}
	}

	public Loader lastLoader = null;

	@Override
	public void onLoadFinished(Loader loader, Cursor data)
	{
		// Captured before the super call so that a changed item count can be detected afterwards.
		int lastItemCount = itemCount;
		super.onLoadFinished(loader, data);
		if (!isSubscriptions()) {
			// Reacts only to a new loader or a changed count, so a reload with the same rows
			// repeats no requests. With 0 rows from a real query, it shows progress and fetches
			// the first page. With 20 or more rows, it re-enables load-more. With 1 to 19 rows, it
			// only hides the progress view.
			if (loader != lastLoader || lastItemCount != itemCount) {
				final boolean empty = (loader instanceof EmptyCursorLoader);
				progressView.setVisibility((itemCount == 0 && !empty) ? View.VISIBLE : View.GONE);
				errorView.setVisibility(View.GONE);
				if (itemCount == 0) {
					hasMore = false;
					updateAdapterState(false, false);
					if (!empty) {
						requestItems(0, ITEM_LIMIT);
					}
				} else if (itemCount >= ITEM_LIMIT) {
					updateAdapterState(true, false);
					hasMore = true;
					loadMoreListener.resumeLoadMore();
				}
				lastLoader = loader;
			}
		}
	}

	@Override
	public String getSortPrefNameOverride(String sortKey)
	{
		return null;
	}

	@Override
	public int getSelectionMessageId()
	{
		return 0;
	}

	@Override
	public int getLayoutId(Context context)
	{
		if (isSubscriptions()) {
			if (shouldShowUpsell(context)) {
				return R.layout.recycler_view_refreshable_upsell;
			} else {
				return R.layout.recycler_view_refreshable;
			}
		}
		return super.getLayoutId(context);
	}

	@Override
	public Uri getItemsUri()
	{
		return NGPodcastStore.SearchHistory.getSearchHistoryUri();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		Context context = getActivity();
		if (context == null) {
			return null;
		}
		Context appContext = context.getApplicationContext();
		List<String> projection = new ArrayList<String>();
		projection.add("_id");
		projection.add("FullTitle");
		projection.add("Author");
		projection.add("ArtworkPath");
		projection.add("SubscriptionCount");
		projection.add("Description");

		StringBuilder where = new StringBuilder();
		List<String> args2 = new ArrayList<String>();
		Uri uri;
		String sort = null;
		long categoryId = getCategoryId();
		// The branch order matches handleMessage3: filter, then category, then subscriptions, else
		// the empty loader. Subscriptions add unread and episode counts and sort titles
		// case-insensitively.
		if (!TextUtils.isEmpty(filter)) {
			uri = NGPodcastStore.SearchResults.getDirectoryUri();
			where.append("SearchTerms=?");
			args2.add(filter);
		} else if (categoryId != -1) {
			uri = NGPodcastStore.SearchResults.getDirectoryUri();
			where.append("CategoryId=?");
			args2.add(String.valueOf(categoryId));
		} else if (isSubscriptions()) {
			uri = NGPodcastStore.Podcast.getSubscribedPodcastsUri();
			projection.add("NewCount");
			projection.add("EpisodeCount");
			projection.add("UnlistenedCount");
			sort = "FullTitle COLLATE NOCASE";
		} else {
			return new EmptyCursorLoader(appContext, projection.toArray(new String[projection.size()]));
		}

		String whereStr = where.toString();
		// Only the subscriptions branch leaves where empty, and there both selection and arguments
		// are passed as null.
		if (whereStr.length() == 0) {
			whereStr = null;
			args2 = null;
		}
		return new CursorLoader(appContext, uri, projection.toArray(new String[projection.size()]),
				whereStr, args2 == null ? null : args2.toArray(new String[args2.size()]), sort);
	}

	@Override
	public int getLoaderId()
	{
		// Fixed id under which this fragment's loader is registered.
		return 947979362;
	}
}
