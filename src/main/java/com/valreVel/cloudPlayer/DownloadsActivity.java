/*
 * Shows DownloadService's task list in a RecyclerView and lets the user play finished downloads,
 * pause, resume, reorder and swipe-remove tasks. The activity adds a single DownloadsFragment and
 * sends menu actions straight to DownloadService statics. The fragment fills DownloadAdapter from
 * a copy of the tasks, then keeps it in step through TaskPoolListener callbacks, which it
 * registers at the end of onViewCreated and removes in onDestroyView. Each bound ViewHolder
 * subscribes as a TaskListener to its own task, so progress and state changes redraw only that
 * row. A swipe marks the holder's swipeActive flag, which an item decoration checks to fade a red
 * band over the gap while the removal animation runs.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.CompatUtils;
import com.valreVel.util.StringUtils;
import com.valreVel.util.ThemeUtils;
import com.valreVel.widget.ArrayAdapter;
import com.valreVel.widget.ItemTouchHelperSimpleCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts DownloadsFragment and the downloads menu; the static helpers let the fragment's item
 * decoration look inside the default item animator.
 */
public class DownloadsActivity extends BasePlayerActivity {
    /**
     * Plain delegate to findFirstAnimatingHolder, called from the decoration's onDraw on every
     * frame while an animation runs.
     */
    public static RecyclerView.ViewHolder getFirstAnimatingHolder(RecyclerView.ItemAnimator itemAnimator) {
        return findFirstAnimatingHolder(itemAnimator);
    }

