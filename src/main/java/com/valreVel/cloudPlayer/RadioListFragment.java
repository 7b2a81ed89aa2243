/*
 * Shows one level of the radio directory. An AsyncTaskLoader keyed by the BrowseUrl argument
 * fetches browse or search results off the main thread and hands them to a RadioListAdapter, which
 * may be wrapped with ads. The same loader-id formula appears in onResume, onSortChanged and the
 * favorites receiver, so restarts reach the loader that initLoader created. With cloud sync on,
 * favorites are pulled from or pushed to Firestore once, and a local favorites broadcast reloads
 * the root or favorites list. Taps are forwarded to the host activity.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.util.PrefUtils;
import com.valreVel.widget.AdmobAdapterWrapper;
import com.valreVel.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RadioListFragment
		extends BaseFragment
		implements LoaderManager.LoaderCallbacks<List<RadioTimeHelper.BrowseItem>>,
		RadioListAdapter.Listener {
	/**
	 * Implemented by the host activity. onItemClick ignores taps when the activity does not
	 * implement it.
	 */
	public interface OnClickListener {
		void onBrowseItemSelected(RadioTimeHelper.BrowseItem item);
	}

	public AdmobAdapterWrapper adWrapper = null;
	public RecyclerView recyclerView = null;
	public RadioListAdapter adapter = null;
	public TextView errorView = null;
	public View progressView = null;
	public LocalBroadcastManager broadcastManager = null;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroy.
	 */
	public BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.valreVel.action.RADIO_FAVORITES_CHANGED".equals(intent.getAction())) {
				String browseUrl = getStringArg("BrowseUrl");
				// Reacts only on the root list (no BrowseUrl) or on the "RadioFavorites" list.
				if (browseUrl == null || browseUrl.equals("RadioFavorites")) {
					final LoaderManager lm = getLoaderManager();
					// The root list uses the fixed id 1217626676 and other lists use the url's
					// hashCode. This must match onResume and onSortChanged so the same loader is
					// restarted.
					final int id = browseUrl == null ? 1217626676 : browseUrl.hashCode();
					// A detached fragment destroys its loader instead of reloading it.
					if (isAdded()) {
						// Same delayed spinner as onResume; onLoadFinished cancels it.
						sendMessageDelayed(91000, 300);
						lm.restartLoader(id, null, RadioListFragment.this);
					} else {
						lm.destroyLoader(id);
					}
				}
			}
		}
	};

	@Override
	public boolean handleMessage3(Message msg) {
		switch (msg.what) {
			case 91000:
				// Sent 300 ms after a load starts. onLoadFinished removes it, so a fast load never
				// flashes the spinner.
				progressView.setVisibility(View.VISIBLE);
				return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			final Context context = activity.getApplicationContext();
			// The null check prevents a second registration if onActivityCreated runs again before
			// onDestroy.
			if (broadcastManager == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.valreVel.action.RADIO_FAVORITES_CHANGED");
				broadcastManager = LocalBroadcastManager.getInstance(context);
				broadcastManager.registerReceiver(favoritesReceiver, filter);
			}
			// Favorites sync runs only when cloud sync is enabled and a Firebase user is signed
			// in.
			if (PremiumUtils.isCloudSyncEnabled(context)) {
				final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
				if (user != null) {
					if (!RadioTimeHelper.hasFavorites(context)) {
						// no local favorites yet: pull them from the cloud
						FirebaseFirestore.getInstance()
								.collection("users")
								.document(user.getUid())
								.collection("stations")
								.get()
								.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
									@Override
									public void onComplete(@NonNull Task<QuerySnapshot> task) {
										if (task.isSuccessful()) {
											// Each document id under users/{uid}/stations is taken
											// as one favorite station id.
											final Set<String> favoriteStations = new HashSet<>();
											final QuerySnapshot snapshot = task.getResult();
											if (snapshot != null) {
												final List<DocumentSnapshot> docs = snapshot.getDocuments();
												if (docs != null) {
													for (DocumentSnapshot doc : docs) {
														favoriteStations.add(doc.getId());
													}
												}
											}
											// A successful result that is null or empty still
											// saves an empty set and marks the sync done.
											RadioTimeHelper.saveFavorites(context, favoriteStations);
											PrefUtils.putBoolean(context, "RadioFavoritesSynced", true);
											// Only the root list reloads, and only when at least
											// one station was fetched.
											if (favoriteStations.size() > 0
													&& getStringArg("BrowseUrl") == null) {
												onSortChanged();
											}
										} else {
											Log.e("RadioListFragment", "error getting favorites",
													task.getException());
										}
									}
								});
					} else if (!PrefUtils.getBoolean(context, "RadioFavoritesSynced", false)) {
						// push the existing local favorites to the cloud once
						final Set<String> favoriteStations = RadioTimeHelper.getFavorites(context);
						// When the local set is null or empty, nothing is written and the synced
						// flag stays unset.
						if (favoriteStations != null && favoriteStations.size() > 0) {
							final CollectionReference colRef = FirebaseFirestore.getInstance()
									.collection("users")
									.document(user.getUid())
									.collection("stations");
							final Map<String, Object> data = new HashMap<>();
							// Every station document is written with the same body, favorite=true,
							// keyed by the station id.
							data.put("favorite", true);
							for (String station : favoriteStations) {
								colRef.document(station).set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(@NonNull Task<Void> task) {
										if (!task.isSuccessful()) {
											Log.e("RadioListFragment", "error pushing favorite", task.getException());
										}
									}
								});
							}
							// The flag is set as soon as the writes are issued. A failed write is
							// only logged and does not clear it.
							PrefUtils.putBoolean(context, "RadioFavoritesSynced", true);
						}
					}
				}
			}
			// Sub-lists title the activity from the BrowseTitle argument set by
			// setBrowseUrlAndTitle.
			final String title = getStringArg("BrowseTitle");
			if (title != null) {
				activity.setTitle(title);
			}
		}
	}

	@Override
	public void onSortChanged() {
		// The loader manager needs an attached fragment; when the fragment is not attached, the
		// call is ignored.
		if (isAdded()) {
			final LoaderManager lm = getLoaderManager();
			final String browseUrl = getStringArg("BrowseUrl");
			final int id = browseUrl == null ? 1217626676 : browseUrl.hashCode();
			lm.restartLoader(id, null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both layouts must provide the recycler, error and progress views looked up below.
		final int layoutResId = shouldShowUpsell(inflater.getContext()) ? R.layout.recycler_view_upsell : R.layout.recycler_view;
		View view = inflater.inflate(layoutResId, container, false);
		recyclerView = view.findViewById(R.id.recycler_view);
		errorView = view.findViewById(R.id.load_error);
		progressView = view.findViewById(android.R.id.progress);
		errorView.setText(R.string.network_error);
		return view;
	}

	@Override
	public void onDestroy() {
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(favoritesReceiver);
			broadcastManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<List<RadioTimeHelper.BrowseItem>> loader, List<RadioTimeHelper.BrowseItem> data) {
		// Cancels the pending spinner message, so a load that finishes within 300 ms never shows
		// it.
		handler.removeMessages(91000);
		progressView.setVisibility(View.GONE);
		// loadInBackground returns null on any failure, and that null shows up here as the network
		// error text.
		errorView.setVisibility(data == null ? View.VISIBLE : View.GONE);
		adapter.setItems(data);
	}

	@Override
	public void onItemClick(RadioTimeHelper.BrowseItem item) {
		final FragmentActivity activity = getActivity();
		// Taps are dropped when the activity is missing or does not implement OnClickListener.
		if (!(activity instanceof OnClickListener)) return;
		final OnClickListener clickListener = (OnClickListener) activity;
		clickListener.onBrowseItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter and the ad wrapper from the recycler lets the old view hierarchy
		// go. onViewCreated builds a fresh adapter for the next view.
		recyclerView.clearOnScrollListeners();
		recyclerView.setAdapter(null);
		if (adWrapper != null) {
			adWrapper.setWrappedAdapter(null);
		}
		recyclerView = null;
		progressView = null;
		errorView = null;
		super.onDestroyView();
	}

	/**
	 * RadioActivity calls this before committing the fragment. BrowseUrl chooses both the loader
	 * id and the page to load, and BrowseTitle becomes the activity title.
	 */
	public void setBrowseUrlAndTitle(String url, String title) {
		putStringArg("BrowseUrl", url);
		putStringArg("BrowseTitle", title);
	}

	@Override
	public Loader<List<RadioTimeHelper.BrowseItem>> onCreateLoader(int id, Bundle bundle) {
		final Context context = getActivity();
		if (context == null) return null;
		final Context appContext = context.getApplicationContext();
		// The third argument becomes the loader's guideId, so a non-null filter makes the loader
		// search instead of browse.
		return new RadioTimeLoader(appContext, getStringArg("BrowseUrl"), filter);
	}

	@Override
	public void onLoaderReset(Loader<List<RadioTimeHelper.BrowseItem>> loader) {
		// Empties the list so rows from a reset loader are not left on screen.
		adapter.clearItems();
	}

	@Override
	public void onResume() {
		super.onResume();
		// initLoader reuses an existing loader with this id, along with its cached result, and
		// creates one only when none exists.
		sendMessageDelayed(91000, 300);
		final String browseUrl = getStringArg("BrowseUrl");
		final int id = browseUrl == null ? 1217626676 : browseUrl.hashCode();
		getLoaderManager().initLoader(id, null, this);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FastScroller fastScroller = view.findViewById(R.id.fast_scroller);
		if (fastScroller != null) {
			fastScroller.setRecyclerView(recyclerView);
		}
		final Context context = recyclerView.getContext().getApplicationContext();
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new RadioListAdapter(this);
		final String browseUrl = getStringArg("BrowseUrl");
		// Ads wrap only sub-lists, never the root list, and only when ads are not restricted.
		if (browseUrl != null && !PremiumUtils.isAdsRestricted(context)) {
			final int headerCount = Math.max(R.layout.list_item_radio, R.layout.list_section);
			adWrapper = new AdmobAdapterWrapper(context, context.getString(R.string.ad_unit_magic_radio));
			adWrapper.setHeaderCount(headerCount);
			adWrapper.setAdInterval(15);
			adWrapper.setAdOffset(5);
			adWrapper.setAdMaxCount(3);
			adWrapper.setWrappedAdapter(adapter);
			recyclerView.setAdapter(adWrapper);
		} else {
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * result caches the last list so a restarted loader can redeliver it without loading again.
	 */
	public static class RadioTimeLoader extends AsyncTaskLoader<List<RadioTimeHelper.BrowseItem>> {
		public List result = null;
		public String browseUrl;
		public String guideId;

		public RadioTimeLoader(Context context, String browseUrl, String guideId) {
			super(context);
			this.browseUrl = browseUrl;
			this.guideId = guideId;
		}

		@Override
		public void deliverResult(List data) {
			// Results that arrive after a reset are discarded. Results that arrive while stopped
			// are cached but not delivered.
			if (!isReset()) {
				result = data;
				if (isStarted()) {
					super.deliverResult(data);
				}
			}
		}

		@Override
		public List loadInBackground() {
			try {
				if (guideId != null) {
					return RadioTimeHelper.search(getContext(), guideId);
				} else {
					return RadioTimeHelper.browse(getContext(), browseUrl);
				}
			} catch (Exception e) {
				Log.e("RadioListFragment", "browse error", e);
			} catch (Error e) {
				Log.e("RadioListFragment", "browse error", e);
			}
			return null;
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		public void onReset() {
			super.onReset();
			// Ensure the loader is stopped
			onStopLoading();
			// Dropping the cache forces a fresh load on the next start.
			result = null;
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		public void onStartLoading() {
			// Redelivers the cached list first, then reloads only if the content changed or
			// nothing is cached.
			if (result != null) {
				deliverResult(result);
			}
			if (takeContentChanged() || result == null) {
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		public void onStopLoading() {
			cancelLoad();
		}
	}
}
