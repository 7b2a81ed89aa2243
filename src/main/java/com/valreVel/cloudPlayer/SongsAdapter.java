package com.valreVel.cloudPlayer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.StringUtils;
import com.valreVel.util.ViewUtils;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import java.util.ArrayList;

public class SongsAdapter extends ListItemAdapter implements DraggableItemAdapter<ListItemAdapter.ViewHolder>  {
    /**
     * Sort clauses whose primary column can section the list; SongsFragment adds a clause's first
     * word to its projection when its primary sort clause appears here.
     */
    public static final String[] SORT_ORDERS_ALL = new String[] {
            "SortTitle COLLATE UNICODE",
            "SortArtistName COLLATE UNICODE",
            "Duration DESC",
            "Duration"
    };

    /**
     * Returned by getSortableColumns, so the two duration orders are left out of it.
     */
    public static final String[] SORT_ORDERS_BASIC = new String[] {
            "SortTitle COLLATE UNICODE",
            "SortArtistName COLLATE UNICODE"
    };

    /**
     * Shown in place of an artist name that is the literal string "<unknown>".
     */
    public String unknownArtistName = null;
    /**
     * Each index stays -1 until setSortedCursor resolves it against a non-null cursor; a track
     * number index of -1 hides the number view.
     */
    public int titleColumnIndex = -1;
    public int artistNameColumnIndex = -1;
    public int localPathColumnIndex = -1;
    public int mediaIdColumnIndex = -1;
    public int durationColumnIndex = -1;
    public int trackNumberColumnIndex = -1;
    public int artworkLocalPathColumnIndex = -1;
    public int albumArtworkLocalPathColumnIndex = -1;
    /**
     * setCollectionId stores only values of zero or more and null otherwise; when set, the playing
     * check reads the "MediaId" column instead of the item id.
     */
    public Long collectionId = null;
    /**
     * Media id of the row that shows the play indicator; starts at -1.
     */
    public long playingMediaId = -1;
    public Drawable fallbackArtwork = null;

    public SongsAdapter(Context context, Listener l, boolean useWidthAnimation) {
        super(context, l, useWidthAnimation);

        unknownArtistName = context.getString(com.valreVel.androidPlayer.R.string.unknown_artist);
        if (useWidthAnimation) {
            // Fallback artwork is only needed when artwork is drawn, which happens only with width
            // animation on; otherwise it stays null.
            fallbackArtwork = ArtworkCache.requireInstance().getDefaultArtwork2x();
        }
    }

    /**
     * Lets the anonymous artwork callback reach the field through the enclosing adapter instance.
     */
    public static Drawable getFallbackArtwork(SongsAdapter adapter) {
        return adapter.fallbackArtwork;
    }

    @Override
    public boolean isSectionEnabled() {
        // A duration sort always has sections, which getSectionName labels with formatted
        // durations; other sorts defer to the base class.
        return !"Duration".equals(sortColumn) ? super.isSectionEnabled() : true;
    }


    @Override
    public Cursor setSortedCursor(Cursor c, String sortKey) {
        // The indexes below are read from the incoming cursor c, not from the value the base call
        // returns.
        Cursor sortedCursor = super.setSortedCursor(c, sortKey);

        if (c != null) {
            titleColumnIndex = c.getColumnIndex("Title");
            artistNameColumnIndex = c.getColumnIndex("ArtistName");
            localPathColumnIndex = c.getColumnIndex("LocalPath");
            sourceTypeColumn = c.getColumnIndex("SourceType");
            flagColumn = c.getColumnIndex("Pinned");
            trackNumberColumnIndex = c.getColumnIndex("TrackNumber");
            // SongsFragment puts "MediaId" in the projection only for collection queries;
            // otherwise this index keeps its previous value.
            if (collectionId != null)
                mediaIdColumnIndex = c.getColumnIndex("MediaId");
            // Only getSectionName uses this index, and only under a duration sort.
            if ("Duration".equals(sortColumn))
                durationColumnIndex = c.getColumnIndex("Duration");
            artworkLocalPathColumnIndex = c.getColumnIndex("ArtworkLocalPath");
            albumArtworkLocalPathColumnIndex = c.getColumnIndex("AlbumArtworkLocalPath");
        }

        return sortedCursor;
    }