    /**
     * Reads the field named "h" from DefaultItemAnimator by reflection and returns the first
     * element of that list as a ViewHolder. It returns null when the list is null or empty. It
     * also returns null on any exception, such as a missing field, an animator of another class or
     * a cast failure, because the catch swallows it. Callers must treat null as "no holder known".
     */
    public static RecyclerView.ViewHolder findFirstAnimatingHolder(RecyclerView.ItemAnimator itemAnimator) {
        // this is an ugly hack to find if RecyclerView.ItemAnimator is animating

        Field field;

        try {
            field = DefaultItemAnimator.class.getDeclaredField("h");
            // getDeclaredField alone does not let get() read a non-public field; setAccessible
            // lifts that check.
            field.setAccessible(true);

            ArrayList l = (ArrayList) field.get(itemAnimator);
            if (l != null) {
                if (l.size() > 0) {
                    return (RecyclerView.ViewHolder) l.get(0);
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.downloads;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation, because after a configuration change the
        // fragment manager restores the tagged fragment itself. Adding it again would stack a
        // second DownloadsFragment into main_container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main_container, new DownloadsFragment(), "DownloadsFragment");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps super's return value while adding the downloads items to the same menu, so items
        // from the base activity and this menu appear together.
        boolean res = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads, menu);
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context context = getApplicationContext();
        // Each menu id maps to one DownloadService static. "Clear completed" removes the tasks
        // that pass finishedFilter, the same filter onItemClick uses to build the play queue.
        switch (item.getItemId()) {
            case R.id.menu_download_all:
                DownloadService.resumeTasks(context);
                return true;
            case R.id.menu_pause_all:
                DownloadService.pauseTasks();
                return true;
            case R.id.menu_clear_completed:
                DownloadService.removeTasks(DownloadService.finishedFilter);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors the service's task pool into the adapter through TaskPoolListener and turns row
     * clicks into a play queue.
     */
    public static class DownloadsFragment extends BaseFragment implements DownloadAdapter.OnClickListener, DownloadService.TaskPoolListener {
        public RecyclerView recyclerView = null;
        public DownloadAdapter adapter = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.recycler_view, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            return view;
        }

        @Override
        public void onDestroyView() {
            // Unregisters before the view is torn down, so a pool callback cannot reach the
            // adapter after the RecyclerView has dropped it.
            DownloadService.removeListener(this);

            recyclerView.clearOnScrollListeners();
            // Detaching the adapter makes the RecyclerView recycle its rows, and onViewRecycled
            // then detaches each holder from its task's listeners.
            recyclerView.setAdapter(null);
            recyclerView = null;

            super.onDestroyView();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Context context = recyclerView.getContext().getApplicationContext();

            // Row changes never resize the RecyclerView itself, so it can skip a full relayout
            // when items are added, moved or removed.
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new DownloadAdapter(this);
            // The adapter starts from a copy rather than the service's own list. Later changes
            // arrive only through onTaskAdded, onTaskRemoved and onTaskMoved once the listener is
            // added at the end of this method.
            adapter.setItems(DownloadService.getTasksCopy());
            recyclerView.setAdapter(adapter);

            // handle item swipe and move (drag'n'drop)
            ItemTouchHelperSimpleCallback callback = new ItemTouchHelperSimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END) {
                // Created on the first onChildDraw call; a null background doubles as the "not yet
                // initialized" flag.
                public Drawable background;
                public Drawable deleteIcon;
                public int iconMargin;

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Moves the task in the service only; the service then calls onTaskMoved,
                    // which moves the adapter item. Returning true tells ItemTouchHelper that the
                    // move was accepted.
                    DownloadService.moveTask(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The flag is set before removeTask, so when the removal animation starts, the
                    // decoration finds this holder marked as swiped. removeTask then reaches
                    // onTaskRemoved, which removes the adapter item.
                    DownloadAdapter.ViewHolder item = (DownloadAdapter.ViewHolder) viewHolder;
                    DownloadAdapter.ViewHolder.setSwipeActive(item, true);
                    DownloadService.removeTask(DownloadAdapter.ViewHolder.getTask(item));
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        // nothing to draw for a holder without a position
                        return;
                    }

                    final View itemView = viewHolder.itemView;

                    // initialize delete icon
                    if (background == null) {
                        // Builds the drawables once per callback, using the row's context to
                        // resolve the icon and the keyline margin.
                        background = new ColorDrawable(Color.RED);

                        Context context = itemView.getContext();
                        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_white_24dp);
                        deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        iconMargin = context.getResources().getDimensionPixelSize(R.dimen.keyline_1);
                    }

                    // calculate icon x bounds
                    final int iconWidth = deleteIcon.getIntrinsicWidth();

                    int left, right, iconLeft, iconRight;

                    // Worked example, left swipe: with getRight 1080, dX -300, margin 48 and icon
                    // width 72, the red band spans 780..1080 and the icon 960..1032. Right swipe
                    // with dX 300: the band spans 0..300 and the icon 48..120. The icon stays
                    // fixed and is uncovered as the row slides.
                    if (dX < 0) {   // swipe to the left
                        left = itemView.getRight() + ((int) dX);
                        right = itemView.getRight();
                        iconRight = itemView.getRight() - iconMargin;
                        iconLeft = iconRight - iconWidth;
                    } else {   // swipe to the right
                        right = (int) dX;
                        iconLeft = iconMargin;
                        iconRight = iconLeft + iconWidth;
                        left = 0;
                    }

                    background.setBounds(left, itemView.getTop(), right, itemView.getBottom());
                    background.draw(c);

                    int iconSize = deleteIcon.getIntrinsicWidth();
                    // Centres the icon vertically, using its intrinsic width as its height. For a
                    // row from 200 to 344 with a 72px icon: top = 200 + (144 - 72) / 2 = 236 and
                    // bottom = 308.
                    int top = itemView.getTop() + (itemView.getBottom() - itemView.getTop() - iconSize) / 2;
                    int bottom = top + iconSize;
                    deleteIcon.setBounds(iconLeft, top, iconRight, bottom);
                    deleteIcon.draw(c);

                    // super translates the row by dX. The background and icon were drawn first, so
                    // the moving row covers them except for the strip it has uncovered.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);

            // fades out a red background over the gap left by a swiped item
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                // animationStartTime is null while no swipe fade is running. It holds the time of
                // the first frame on which a swiped holder was seen animating.
                public Drawable background = new ColorDrawable(Color.RED);
                public Long animationStartTime = null;

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    RecyclerView.ItemAnimator itemAnimator = parent.getItemAnimator();
                    // Resets when the animator is idle, so the next swipe starts a new fade.
                    if (itemAnimator == null || !itemAnimator.isRunning()) {
                        animationStartTime = null;
                        return;
                    }

                    float alpha = 1f;
                    if (animationStartTime == null) {
                        // A fade starts only if the first animating holder was swiped. A drag, an
                        // add or a menu removal leaves the start time null, and nothing is drawn.
                        // The first frame draws at full alpha.
                        DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder) DownloadsActivity.getFirstAnimatingHolder(itemAnimator);
                        if (viewHolder != null && DownloadAdapter.ViewHolder.isSwipeActive(viewHolder)) {
                            animationStartTime = System.currentTimeMillis();
                        } else {
                            return;
                        }
                    } else {
                        // Fades over the animator's move duration. With a 250 ms duration and 100
                        // ms elapsed, progress is 0.4 and alpha 0.6, which becomes 153 below. The
                        // clamp holds alpha at 0 after that.
                        final float progress = Math.min((float) (System.currentTimeMillis() - animationStartTime) / itemAnimator.getMoveDuration(), 1f);
                        alpha = 1 - progress;
                    }

                    int visibleItemCount = parent.getLayoutManager().getChildCount();
                    View topView = null;
                    View bottomView = null;

                    // topView ends as the last child with negative translationY, because later
                    // matches overwrite it. bottomView is the first child with positive
                    // translationY. The band lies between their drawn edges.
                    for (int i = 0; i < visibleItemCount; i++) {
                        View v = parent.getLayoutManager().getChildAt(i);
                        if (v.getTranslationY() < 0) {
                            // above
                            topView = v;
                        } else if (v.getTranslationY() > 0 && bottomView == null) {
                            // below
                            bottomView = v;
                        }
                    }

                    int top, bottom;

                    // Example: topView bottom 400 with translationY -50 gives top 350; bottomView
                    // top 500 with translationY 100 gives bottom 600, so the band is 350..600. If
                    // only one side has a view, the band runs between that view's laid-out edge
                    // and its drawn edge. If neither does, the band has zero height.
                    if (topView != null && bottomView != null) {
                        top = topView.getBottom() + (int) topView.getTranslationY();
                        bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                    } else if (topView != null) {
                        top = topView.getBottom() + (int) topView.getTranslationY();
                        bottom = topView.getBottom();
                    } else if (bottomView != null) {
                        top = bottomView.getTop();
                        bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                    } else {
                        top = bottom = 0;
                    }

                    background.setBounds(0, top, parent.getWidth(), bottom);
                    // Maps alpha from 0..1 onto the drawable's 0..255 range.
                    background.setAlpha((int) (alpha * 255f));
                    background.draw(c);

                    super.onDraw(c, parent, state);
                }
            });

