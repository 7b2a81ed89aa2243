/*
 * Hosts the radio browser. A root RadioListFragment is added on first creation, and every item the
 * list reports comes back through onBrowseItemSelected. Audio items become a RadioPlayQueue that
 * plays on the current media route, or plays after that route is unselected. Items with a url are
 * opened by posting message 7192, which handleMessage2 turns into a back-stacked sub-list. A
 * browse item waiting for permission is held in pendingBrowseItem and replayed when request 4349
 * returns.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.androidPlayer.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.routing.AirTunesProvider;

public class RadioActivity extends BasePlayerActivity
		implements RadioListFragment.OnClickListener, SearchView.OnQueryTextListener {
	/**
	 * Browse item to open once permission request 4349 returns. onRequestPermissionsResult opens
	 * it and then clears it, so each assignment opens it at most once.
	 */
	public RadioTimeHelper.BrowseItem pendingBrowseItem;

	@Override
	public void refreshNavigationState() {
		super.refreshNavigationState();
		// Only the root list takes the activity's fixed title. Sub-lists set their own title from
		// BrowseTitle in RadioListFragment.onActivityCreated.
		if (isBackStackEmpty()) {
			final int titleResId = getTitleResId();
			if (titleResId != 0) {
				setTitle(titleResId);
			}
		}
	}

	@Override
	public int getDefaultHeaderOffset() {
		return R.id.nav_radio;
	}

	@Override
	public void onBrowseItemSelected(RadioTimeHelper.BrowseItem item) {
		if (item.isAudio()) {
			final Context context = getApplicationContext();
			final RadioTimeHelper.RadioPlayQueue pq = new RadioTimeHelper.RadioPlayQueue(item.guideId);
			// The selected route decides whether the queue can play where it is.
			final MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();
			final ComponentName routeProviderClass = routeInfo.getProvider().getComponentName();
			// AirTunes is matched by exact component. Cast is matched by class-name suffix, which
			// covers both provider service names listed below.
			final boolean isAirTunesDevice = routeProviderClass.equals(new ComponentName(context, AirTunesProvider.class));
			final String routeProviderClassName = routeProviderClass.getClassName();
			final boolean isCastDevice = routeProviderClassName.endsWith(".CastMediaRouteProviderService")
					|| routeProviderClassName.endsWith(".CastMediaRoute2ProviderService_Persistent");
			// Any one of the three conditions lets the queue play on the current route without
			// changing routes.
			if (routeInfo.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO) || isAirTunesDevice || isCastDevice) {
				playQueueWhenReady(pq, true);
			} else {
				// the current route can't play live audio, so switch routes before queueing
				if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
					transportControls.pause();
				}
				// The queue is posted as message 7193 rather than played here, so handleMessage2
				// starts it from the message loop after this call has returned.
				mediaRouter.unselect(2);
				postMessageWithFlag(7193, pq, false);
				Toast toast = Toast.makeText(this, R.string.casting_radio, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			App.logEvent(context, "dt_radio_play");
		} else if (item.url != null) {
			// A non-audio item with a url opens a sub-list through message 7192 after a 250 ms
			// delay. An item that is neither audio nor has a url does nothing.
			sendUiMessageWithObjectDelayed(7192, item, 250L);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.radio;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getApplicationContext();
		// A restored instance already gets its fragments back from the fragment manager, so adding
		// the root list again would stack a second copy.
		if (savedInstanceState == null) {
			final RadioListFragment radioFragment = new RadioListFragment();
			final androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.main_container, radioFragment, "RadioFragment");
			trans.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults is not inspected, so the pending item opens whatever the permission
		// outcome.
		if (requestCode == 4349) {
			if (pendingBrowseItem != null) {
				sendUiMessageWithObject(7192, pendingBrowseItem);
				pendingBrowseItem = null;
			}
		}
	}

	@Override
	public boolean handleMessage2(Message msg) {
		switch (msg.what) {
			case 7192:
				final RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem) msg.obj;
				final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				final RadioListFragment subFragment = new RadioListFragment();
				subFragment.setBrowseUrlAndTitle(item.url, item.text);
				// Using replace together with addToBackStack lets Back return to the parent list.
				trans.replace(R.id.main_container, subFragment, null);
				trans.addToBackStack(null);
				// commit throws IllegalStateException once the activity state has been saved. In
				// that case the navigation is only logged and dropped, and the message still
				// counts as handled.
				try {
					trans.commit();
				} catch (IllegalStateException e) {
					Log.e("RadioActivity", "commit error", e);
				}
				return true;
			case 7193:
				// Posted by onBrowseItemSelected when the route had to be unselected before
				// playing.
				final PlayQueue pq = (PlayQueue) msg.obj;
				playQueueWhenReady(pq, true);
				return true;
			default:
				return super.handleMessage2(msg);
		}
	}
}