    @Override
    public boolean showsDragHandle() {
        // Handles appear only inside a real collection sorted by "PlayOrder", where a list
        // position maps directly to a PlayOrder value written by onMoveItem.
        return (collectionId != null && collectionId >= 0 && "PlayOrder".equals(sortKey));
    }

    @Override
    public void bindItemFlags(ViewHolder holder, Cursor cursor) {
        super.bindItemFlags(holder, cursor);

        if (trackNumberColumnIndex != -1 && !cursor.isNull(trackNumberColumnIndex)) {
            holder.trackNumber.setVisibility(View.VISIBLE);
            // Only the last three digits are shown; for example, a stored value of 2005 displays
            // as 5.
            int trackNumber = cursor.getInt(trackNumberColumnIndex) % 1000;
            holder.trackNumber.setText(String.valueOf(trackNumber));
        } else {
            holder.trackNumber.setVisibility(View.GONE);
        }

        // In a collection the comparison uses the MediaId column; elsewhere it uses the adapter's
        // item id.
        long id = (collectionId != null) ? cursor.getLong(mediaIdColumnIndex) : holder.getItemId();
        holder.playIndicator.setVisibility(playingMediaId == id ? View.VISIBLE : View.GONE);

        String title = cursor.getString(titleColumnIndex);
        String artistName = cursor.getString(artistNameColumnIndex);
        boolean isUnknown = "<unknown>".equals(artistName);
        if (isUnknown)
            artistName = unknownArtistName;
        // A null LocalPath means the file is not on the device, so bit 1 of the holder flags is
        // set only for local copies.
        boolean available = !cursor.isNull(localPathColumnIndex);

        holder.titleView.setText(title);
        holder.subtitleView.setText(artistName);

        // mark as available locally
        if (available)
            holder.flags |= 1;

        if (useWidthAnimation) {
            // check if track has artwork
            String lp = null;
            // The track's own artwork path wins; the album's artwork path is used only when the
            // track has none.
            if (!cursor.isNull(artworkLocalPathColumnIndex))
                lp = cursor.getString(artworkLocalPathColumnIndex);
            else if (!cursor.isNull(albumArtworkLocalPathColumnIndex))
                lp = cursor.getString(albumArtworkLocalPathColumnIndex);
            if (lp != null) {
                // cache key is a file URI
                final String uri = "file://" + lp;
                // Captured so the callback can tell whether the holder has been rebound to another
                // row before loading finishes.
                final int boundPosition = holder.getBindingAdapterPosition();
                ArtworkCache.CacheDrawable cd = ArtworkCache.requireInstance().getCachedDrawable(uri, 0);
                if (cd != null) {
                    // A cache hit is set right away, without the fade used for async loads.
                    setArtwork(holder, cd);
                } else {
                    holder.artworkTask = ArtworkCache.requireInstance().loadArtworkAsync(uri, 0, new ArtworkCache.Callback() {
                        @Override
                        public void onArtworkLoaded(ArtworkCache.CacheDrawable cd) {
                            if (cd == null) {
                                // no artwork found, set fallback artwork
                                setArtwork(holder, getFallbackArtwork(SongsAdapter.this));
                                return;
                            }

                            // check if artwork request is outdated
                            if (holder.getBindingAdapterPosition() != boundPosition) {
                                // clear the pending state of the drawable
                                cd.setPending(false);
                                // Stale result: the drawable is cleared of its pending state but
                                // not shown in the reused holder.
                                return;
                            }

                            // fade in artwork
                            holder.artworkView.setAlpha(0.0f);
                            // The artwork fades from alpha 0 to 1 over 100 ms.
                            setArtwork(holder, cd);
                            holder.artworkView.animate().alpha(1.0f).setDuration(100);
                        }
                    });
                }
            } else {
                // No artwork path in either column, so the default artwork is shown.
                setArtwork(holder, fallbackArtwork);
            }
        }
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // A drag starts only from a visible handle, and only when the touch x lies left of the
        // handle's right edge.
        View dragHandle = holder.dragHandle;
        if (dragHandle.getVisibility() != View.VISIBLE)
            return false;

        // Right edge = the handle's left offset from ViewUtils plus its width.
        int right = ViewUtils.getLeftOffset(dragHandle) + dragHandle.getWidth();
        return x < right;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        return null;
    }