            // Registered last, after the adapter exists, because every pool callback writes to the
            // adapter.
            DownloadService.addListener(this);
        }

        @Override
        public void onItemClick(DownloadService.DownloadTask task) {
            // getActivity can be null when the fragment is detached, and a click then does
            // nothing.
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            ArrayPlayQueue playQueue = new ArrayPlayQueue();
            // The queue holds every finished task in service order, not just the clicked one. The
            // clicked task only chooses the start position.
            List<DownloadService.DownloadTask> tasks = DownloadService.filterTasks(DownloadService.finishedFilter);

            int queueIndex = 0;

            for (DownloadService.DownloadTask t0 : tasks) {
                List<Long> tids = Arrays.asList(t0.mediaId);
                // Type 1 is queued under NGPodcastStore.Domain and type 2 under
                // NGMediaStore.Domain. Any other type is skipped and cannot become the start item.
                switch (t0.getType()) {
                    case 1:
                        playQueue.addItems(tids, NGPodcastStore.Domain.class);
                        break;
                    case 2:
                        playQueue.addItems(tids, NGMediaStore.Domain.class);
                        break;
                    default:
                        continue;
                }

                // Matches by identity and takes the queue's last index right after this task's ids
                // were added. Example: for finished tasks [A type 2, B type 3, C type 1] and a
                // click on C, the index is 1. If the clicked task is never matched, playback
                // starts at index 0.
                if (t0 == task) {
                    queueIndex = playQueue.size() - 1;
                }
            }

            playQueue.jumpTo(queueIndex);
            activity.playQueueWhenReady(playQueue, true);
        }

        @Override
        public void onTaskMoved(int source, int dest) {
            // Each pool event is forwarded to the adapter, so its order matches the service's.
            adapter.moveItem(source, dest);
        }

        @Override
        public void onTaskAdded(DownloadService.DownloadTask task) {
            adapter.addItem(task);
        }

        @Override
        public void onTaskRemoved(DownloadService.DownloadTask task) {
            adapter.removeItem(task);
        }
    }

    /**
     * Binds DownloadTasks to rows and routes row and button clicks either to the listener or to
     * the task itself.
     */
    public static class DownloadAdapter extends ArrayAdapter<DownloadService.DownloadTask, DownloadAdapter.ViewHolder> {
        public interface OnClickListener {
            void onItemClick(DownloadService.DownloadTask task);
        }

        public OnClickListener listener;

        public DownloadAdapter(OnClickListener listener) {
            this.listener = listener;
            // With stable ids, the RecyclerView can match rows across moves and removals by
            // getItemId instead of by position.
            setHasStableIds(true);
        }

        public static OnClickListener getListener(DownloadAdapter adapter) {
            return adapter.listener;
        }

        @Override
        public long getItemId(int position) {
            DownloadService.DownloadTask task = getItem(position);
            // The id comes from the hash of the task's tag, so a row keeps its id wherever the
            // task moves.
            return task.getTag().hashCode();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            DownloadService.DownloadTask task = getItem(position);
            // setTask runs first so the holder drops the old task's listener and subscribes to the
            // new one. The two calls after the title then render the current state at once instead
            // of waiting for the next callback.
            holder.setTask(task);

            String title = task.getTitle();
            holder.titleView.setText(title);

            holder.onStateChanged();
            holder.onProgress();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_download, parent, false);
            final ViewHolder holder = new ViewHolder(view);

            //noinspection Anonymous2MethodRef
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is read from the holder at click time, so a reused holder reports
                    // the task it is bound to now. This fires only while the row is clickable,
                    // which onStateChanged limits to finished tasks.
                    if (getListener(DownloadAdapter.this) != null) {
                        getListener(DownloadAdapter.this).onItemClick(ViewHolder.getTask(holder));
                    }
                }
            });

            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons act on the task directly; the resulting change comes back
                    // through the holder's onStateChanged.
                    ViewHolder.getTask(holder).pause();
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder.getTask(holder).resume();
                }
            });

            return holder;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);

            // Clears the swipe flag so a reused holder is not taken for a swiped row.
            // setTask(null) also unsubscribes it, so the task stops updating a row that is no
            // longer bound.
            ViewHolder.setSwipeActive(holder, false);
            holder.setTask(null);
        }

        /**
         * One row; it is a TaskListener only for the task passed to setTask.
         */
        public static class ViewHolder extends ItemTouchHelperSimpleViewHolder implements DownloadService.TaskListener {
            public final TextView titleView;
            public final TextView subtitleView;
            public final ImageView checkIcon;
            public final ImageButton pauseButton;
            public final ImageButton downloadButton;
            public final ProgressBar progressBar;

            /**
             * task is the task this holder is registered with; swipeActive is set by onSwiped and
             * read by the item decoration.
             */
            public DownloadService.DownloadTask task;
            public boolean swipeActive;

            public ViewHolder(View v) {
                super(v);

                titleView = (TextView) v.findViewById(R.id.line1);
                subtitleView = (TextView) v.findViewById(R.id.line2);
                checkIcon = (ImageView) v.findViewById(R.id.check);
                pauseButton = (ImageButton) v.findViewById(R.id.pause);
                downloadButton = (ImageButton) v.findViewById(R.id.download);
                progressBar = (ProgressBar) v.findViewById(R.id.progress);

                // Tints the check, pause and download icons with the overflow colour once, when
                // the holder is created.
                final int color = ContextCompat.getColor(v.getContext(), R.color.overflow);
                ImageView[] icons = new ImageView[] {checkIcon, pauseButton, downloadButton};
                for (ImageView icon : icons) {
                    CompatUtils.tintImage(icon, color);
                }
            }

            public static void setSwipeActive(ViewHolder holder, boolean value) {
                holder.swipeActive = value;
            }

            public static boolean isSwipeActive(ViewHolder holder) {
                return holder.swipeActive;
            }

            public static DownloadService.DownloadTask getTask(ViewHolder holder) {
                return holder.task;
            }

            @Override
            public void onProgress() {
                if (task == null) {
                    return;
                }

                final float progress = task.getProgress();
                // Zero progress shows an indeterminate bar. Otherwise the fraction is scaled to
                // the bar's max, so 0.37 of 100 gives 37; a task that is not running shows 0.
                progressBar.setIndeterminate(progress == 0f);
                progressBar.setProgress(task.isRunning() ? (int) (progressBar.getMax() * progress) : 0);
            }

            @Override
            public void onStateChanged() {
                if (task == null) {
                    return;
                }

                final boolean running = task.isRunning();
                final boolean finished = task.isCompleted();
                final boolean paused = task.isPaused();
                final boolean failed = task.isFailed();

                // Finished shows only the check icon; paused or failed shows the download button;
                // anything else shows the pause button. The progress bar is visible only while the
                // task is running.
                checkIcon.setVisibility(finished ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
                pauseButton.setVisibility((!finished && !paused && !failed) ? View.VISIBLE : View.GONE);
                downloadButton.setVisibility((paused || failed) ? View.VISIBLE : View.GONE);

                if (failed) {
                    // A failed task shows the error message, coloured red across the whole string.
                    final SpannableString ss = new SpannableString(itemView.getContext().getString(R.string.download_failed, task.getError().getMessage()));
                    ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subtitleView.setText(ss);
                } else {
                    CharSequence str = task.getStatusText();
                    String strSize = StringUtils.formatFileSize(task.getSize());
                    if (strSize != null) {
                        int lengthSize = strSize.length();
                        int color = ThemeUtils.resolveThemeColor(itemView.getContext(), R.attr.bitrateTextColor, Color.BLACK);
                        // With a five-character size string, the format puts the space at index 5
                        // and the middle dot at 6. The size span covers 0..5, and the bold span
                        // 6..7 covers just the dot. If formatFileSize returns null, the status
                        // text is shown alone.
                        final SpannableString ss = new SpannableString(String.format("%s \u00b7 %s", strSize, str));
                        ss.setSpan(new ForegroundColorSpan(color), 0, lengthSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), lengthSize + 1, lengthSize + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str = ss;
                    }
                    subtitleView.setText(str);
                }

                // only finished downloads can be clicked to play
                itemView.setClickable(finished);
            }

            /**
             * Does nothing when the same task is set again, so a rebind never adds this holder as
             * a listener twice. Passing null just unsubscribes.
             */
            public void setTask(DownloadService.DownloadTask task) {
                if (this.task != task) {
                    if (this.task != null) {
                        this.task.removeListener(this);
                    }
                    this.task = task;
                    if (this.task != null) {
                        this.task.addListener(this);
                    }
                }
            }
        }
    }
}
