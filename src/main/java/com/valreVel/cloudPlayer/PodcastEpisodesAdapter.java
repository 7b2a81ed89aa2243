/*
 * Shows a podcast's episodes from a database cursor as list rows, with an optional description row
 * at position 0 that pushes every cursor row down by one. setSortedCursor caches the column
 * indexes that bindCursorToViewHolder later reads. When a description is set, onBindViewHolder,
 * getItemId, getItemCount and getItemViewType all apply the same one-row offset. Each episode
 * row's holder listens to a DownloadService task found by its item id and updates its progress bar
 * and buttons from the task's callbacks; recycling detaches it. Button clicks are forwarded only
 * when the listener is a PodcastEpisodesFragment.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.valreVel.androidPlayer.R;
import com.valreVel.graphics.PieProgressDrawable;
import com.valreVel.util.CompatUtils;
import com.valreVel.util.StringUtils;
import com.valreVel.util.ViewUtils;

public class PodcastEpisodesAdapter extends BaseItemAdapter<PodcastEpisodesAdapter.ViewHolder> {
    public PodcastEpisodesAdapter(final Context context, final Listener listener) {
        super(context, listener);
    }

    /**
     * One holder class serves both the description layout and the episode layout, so views missing
     * from the inflated layout are null and the constructor checks them before use.
     */
    public static class ViewHolder extends BaseViewHolder implements DownloadService.TaskListener {
        public final TextView pubDateView;
        public final ImageButton downloadButton;
        public final ImageButton cancelButton;
        public final ImageButton deleteButton;
        public final ImageButton infoButton;
        /**
         * The task whose callbacks update this row; change it only through setDownloadTask so
         * listener registration stays paired.
         */
        public DownloadService.DownloadTask downloadTask;
        public final ProgressBar progressBar;

        /**
         * Stays null when the layout has no subtitle view.
         */
        public PieProgressDrawable pieProgress;

        public String synopsis;

        public ViewHolder(final View view) {
            super(view);
            pubDateView = view.findViewById(R.id.pub_date);
            downloadButton = view.findViewById(R.id.download);
            cancelButton = view.findViewById(R.id.cancel);
            deleteButton = view.findViewById(R.id.delete);
            infoButton = view.findViewById(R.id.info);
            progressBar = view.findViewById(R.id.progress);
            int overflowColor = ContextCompat.getColor(view.getContext(), R.color.overflow);
            for (ImageButton button : new ImageButton[] { downloadButton, cancelButton, deleteButton, infoButton }) {
                if (button != null) {
                    CompatUtils.setTint(button, overflowColor);
                }
            }
            if (subtitleView != null) {
                pieProgress = new PieProgressDrawable();
                // Explicit bounds are required because setCompoundDrawables draws a drawable at
                // its current bounds rather than its intrinsic size.
                pieProgress.setBounds(0, 0, 50, 50);
                pieProgress.setColor(overflowColor);
                subtitleView.setCompoundDrawablePadding(15);
            }
        }

        public static ImageButton getCancelButton(final ViewHolder holder) {
            return holder.cancelButton;
        }

        public static ImageButton getDeleteButton(final ViewHolder holder) {
            return holder.deleteButton;
        }

        public static ImageButton getDownloadButton(final ViewHolder holder) {
            return holder.downloadButton;
        }

        public static ImageButton getInfoButton(final ViewHolder holder) {
            return holder.infoButton;
        }

        public static PieProgressDrawable getPieProgress(final ViewHolder holder) {
            return holder.pieProgress;
        }

        public static ProgressBar getProgressBar(final ViewHolder holder) {
            return holder.progressBar;
        }

        public static TextView getPubDateView(final ViewHolder holder) {
            return holder.pubDateView;
        }

        public static String getSynopsis(final ViewHolder holder) {
            return holder.synopsis;
        }

        public static void setSynopsis(final ViewHolder holder, String synopsis) {
            holder.synopsis = synopsis;
        }

        /**
         * Passing the same task again does nothing, so the holder is never registered twice.
         * Otherwise it unregisters from the old task before registering with the new one, so a
         * reused holder gets no callbacks for another row's task. Passing null just detaches it.
         */
        public void setDownloadTask(final DownloadService.DownloadTask downloadTask) {
            if (this.downloadTask != downloadTask) {
                if (this.downloadTask != null) {
                    this.downloadTask.removeListener(this);
                }
                this.downloadTask = downloadTask;
                if (this.downloadTask != null) {
                    this.downloadTask.addListener(this);
                }
            }
        }

        @Override
        public void onProgress() {
            if (downloadTask == null) {
                return;
            }
            float progress = downloadTask.getProgress();
            // Exactly zero progress shows an indeterminate bar.
            progressBar.setIndeterminate(progress == 0.);
            // Progress is written only while the task reports completed and is 0 otherwise; for
            // example, max 100 and progress 0.42 gives 42.
            progressBar.setProgress(downloadTask.isCompleted() ? (int) (progressBar.getMax() * progress) : 0);
        }

        @Override
        public void onStateChanged() {
            // With no task, both flags are false, so the progress bar and cancel button are hidden
            // and the download button is shown.
            final boolean pending = downloadTask != null && downloadTask.isPending();
            final boolean completed = downloadTask != null && downloadTask.isCompleted();
            final boolean queued = pending || completed;
            progressBar.setVisibility(completed ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(queued ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(queued ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * HTML text for the extra top row; while it is non-null every position is offset by one.
     */
    public String description = null;
    /**
     * Each index is -1 until a non-null cursor is set, and getColumnIndex also returns -1 when a
     * column is absent.
     */
    public int titleColumn = -1;
    public int publicationDateColumn = -1;
    public int durationColumn = -1;
    public int sizeColumn = -1;
    public int locationColumn = -1;
    public int lastPlayPositionColumn = -1;

    public int synopsisColumn = -1;

    public int typeColumn = -1;

    @Override
    public Cursor setSortedCursor(Cursor cursor, String columnName) {
        if (cursor != null) {
            titleColumn = cursor.getColumnIndex("FullTitle");
            publicationDateColumn = cursor.getColumnIndex("PublicationDate");
            durationColumn = cursor.getColumnIndex("Duration");
            sizeColumn = cursor.getColumnIndex("Size");
            locationColumn = cursor.getColumnIndex("Location");
            lastPlayPositionColumn = cursor.getColumnIndex("LastPlayPosition");
            synopsisColumn = cursor.getColumnIndex("Synopsis");
            typeColumn = cursor.getColumnIndex("Type");
        }
        return super.setSortedCursor(cursor, columnName);
    }

    /**
     * Estimates the line count by dividing the text's measured pixel width by the title width.
     * Under four lines the full text is shown with no click handling. Otherwise a shortened text
     * ending in the read-more label is shown, and tapping the row switches between it and the full
     * text.
     */
    public final void bindDescription(final ViewHolder holder) {
        final Spanned s = Html.fromHtml(description);
        final String text = s.toString();
        final Context context = holder.itemView.getContext();
        int width = holder.titleView.getWidth();
        // Before the first layout pass the view reports zero width, which would make the division
        // fail.
        if (width == 0) {
            // width not measured yet, estimate from the display width
            width = ArtworkUtils.Companion.getDisplayWidth(context);
        }
        // Integer division: 3000 px of text in a 700 px view gives 4 lines and is shortened, while
        // 2700 px gives 3 and is shown whole.
        int estimatedLines = ViewUtils.measureTextWidth(text, holder.titleView.getPaint()) / width;
        if (estimatedLines < 4) {
            // does not need read more
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);
            holder.titleView.setText(s);
            return;
        }

        // Keeps about three lines' worth of characters: 400 characters over 4 lines gives 100 * 3
        // = 300. The cut then moves to the first space at or after that index, or stays at 300 if
        // no later space exists.
        int midIndex = text.length() / estimatedLines * 3;
        int spaceIndex = text.indexOf(' ', midIndex);
        if (spaceIndex < 0) {
            spaceIndex = midIndex;
        }
        String readMore = context.getString(R.string.read_more);
        final String readMoreText = text.substring(0, spaceIndex) + "...  " + readMore.toUpperCase();
        final SpannableString readMoreSpan = new SpannableString(readMoreText);
        // The bold and accent spans cover only the trailing label, located by subtracting its
        // length from the total length.
        int readMoreIndex = readMoreText.length() - readMore.length();
        int readMoreTextLength = readMoreText.length();
        readMoreSpan.setSpan(new StyleSpan(Typeface.BOLD), readMoreIndex, readMoreTextLength,
                             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int accentNormal = ContextCompat.getColor(context, R.color.accent_normal);
        readMoreSpan.setSpan(new ForegroundColorSpan(accentNormal), readMoreIndex,
                readMoreTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The tag stores the toggle state on the view itself. A null or TRUE tag shows the
        // shortened text and a FALSE tag shows the full text, so the choice survives rebinding the
        // same holder.
        final Object tag = holder.titleView.getTag();
        holder.titleView.setText(tag == null || Boolean.TRUE.equals(tag) ? readMoreSpan : s);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap swaps the text and flips the tag, so the next tap reverses it.
                final Object tag = holder.titleView.getTag();
                boolean expanded = tag == null || Boolean.TRUE.equals(tag);
                holder.titleView.setText(expanded ? s : readMoreSpan);
                holder.titleView.setTag(!expanded);
            }
        });
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        // Position 0 is the description row; for example, adapter position 3 binds cursor row 2.
        if (description != null) {
            if (position == 0) {
                bindDescription(holder);
                return;
            } else {
                super.onBindViewHolder(holder, position - 1);
                return;
            }
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // One extra row is counted for the description.
        return description != null ? count + 1 : count;
    }

    @Override
    public void bindCursorToViewHolder(final @NonNull ViewHolder holder, final Cursor cursor) {
        super.bindCursorToViewHolder(holder, cursor);

        final Context context = holder.itemView.getContext().getApplicationContext();
        String title = cursor.getString(titleColumn);
        holder.titleView.setText(title);

        long pubDate = cursor.getLong(publicationDateColumn);
        if (pubDate != 0) {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
            String dateString = DateUtils.formatDateTime(context, pubDate, flags).toUpperCase();
            // Spaces become line breaks so the parts of the short date stack vertically.
            dateString = dateString.replace(" ", "\n");
            ViewHolder.getPubDateView(holder).setText(dateString);
        }
        String time = "";
        long duration = cursor.getLong(durationColumn);
        if (duration > 0) {
            // Under an hour shows whole minutes, for example 2,700,000 ms gives 45. Longer
            // durations use elapsed-time format, for example 5,400,000 ms becomes 5400 s, shown as
            // 1:30:00.
            if (duration < 60 * 60 * 1000) { // less than 1 hour
                time = context.getString(R.string.min, duration / (60 * 1000));
            } else {
                time = DateUtils.formatElapsedTime(duration / 1000);
            }
        }

        CharSequence subtitle = time;
        final String size = StringUtils.formatFileSize(cursor.getLong(sizeColumn));
        // The format puts the time, a space and a middle dot first, so the bold span at timeLength
        // + 1 covers just the dot; with an empty time, the dot is at index 1.
        if (size != null) {
            subtitle = new SpannableString(String.format("%s \u00b7 %s", time, size));
            final int timeLength = time.length();
            ((SpannableString) subtitle).setSpan(new StyleSpan(Typeface.BOLD), timeLength + 1,
                                                 timeLength + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.subtitleView.setText(subtitle);

        long posMs = cursor.getLong(lastPlayPositionColumn);
        if (posMs > 0) {
            // A zero duration shows a full pie; otherwise the ratio is capped at 1. For example,
            // 30 minutes into a 60-minute episode gives level 50.
            final float progress = duration == 0 ? 1 : Math.min(1, posMs / (float) duration);
            ViewHolder.getPieProgress(holder).setLevel((int) (progress * 100));
            holder.subtitleView.setCompoundDrawables(ViewHolder.getPieProgress(holder), null, null, null);
        } else {
            holder.subtitleView.setCompoundDrawables(null, null, null, null);
        }

        // A non-empty location means the episode has been downloaded.
        boolean completed = !TextUtils.isEmpty(cursor.getString(locationColumn));
        if (completed) {
            // episode has a local file
            holder.flags |= 1;
        }

        ViewHolder.getDeleteButton(holder).setVisibility(completed ? View.VISIBLE : View.GONE);
        // Downloaded rows hide every download control and drop any task. Other rows look up a task
        // by kind 1 and item id, then call both callbacks directly so the views match the task's
        // current state immediately instead of waiting for a callback.
        if (completed) {
            ViewHolder.getProgressBar(holder).setVisibility(View.GONE);
            ViewHolder.getDownloadButton(holder).setVisibility(View.GONE);
            ViewHolder.getCancelButton(holder).setVisibility(View.GONE);
            holder.setDownloadTask(null);
        } else {
            holder.setDownloadTask(DownloadService.findTask(1, holder.getItemId()));
            holder.onStateChanged();
            holder.onProgress();
        }

        // Kept so the info button can pass it to the episode sheet.
        ViewHolder.setSynopsis(holder, cursor.getString(synopsisColumn));

        String type = cursor.getString(typeColumn);
        // The type column holds a MIME type, so a "video/" prefix marks video episodes.
        if (type != null && type.startsWith("video/")) {
            // episode is a video
            holder.flags |= 8;
        }
    }

    @Override
    public long getItemId(final int position) {
        if (description != null) {
            if (position == 0) {
                return Integer.MAX_VALUE;
            } else {
                return super.getItemId(position - 1);
            }
        }
        return super.getItemId(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (type == 1) {
            view = inflater.inflate(R.layout.list_item_podcast_desc, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_podcast_episode, parent, false);
        }
        final ViewHolder holder = new ViewHolder(view);
        if (type != 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Listener listener = PodcastEpisodesAdapter.this.listener;
                    if (listener != null) {
                        long id = holder.getItemId();
                        String title = holder.titleView.getText().toString();
                        listener.onItemClicked(-1, id, title, holder.artworkKey, holder.flags);
                    }
                }
            });
            ViewHolder.getDownloadButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // An existing task is resumed; otherwise the fragment is asked to download the
                    // episode by id.
                    if (holder.downloadTask != null) {
                        holder.downloadTask.resume();
                    } else {
                        final Listener listener = PodcastEpisodesAdapter.this.listener;
                        if (!(listener instanceof PodcastEpisodesFragment)) {
                            return;
                        }
                        ((PodcastEpisodesFragment) listener).downloadEpisode(holder.getItemId());
                    }
                }
            });
            ViewHolder.getCancelButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each button handler does nothing unless the listener is a
                    // PodcastEpisodesFragment, then passes the holder's current item id to it.
                    final Listener listener = PodcastEpisodesAdapter.this.listener;
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).queueDownload(holder.getItemId());
                }
            });
            ViewHolder.getDeleteButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Listener listener = PodcastEpisodesAdapter.this.listener;
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).deleteEpisode(holder.getItemId());
                }
            });
            ViewHolder.getInfoButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Listener listener = PodcastEpisodesAdapter.this.listener;
                    if (!(listener instanceof PodcastEpisodesFragment)) {
                        return;
                    }
                    ((PodcastEpisodesFragment) listener).showEpisodeSheet(holder.getItemId(),
                            holder.titleView.getText().toString(), ViewHolder.getSynopsis(holder));
                }
            });
        }
        return holder;
    }

    @Override
    public int getItemViewType(final int position) {
        if (description != null) {
            if (position == 0) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.setDownloadTask(null);
    }

    public void setDescription(final String description) {
        // Compares references, so a different string instance with equal text still refreshes. A
        // full refresh is needed because adding or removing the description changes the count and
        // shifts every position.
        if (this.description != description) {
            this.description = description;
            notifyDataSetChanged();
        }
    }

    @Override
    public long[] getItemIds() {
        final int itemCount = super.getItemCount();
        if (itemCount == 0) {
            return null;
        }

        final long[] items = new long[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            items[i] = super.getItemId(i);
        }
        return items;
    }
}
