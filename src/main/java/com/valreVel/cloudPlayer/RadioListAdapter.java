/*
 * Binds radio browse items into a RecyclerView. Each item's layout resource id is used as its view
 * type, so header rows and station rows inflate different layouts. Header rows show only a title;
 * station rows also show an optional format label, a subtitle and a square image loaded with
 * Picasso. Taps on station rows go to the Listener with the item last bound to that holder.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.util.StringUtils;
import com.valreVel.util.ViewUtils;
import com.valreVel.widget.ArrayAdapter;

public class RadioListAdapter
		extends ArrayAdapter<RadioTimeHelper.BrowseItem, RadioListAdapter.ViewHolder> {
	/**
	 * For header rows only titleView is used; the other fields are looked up by the same ids but
	 * never touched.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView subtitleView;
		public final TextView bitrateView;
		public final ImageView imageView;
		/**
		 * Updated on every bind, so the click listener set once in onCreateViewHolder reports the
		 * row's current item, not the item it was created for.
		 */
		public RadioTimeHelper.BrowseItem item;

		public ViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.line1);
			subtitleView = view.findViewById(R.id.line2);
			bitrateView = view.findViewById(R.id.bitrate);
			imageView = view.findViewById(R.id.image);
		}
	}

	public interface Listener {
		void onItemClick(RadioTimeHelper.BrowseItem item);
	}

	public Listener listener;

	public RadioListAdapter(Listener listener) {
		super();
		this.listener = listener;
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		final RadioTimeHelper.BrowseItem item = getItem(position);
		// The key is guideId, or the item text when guideId is null or empty. For example, guideId
		// "s123" gives "s123".hashCode(). Items sharing a key get the same id.
		return (TextUtils.isEmpty(item.guideId) ? item.text : item.guideId).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		final RadioTimeHelper.BrowseItem item = getItem(position);
		// The layout id doubles as the view type, and onCreateViewHolder inflates it directly.
		return item.isHeader ? R.layout.list_section : R.layout.list_item_radio;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Context context = holder.itemView.getContext().getApplicationContext();
		final RadioTimeHelper.BrowseItem item = getItem(position);
		holder.item = item;
		// Headers return after setting the title, without touching the station-only views.
		if (item.isHeader) {
			holder.titleView.setText(StringUtils.withRtlMarkIfNeeded(context, item.text));
		} else {
			holder.titleView.setText(item.text);
			final String bitrate = item.getFormat();
			if (bitrate != null) {
				holder.bitrateView.setVisibility(View.VISIBLE);
				holder.bitrateView.setText(bitrate);
			} else {
				holder.bitrateView.setVisibility(View.GONE);
			}
			final String subtitle = item.getSubtext();
			// The subtitle's parent container is hidden, not just the text view, so the space
			// around it collapses too.
			final View parent = (View) holder.subtitleView.getParent();
			if (TextUtils.isEmpty(subtitle)) {
				parent.setVisibility(View.GONE);
			} else {
				parent.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(subtitle);
			}
			// Clearing the drawable keeps a recycled holder from showing the previous station's
			// image.
			if (item.image == null) {
				holder.imageView.setVisibility(View.GONE);
				holder.imageView.setImageDrawable(null);
			} else {
				// The image is requested as a square the size of the view's layout width and
				// center-cropped to fill it.
				final int imageSize = ViewUtils.getLayoutWidth(holder.imageView);
				holder.imageView.setVisibility(View.VISIBLE);
				App.getPicasso(context)
						.load(item.image)
						.resize(imageSize, imageSize)
						.centerCrop()
						.into(holder.imageView);
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		final ViewHolder holder = new ViewHolder(v);
		// Only station rows get a click listener, so taps on section headers do nothing.
		if (viewType == R.layout.list_item_radio) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(holder.item);
					}
				}
			});
		}
		return holder;
	}
}
