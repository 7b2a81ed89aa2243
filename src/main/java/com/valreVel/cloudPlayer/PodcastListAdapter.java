/*
 * Binds a cursor of podcasts to list rows in one of two modes: with showEpisodeStats it shows
 * episode and unlistened counts, a new-episode badge and an overflow button, otherwise the author
 * and a subscribe toggle. setSortedCursor caches column indexes that bindCursorToViewHolder reads,
 * so a cursor must pass through it before rows are bound. Artwork comes from ArtworkCache, used
 * directly when cached, loaded asynchronously otherwise, with a default drawable as fallback. An
 * optional trailing loading row of view type 1 follows the cursor rows, and item count, view type,
 * binding and item ids all account for it.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayer.R;
import com.valreVel.widget.CheckableImageView;

public class PodcastListAdapter extends BaseItemAdapter<PodcastListAdapter.ViewHolder> {
	public static class ViewHolder extends BaseItemAdapter.BaseViewHolder {
		/**
		 * Kept on the holder so the row click can pass it to openPodcastDetail without rereading
		 * the cursor.
		 */
		public String description;
		public final TextView newCountView;
		public final CheckableImageView subscribedView;

		public ViewHolder(View itemView) {
			super(itemView);
			newCountView = (TextView)itemView.findViewById(R.id.new_count);
			subscribedView = (CheckableImageView)itemView.findViewById(R.id.subscribed);
		}
	}

	/**
	 * Column indexes stay -1 until a cursor arrives; the three stats columns stay -1 whenever
	 * showEpisodeStats is false.
	 */
	public boolean showEpisodeStats;
	public int titleColumn = -1;
	public int authorColumn = -1;
	public int descriptionColumn = -1;
	public int artworkPathColumn = -1;
	public int subscriptionCountColumn = -1;
	public int newCountColumn = -1;
	public int episodeCountColumn = -1;
	public int unlistenedCountColumn = -1;
	public Drawable defaultArtwork = null;

	public PodcastListAdapter(Context context, Listener listener, boolean showEpisodeStats) {
		super(context, listener);
		this.showEpisodeStats = showEpisodeStats;
		defaultArtwork = ArtworkCache.requireInstance().getDefaultPodcastArtwork();
	}

	@Override
	public Cursor setSortedCursor(Cursor cursor, String sortOrder) {
		if(cursor != null) {
			// getColumnIndexOrThrow throws if the projection lacks a column; a null cursor leaves
			// the previous indexes in place.
			titleColumn = cursor.getColumnIndexOrThrow("FullTitle");
			authorColumn = cursor.getColumnIndexOrThrow("Author");
			descriptionColumn = cursor.getColumnIndexOrThrow("Description");
			artworkPathColumn = cursor.getColumnIndexOrThrow("ArtworkPath");
			subscriptionCountColumn = cursor.getColumnIndexOrThrow("SubscriptionCount");
			if(showEpisodeStats) {
				newCountColumn = cursor.getColumnIndexOrThrow("NewCount");
				episodeCountColumn = cursor.getColumnIndexOrThrow("EpisodeCount");
				unlistenedCountColumn = cursor.getColumnIndexOrThrow("UnlistenedCount");
			}
		}
		return(super.setSortedCursor(cursor, sortOrder));
	}

	@Override
	public void bindCursorToViewHolder(ViewHolder viewHolder, Cursor cursor) {
		super.bindCursorToViewHolder(viewHolder, cursor);
		Context context = viewHolder.itemView.getContext().getApplicationContext();
		// Flags are reset because holders are recycled; the 0x2000 and 0x1000 bits set below
		// travel to openPodcastDetail on click.
		viewHolder.flags = 0;
		viewHolder.titleView.setText(cursor.getString(titleColumn));
		if(showEpisodeStats) {
			int episodeCount = cursor.getInt(episodeCountColumn);
			int unlistenedCount = cursor.getInt(unlistenedCountColumn);
			// flag: podcast has unlistened episodes
			if(unlistenedCount > 0)
				viewHolder.flags |= 0x2000;
			Resources resources = context.getResources();
			// For 12 episodes of which 3 are unlistened, the subtitle is the Nepisodes plural for
			// 12 followed by the Nunlistened plural for 3 in parentheses.
			String subtitle = resources.getQuantityString(R.plurals.Nepisodes, episodeCount, episodeCount);
			if(unlistenedCount > 0)
				subtitle = String.format("%s (%s)", subtitle, resources.getQuantityString(R.plurals.Nunlistened, unlistenedCount, unlistenedCount));
			viewHolder.subtitleView.setText(subtitle);
			int newCount = cursor.getInt(newCountColumn);
			// The new-episode badge is hidden when the count is zero.
			viewHolder.newCountView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
			if(newCount > 0)
				viewHolder.newCountView.setText(String.valueOf(newCount));
		}else
			viewHolder.subtitleView.setText(cursor.getString(authorColumn));
		boolean isSubscribed = cursor.getInt(subscriptionCountColumn) > 0;
		// flag: podcast is subscribed
		if(isSubscribed)
			viewHolder.flags |= 0x1000;
		viewHolder.subscribedView.setChecked(isSubscribed);
		viewHolder.description = cursor.getString(descriptionColumn);
		final String artworkPath = cursor.getString(artworkPathColumn);
		if(artworkPath != null) {
			final String artworkUrl = "file://" + artworkPath;
			ArtworkCache.CacheDrawable cached = ArtworkCache.requireInstance().getCachedDrawable(artworkUrl, 0);
			if(cached != null)
				setArtwork(viewHolder, cached);
			else {
				// The layout position at request time lets the callback detect that the holder was
				// rebound to another row.
				final int position = viewHolder.getLayoutPosition();
				viewHolder.artworkTask = ArtworkCache.requireInstance().loadArtworkAsync(artworkUrl, 0, new ArtworkCache.Callback() {
					@Override
					public void onArtworkLoaded(ArtworkCache.CacheDrawable artwork) {
						if(artwork == null)
							setArtwork(viewHolder, defaultArtwork);
						else {
							// the holder was recycled for another row meanwhile
							if(viewHolder.getLayoutPosition() != position)
								artwork.setPending(false);
							else {
								// Only asynchronously loaded artwork fades in over 100 ms; cached
								// artwork is set without animation.
								viewHolder.artworkView.setAlpha(0.f);
								setArtwork(viewHolder, artwork);
								viewHolder.artworkView.animate().alpha(1.f).setDuration(100);
							}
						}
					}
				});
			}
		}
		else
			setArtwork(viewHolder, defaultArtwork);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 1 is the loading row from getItemViewType; it uses its own layout and gets no
		// click listeners.
		boolean loading = viewType == 1;
		View itemView = LayoutInflater.from(parent.getContext()).inflate(loading ? R.layout.list_item_loading : R.layout.list_item_podcast, parent, false);
		final ViewHolder holder = new ViewHolder(itemView);
		if(!loading) {
			bindClickListeners(holder, itemView);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows open the detail screen only when the listener is a PodcastListFragment.
					if(!(listener instanceof PodcastListFragment))
						return;
					PodcastListFragment fragment = (PodcastListFragment)listener;
					fragment.openPodcastDetail(holder.getItemId(), holder.titleView.getText().toString(), holder.artworkKey, holder.description, holder.flags, holder.artworkView);
				}
			});
			if(showEpisodeStats) {
				holder.subscribedView.setVisibility(View.GONE);
				holder.overflowButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.subscribedView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!(listener instanceof Fragment))
							return;
						PodcastBaseActivity activity = (PodcastBaseActivity)((Fragment)listener).getActivity();
						if(activity == null)
							return;
						long podcastId = holder.getItemId();
						// If the toggle now reads checked, the podcast is subscribed at once;
						// otherwise it is set back to checked and the unsubscribe dialog decides,
						// so an unconfirmed unsubscribe leaves it checked.
						if(holder.subscribedView.isChecked())
							activity.subscribePodcast(podcastId);
						else {
							holder.subscribedView.setChecked(true);
							activity.showUnsubscribeDialog(podcastId, holder.titleView.getText().toString());
						}
					}
				});
			}
		}
		return(holder);
	}

	// when set, a loading row is appended after the cursor items
	public boolean loadingVisible = false;

	/**
	 * With inherit true the count covers cursor rows only and leaves out the loading row.
	 */
	public int getItemCountFor(boolean inherit) {
		return(inherit ? super.getItemCount() : getItemCount());
	}

	@Override
	public int getItemCount() {
		return(super.getItemCount() + (loadingVisible ? 1 : 0));
	}

	/**
	 * Does nothing when the state is unchanged; with refresh, the row is inserted or removed at
	 * the index just past the cursor rows, e.g. 20 for 20 podcasts, and without it the caller must
	 * notify the change.
	 */
	public void setLoadingVisible(boolean visible, boolean refresh) {
		if(loadingVisible == visible)
			return;
		loadingVisible = visible;
		if(refresh) {
			int position = super.getItemCount();
			if(loadingVisible)
				notifyItemInserted(position);
			else
				notifyItemRemoved(position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With 20 cursor rows and loading shown, positions 0 to 19 are type 0 and position 20 is
		// type 1.
		return(loadingVisible && super.getItemCount() == position ? 1 : 0);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// The loading row has no cursor row behind it, so base binding is skipped for it.
		if(!loadingVisible || super.getItemCount() != position)
			super.onBindViewHolder(viewHolder, position);
	}

	@Override
	public long getItemId(int position) {
		if(loadingVisible && super.getItemCount() == position)
			return Integer.MAX_VALUE;
		return(super.getItemId(position));
	}
}
