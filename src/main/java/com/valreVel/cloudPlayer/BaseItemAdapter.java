/*
 * Adapts a cursor into a RecyclerView list of rows that can be clicked, long-clicked, selected in
 * bulk and fast-scrolled by letter. setSortedCursor swaps in each new cursor and rebuilds or
 * reuses an AlphabetIndexer, which the FastScroller then reads through isSectionEnabled and
 * getSectionName. Selection state lives in selectionMode and selectedIds, so setSelectionMode must
 * turn selection on before setItemSelected or selectAll record anything. Click handlers from
 * bindClickListeners report to the Listener, and artwork on recycled holders is released through
 * setArtwork.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.CompatUtils;
import com.valreVel.widget.CursorRecyclerViewAdapter;
import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseItemAdapter<T extends BaseItemAdapter.BaseViewHolder> extends CursorRecyclerViewAdapter<T> implements FastScroller.SectionProvider {

    /**
     * Callbacks for row events; every call site checks for a null listener, so leaving it null
     * just drops the events.
     */
    public interface Listener {
        public void onItemClicked(int position, long id, String title, String artworkUri, int flags);
        public boolean onItemLongClicked(int position, long id, String title);
        public void onOverflowClicked(long id, String title, View view, int flags);
        public void onSelectionChanged(Long[] ids);
    }

    public Listener listener = null;
    public boolean selectionLocked = false;
    /**
     * Stays -1 until setSelectionMode first runs, then holds the time of the last mode change in
     * milliseconds.
     */
    public long lastSelectionChange = -1;
    public boolean selectionMode = false;
    /**
     * Non-null only while selectionMode is true; setItemSelected and selectAll use it without a
     * null check, so they rely on that check first.
     */
    public ArrayList<Long> selectedIds = null;
    public AlphabetIndexer sectionIndexer = null;
    public String sortColumn = null;
    public String sortKey = null;
    public String sortOrder = null;
    /**
     * A value of -1 skips the matching check in bindItemFlags.
     */
    public int sourceTypeColumn = -1;
    public int flagColumn = -1;

    /**
     * Returning null turns off section indexing; entries are compared to the whole first term of
     * the sort order, direction included, such as "title ASC".
     */
    public String[] getSortableColumns() {
        return null;
    }

    public BaseItemAdapter(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Set the cursor to use for this adapter based on the specified sort order.
     * Using this call ensures that the section indexer is re-calculated.
     *
     * @param cursor the cursor to use
     * @param order the sort order to use
     * @return the result of swapping in the cursor
     */
    public Cursor setSortedCursor(Cursor cursor, String order) {
        String previousOrder = sortOrder;
        sortOrder = order;
        // For "title ASC, artist ASC" the key is "title ASC" and the column is "title".
        sortKey = sortOrder != null ? sortOrder.split(",")[0] : null;
        sortColumn = sortKey != null ? sortKey.split(" ")[0] : null;

        if (cursor != null) {
            String[] cols = getSortableColumns();

            if (cols != null && Arrays.asList(cols).contains(sortKey)) {
                // When the order is unchanged the existing indexer is pointed at the new cursor
                // instead of being rebuilt.
                if (sectionIndexer != null && sortOrder.equals(previousOrder)) {
                    sectionIndexer.setCursor(cursor);

                } else {
                    int column = cursor.getColumnIndex(sortColumn);
                    if (column != -1) {
                        // Sections are a space followed by A to Z, matched against the sort
                        // column's values.
                        sectionIndexer = new AlphabetIndexer(cursor, column, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

                    } else {
                        Log.e("BaseItemAdapter", "could not find index for sortColumn");
                        clearSectionIndexer();
                    }
                }

            } else {
                clearSectionIndexer();
            }

        } else {
            clearSectionIndexer();
        }

        return super.swapCursor(cursor);
    }

    public final void clearSectionIndexer() {
        if (sectionIndexer != null) {
            // detach the cursor from the old indexer before dropping it
            sectionIndexer.setCursor(null);
        }

        sectionIndexer = null;
    }

    /**
     * Ignores calls outside selection mode and calls that would not change the set, so the
     * listener only hears about real changes.
     */
    public final void setItemSelected(long id, boolean selected) {
        if (selectionMode) {
            if (selected) {
                if (selectedIds.contains(id)) {
                    return;
                }

                selectedIds.add(id);

            } else {
                if (!selectedIds.contains(id)) {
                    return;
                }

                // id is a primitive long, which cannot widen to int, so this boxes it and removes
                // by value, not by index.
                selectedIds.remove(id);
            }

            if (listener != null) {
                listener.onSelectionChanged(getSelectedIds());
            }
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        lastSelectionChange = System.currentTimeMillis();
        // Turning selection on always starts with an empty set, and turning it off discards the
        // set.
        selectedIds = selectionMode ? new ArrayList<Long>() : null;
        refreshItems();
    }

    public Long[] getSelectedIds() {
        // Returns a fresh array, or null outside selection mode.
        return selectionMode ? selectedIds.toArray(new Long[selectedIds.size()]) : null;
    }

    @Override
    public void bindItemFlags(T vh, Cursor cursor) {
        // Holders are reused, so the bits are cleared first; otherwise a previous row's flags
        // would carry over.
        vh.flags = 0;

        // Sets bit 0x02 when the row's source type value is greater than that of SourceType.Local.
        if (sourceTypeColumn != -1 && cursor.getInt(sourceTypeColumn) > NGMediaStore.SourceType.Local.getValue()) {
            vh.flags |= 0x02;
        }
        // Sets bit 0x04 only for a non-null flag value of exactly 1.
        if (flagColumn != -1 && !cursor.isNull(flagColumn) && cursor.getInt(flagColumn) == 1) {
            vh.flags |= 0x04;
        }
    }

    @Override
    public void onHolderDetached(T holder) {
        // A detached holder keeps its artwork unless the cursor data is no longer valid.
        if (!isDataValid()) {
            releaseHolderArtwork(holder);
        }
    }

    @Override
    public void onHolderRecycled(T holder) {
        releaseHolderArtwork(holder);
    }

    /**
     * Cancels any pending artwork load, forgets the key and clears the image so the old cached
     * drawable is marked not in use.
     */
    public final void releaseHolderArtwork(BaseViewHolder holder) {
        if (holder.artworkTask != null) {
            holder.artworkTask.cancel();
            holder.artworkTask = null;
        }

        holder.artworkKey = null;

        if (holder.artworkView != null) {
            setArtwork(holder, null);
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public final View container;
        public final TextView titleView, subtitleView;
        public final ImageView artworkView;
        public final CheckBox checkBox;
        public final ImageView overflowButton;

        public ArtworkCache.AsyncOperation artworkTask = null;
        public String artworkKey = null;
        public int flags = 0;

        /**
         * Any of these views can be null if the layout lacks the id; the click handlers read
         * titleView without a check.
         */
        public BaseViewHolder(View itemView) {
            super(itemView);

            artworkView = (ImageView) itemView.findViewById(R.id.image);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            container = itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.line1);
            subtitleView = (TextView) itemView.findViewById(R.id.line2);
            overflowButton = (ImageView) itemView.findViewById(R.id.overflow);

            if (overflowButton != null) {
                CompatUtils.tintImageView(overflowButton, itemView.getContext().getResources().getColor(R.color.overflow));
            }
        }
    }

    public void bindClickListeners(final T viewHolder, View itemView) {
        // handler for entire item (selects item or calls the listener)
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    // Flips the checkbox by hand because a click on the row itself does not reach
                    // the checkbox.
                    boolean selected = !viewHolder.checkBox.isChecked();
                    viewHolder.checkBox.setChecked(selected);
                    forwardSelection(BaseItemAdapter.this, viewHolder.getItemId(), selected);

                } else {
                    if (listener != null) {
                        listener.onItemClicked(viewHolder.getBindingAdapterPosition(), viewHolder.getItemId(), viewHolder.titleView.getText().toString(),
                                viewHolder.artworkKey, viewHolder.flags);
                    }
                }
            }
        });

        // Reads selectionLocked at bind time, so holders bound before lockSelection keep their
        // long-click handler.
        if (!selectionLocked) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean handled = false;

                    if (listener != null) {
                        final int position = viewHolder.getBindingAdapterPosition();
                        final long rowId = viewHolder.getItemId();
                        final String row = viewHolder.titleView.getText().toString();

                        // The row is selected only if the listener returns true and selection mode
                        // is already on, since setItemSelected ignores calls otherwise.
                        if (handled = listener.onItemLongClicked(position, rowId, row)) {
                            forwardSelection(BaseItemAdapter.this, rowId, true);
                        }
                    }

                    return handled;
                }
            });
        }

        // handler for selection checkbox
        if (viewHolder.checkBox != null) {
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled itself when onClick runs, so its current
                    // state is the wanted one.
                    boolean selected = viewHolder.checkBox.isChecked();
                    forwardSelection(BaseItemAdapter.this, viewHolder.getItemId(), selected);
                }
            });
        }


        // handler for overflow menu popup
        if (viewHolder.overflowButton != null) {
            viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOverflowClicked(viewHolder.getItemId(), viewHolder.titleView.getText().toString(), viewHolder.overflowButton,
                                viewHolder.flags);
                    }
                }
            });
        }
    }

    public void selectAll() {
        if (selectionMode) {
            final int count = getItemCount();

            // An empty list leaves the selection untouched and sends no callback.
            if (count != 0) {
                // select all or none
                boolean select = selectedIds.size() != count;

                // deselect all
                selectedIds.clear();

                // select all
                if (select) {
                    for (int i = 0; i < count; i++) {
                        selectedIds.add(getItemId(i));
                    }
                }

                refreshItems();

                // The listener is notified once for the whole batch rather than once per row.
                if (listener != null) {
                    listener.onSelectionChanged(getSelectedIds());
                }
            }
        }
    }

    public static void forwardSelection(BaseItemAdapter adapter, long rowId, boolean selected) {
        adapter.setItemSelected(rowId, selected);
    }

    public void setArtwork(BaseViewHolder viewHolder, Drawable drawable) {
        // cleanup the old drawable
        Drawable oldDrawable = viewHolder.artworkView.getDrawable();

        // Same drawable means nothing to swap or release.
        if (oldDrawable != drawable) {
            viewHolder.artworkView.setImageDrawable(drawable);

            if (drawable instanceof ArtworkCache.CacheDrawable) {
                // A non-cache drawable or null leaves artworkKey as it was; releaseHolderArtwork
                // clears the key before calling here.
                viewHolder.artworkKey = ((ArtworkCache.CacheDrawable)drawable).getUri();
            }

            // Marks the replaced cached drawable as no longer used by this view.
            if (oldDrawable instanceof ArtworkCache.CacheDrawable) {
                ((ArtworkCache.CacheDrawable) oldDrawable).setInUse(false);
            }
        }
    }

    /**
     * One-way switch; nothing here ever sets selectionLocked back to false.
     */
    public void lockSelection() {
        if (!selectionLocked) {
            selectionLocked = true;
            refreshItems();
        }
    }

    // SectionProvider methods for FastScroller
    @Override
    public boolean isSectionEnabled() {
        return sectionIndexer != null;
    }

    @Override
    public String getSectionName(int position) {
        // Assumes sectionIndexer is non-null, which isSectionEnabled reports.
        Object[] sections = sectionIndexer.getSections();
        if (sections == null) {
            return null;
        }

        int sectionIndex = sectionIndexer.getSectionForPosition(position);
        // An index outside the section array yields null instead of throwing.
        return sectionIndex < 0 || sectionIndex >= sections.length ? null : sections[sectionIndex].toString();
    }
}