    /**
     * Null and negative ids both collapse to null, so only real collections enable drag handles
     * and the MediaId lookup.
     */
    public void setCollectionId(Long collectionId) {
        Long old = this.collectionId;
        if (collectionId != null && collectionId >= 0) {
            this.collectionId = collectionId;
        } else {
            this.collectionId = null;
        }
        // needs to redraw items to show/hide drag handles
        if (this.collectionId != old)
            notifyDataSetChanged();
    }

    /**
     * Every row may change its indicator, so the whole list is redrawn, but only when the id
     * actually changes.
     */
    public void setPlayingMediaId(long playingMediaId) {
        if (this.playingMediaId != playingMediaId) {
            this.playingMediaId = playingMediaId;
            notifyDataSetChanged();
        }
    }


    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("SongsAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        if (fromPosition == toPosition)
            return;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Needs a non-null collectionId, because the member rows are addressed under this
        // collection's members URI.
        Uri uri = NGMediaStore.Collection.Members.buildMembersUri(collectionId);

        // Ids are read from the cursor in its old order before the batch runs. Example, moving
        // 1→3: the item at 1 gets PlayOrder 3, and the items at 2 and 3 get 1 and 2. Moving 3→1:
        // the item at 3 gets 1, and the items at 2 and 1 get 3 and 2.
        long id = getItemId(fromPosition);
        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("_id=?", new String[] {String.valueOf(id)})
                .withValue("PlayOrder", toPosition)
                .build());

        if (toPosition > fromPosition) {
            for (int position = fromPosition + 1; position <= toPosition; position++) {
                id = getItemId(position);
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection("_id=?", new String[] {String.valueOf(id)})
                        .withValue("PlayOrder", position - 1)
                        .build());
            }
        } else if (toPosition < fromPosition) {
            for (int position = fromPosition - 1; position >= toPosition; position--) {
                id = getItemId(position);
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection("_id=?", new String[] {String.valueOf(id)})
                        .withValue("PlayOrder", position + 1)
                        .build());
            }
        }

        // The collection's DateModified update goes into the same batch as the reordering.
        uri = NGMediaStore.Collection.buildCollectionUri(collectionId);
        ops.add(ContentProviderOperation.newUpdate(uri)
                .withValue("DateModified", System.currentTimeMillis())
                .build());

        // On failure the error is logged and notifyItemMoved is skipped, so the view is not moved.
        try {
            context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
        } catch (Exception e) {
            Log.e("SongsAdapter", "applyBatch error", e);
            return;
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // A drop is accepted at any position.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }


    @Override
    public String[] getSortableColumns() {
        return SORT_ORDERS_BASIC;
    }

    @Override
    public String getSectionName(int position) {
        // Only a duration sort uses custom section names; all other sorts use the base class.
        if (!"Duration".equals(sortColumn))
            return super.getSectionName(position);

        Cursor cursor = getCursor();
        if (cursor == null) {
            return null;
        }
        // Returns null when there is no cursor or the position cannot be reached.
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        long duration = cursor.getLong(durationColumnIndex);
        // The stored duration is divided by 1000 before formatting; for example, 185000 becomes
        // 185.
        return StringUtils.formatDurationWithContext(context, duration / 1000);
    }
}
