/*
 * Abstract fragment that shows cursor rows in a RecyclerView as a list or a grid, loads them
 * through a LoaderManager loader, and offers a floating play button and a multi-select action
 * mode. onCreateView inflates the layout and the optional fab, onViewCreated then picks the layout
 * manager from the subclass type or listType and creates the adapter, and onResume starts the
 * loader. onLoadFinished hands each cursor to the adapter and uses the old and new row counts to
 * drive fab visibility, the error view and the title. The scroll listener hides the fab on drag
 * and shows it again when idle at the top; showFab and hideFab share two animator fields so that
 * at most one slide runs at a time. listType or a list/grid subclass must be fixed before
 * onViewCreated, and recyclerView is only valid between onCreateView and onDestroyView.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.ViewUtils;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.GridSpacingItemDecoration;

public abstract class BaseItemFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Non-null only while the selection action mode is active: it is set in onCreateActionMode and
     * cleared in onDestroyActionMode, and onItemLongClicked refuses to start a second mode while
     * it is set.
     */
    public ActionMode actionMode = null;
    public RecyclerView recyclerView = null;
    public BaseItemAdapter adapter = null;
    public TextView errorView = null;
    public View fab = null;
    /**
     * Each animator is non-null only while its slide runs, because its listeners reset it to null
     * on end or cancel, so a null check tells whether that animation is in flight.
     */
    public ObjectAnimator hideAnimator = null, showAnimator = null;
    /**
     * When true, onLoadFinished appends the row count to the activity title; it survives
     * recreation through the "ShowCountInTitle" key.
     */
    public boolean showCountInTitle = false;
    /**
     * Row count of the last non-null cursor, starting at 0, so the first non-empty load counts as
     * a change from empty to filled.
     */
    public int itemCount = 0;
    /**
     * -1 means unset, 0 selects a linear list and 1 a grid, as checked in onViewCreated and
     * onResume; setListType accepts a value only once.
     */
    public int listType = -1;

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires for any scroll, programmatic ones included, and hides the fab at once whenever
            // the list is away from its top; if an animated hide is already running, hideFab
            // returns early and that slide finishes.
            if (recyclerView.computeVerticalScrollOffset() > 0) {
                hideFab(false);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // With an empty list the fab stays GONE, as onLoadFinished set it, so scroll states
            // are ignored.
            if (itemCount != 0) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // check if at top of list
                    int scrollOffset = recyclerView.computeVerticalScrollOffset();
                    // The fab comes back only when scrolling stops exactly at the top; stopping
                    // anywhere lower keeps it hidden.
                    if (scrollOffset == 0) {
                        showFab();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Starting a drag slides the fab down to the list bottom instead of removing
                    // it at once.
                    hideFab(true);
                }
            }
        }
    };

    public BaseItemFragment() {
        // Needed so the framework calls onPrepareOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Bound to the fab click; sends every id the adapter reports, with the items Uri, to
     * shuffleItems, and does nothing when the fragment has no activity or the adapter returns
     * null.
     */
    public void playAll() {
        long[] ids = adapter.getItemIds();
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity != null && ids != null) {
            activity.shuffleItems(ids, getItemsUri());
        }
    }

    public void showEmptyState() {
        // Skipped while the BaseFragment filter is set, and always skipped unless a subclass
        // overrides shouldShowEmptyState, since the default returns false.
        if (filter != null || !shouldShowEmptyState()) {
            return;
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.postFragmentRefresh();
        }
    }

    public abstract Uri getItemsUri();

    public boolean shouldShowEmptyState() {
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is handed over even when null, with the loader's sort order; the cast assumes
        // the loader is a CursorLoader.
        adapter.setSortedCursor(cursor, ((CursorLoader)loader).getSortOrder());
        if (cursor != null) {
            int newItemCount = cursor.getCount();
            // Only a change from non-empty to empty triggers it: with itemCount 5 and a new count
            // of 0 it runs, while 0 then 0 does not.
            if (itemCount != 0 && newItemCount == 0) {
                showEmptyState();
            }

            // An empty result removes the fab; a change from empty to non-empty hides any error
            // text and shows the fab again, and other cases leave both views as they are.
            if (newItemCount == 0) {
                if (fab != null) {
                    fab.setVisibility(View.GONE);
                }
            } else if (itemCount == 0) {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                }
            }
            // Updated only after the comparisons above, which need the previous count.
            itemCount = newItemCount;

            // Checked after the update, so the error can appear only when the new count is 0.
            if (shouldShowErrorView()) {
                showLoadError();
            }
        }
        if (showCountInTitle) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                String title = activity.getString(activity.getTitleResId());
                if (cursor != null) {
                    // With 12 rows the title becomes the activity's title string followed by "
                    // (12)"; with a null cursor the count is left off.
                    title += String.format(" (%d)", itemCount);
                }
                activity.setTitle(title);
            }
        }
    }

    public void onViewModeChanged() {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it holds no reference to data the loader is about to
        // close.
        adapter.setSortedCursor(null, null);
    }

    public abstract BaseItemAdapter createAdapter(final Context context);

    /**
     * Needs recyclerView from onCreateView; in a pick intent the adapter's selection is locked
     * right after it is created.
     */
    public void setupAdapter(final Context context) {
        final BaseActivity activity = (BaseActivity) getActivity();
        adapter = createAdapter(context);
        if (activity != null && activity.isPickIntent()) {
            adapter.lockSelection();
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stored under getPrefName, which throws if the subclass gives no pref name.
     */
    public final void setGridPreferred(final Context context, final boolean grid) {
        PrefUtils.setBooleanPref(context, getPrefName(), grid);
    }

    public void setListType(final int listType) {
        // A second call throws even with the same value, so the type is fixed for the fragment's
        // life.
        if (this.listType != -1) {
            throw new IllegalStateException("type already set");
        }
        this.listType = listType;
    }

    /**
     * Same as setListType, so it also throws on a second call.
     */
    public void setViewType(final int viewType) {
        setListType(viewType);
    }

    public boolean shouldShowErrorView() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || errorView == null) {
            return false;
        }
        Context context = activity.getApplicationContext();
        // Shows the error only when there are no rows, the fragment is attached, the error is not
        // already visible and the media provider is not scanning; a missing activity or error view
        // always gives false.
        return itemCount == 0 && isAdded() && errorView.getVisibility() != View.VISIBLE
                && !NGMediaProviderUtil.isScanning(context);
    }

    public final void showLoadError() {
        // While MediaLibraryService runs, the importing message replaces the subclass's empty
        // message; errorView must be non-null, which shouldShowErrorView checks before
        // onLoadFinished calls this.
        final int msgId = MediaLibraryService.Companion.isServiceRunning() ? R.string.no_media_importing : getEmptyMessageId();
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msgId);
    }

    @Override
    public void onSortChanged() {
        if (isAdded()) {
            // restartLoader runs a fresh query with the new sort order, while initLoader in
            // onResume would reuse the old loader; nothing happens while detached.
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only showCountInTitle is restored; the view state is rebuilt in onCreateView and
        // onViewCreated.
        if (savedInstanceState != null) {
            showCountInTitle = savedInstanceState.getBoolean("ShowCountInTitle");
        }
    }

    /**
     * Any open selection mode is finished before playUri opens its menu for the row.
     */
    public void onOverflowClicked(long id, String title, View anchorView, final int position) {
        if (actionMode != null) {
            actionMode.finish();
        }
        playUri(getItemsUri(), id, title, anchorView, position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(getLayoutId(inflater.getContext()), container, false);
        recyclerView = layout.findViewById(R.id.recycler_view);
        errorView = layout.findViewById(R.id.load_error);
        // A fab layout id of 0 means no fab; in pick intents none is inflated either, so later
        // code must cope with fab being null.
        int fabLayoutId = getFabLayoutId();
        if (fabLayoutId != 0) {
            final BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null || !activity.isPickIntent()) {
                // The layout root is cast to ViewGroup and the fab is attached straight to it.
                inflater.inflate(fabLayoutId, (ViewGroup) layout, true);
            }
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Removes the listeners and the adapter so the RecyclerView holds no references to this
        // fragment; recyclerView is null afterwards, so code that uses it must not run until the
        // next onCreateView.
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    public abstract int getSelectionMessageId();

    /**
     * Title comes from the subclass's plural resource: with 3 selected the quantity string for 3
     * is formatted with 3, and invalidate makes onPrepareActionMode enable or disable the actions
     * again.
     */
    public void onSelectionChanged(final Long[] selected) {
        if (actionMode == null) {
            return;
        }
        int pluralId = getSelectionMessageId();
        String fmt = getResources().getQuantityString(pluralId, selected.length);
        actionMode.setTitle(String.format(fmt, selected.length));
        actionMode.invalidate();
    }

    /**
     * Assumes the spacing decoration is the only one and sits at index 0; it is added when the
     * grid should not be flat and removed when it should, and the method returns early if the
     * current decoration state already matches.
     */
    public final void updateItemDecoration(final Context context) {
        boolean isFlatGrid = SettingsUtils.isFlatGrid(context);
        final int decorationCount = recyclerView.getItemDecorationCount();
        if (!isFlatGrid && decorationCount == 0) {
            int spacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, spacing));
        } else if (isFlatGrid && decorationCount != 0) {
            recyclerView.removeItemDecorationAt(0);
            // Scrolls to the top after the spacing is removed.
            recyclerView.scrollToPosition(0);
        } else {
            // no change
            return;
        }
        // Setting the same adapter again makes the RecyclerView rebind and lay out all rows with
        // the new spacing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Context context = getActivity();
        if (context == null) {
            return super.onOptionsItemSelected(item);
        }
        Context appContext = context.getApplicationContext();
        switch (item.getItemId()) {
            case R.id.select_items_menu_item:
                // Position -1, id -1 and a null title start selection mode without picking a row.
                onItemLongClicked(-1, -1, null);
                return true;
            case R.id.list_view_menu_item: {
                // The checked state means grid is preferred; it is flipped, saved, and then
                // onViewModeChanged, empty by default, is called.
                boolean grid = !item.isChecked();
                item.setChecked(grid);
                setGridPreferred(appContext, grid);
                onViewModeChanged();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public abstract int getLoaderId();

    /**
     * Default shuffle fab; a subclass returns 0 for no fab or R.layout.fab_plus for a drawn plus
     * icon.
     */
    public int getFabLayoutId() {
        return R.layout.fab_shuffle;
    }

    /**
     * Used only in list mode; null adds no decoration.
     */
    public RecyclerView.ItemDecoration createItemDecoration(final Context context) {
        return null;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            MenuItem menuItem = menu.findItem(R.id.select_items_menu_item);
            if (menuItem != null) {
                // Selection is hidden in pick intents, where setupAdapter locks the adapter's
                // selection.
                menuItem.setVisible(!activity.isPickIntent());
            }
            menuItem = menu.findItem(R.id.list_view_menu_item);
            if (menuItem != null) {
                menuItem.setChecked(isGridPreferred(context));
            }
        }
    }

    public int getLayoutId(final Context context) {
        return R.layout.recycler_view;
    }

    /**
     * The key comes from BaseFragment's override with the "ListView" argument; a null result
     * throws, which makes setGridPreferred and isGridPreferred fail too.
     */
    public final String getPrefName() {
        String prefName = getSortPrefNameOverride("ListView");
        if (prefName == null) {
            throw new UnsupportedOperationException("subclass must provide prefName");
        }
        return prefName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // grid layouts pick up changed column count and spacing settings
        if (this instanceof BaseGridFragment || listType == 1) {
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    Context context = recyclerView.getContext();
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int columns = SettingsUtils.getGridColumns(context);
                    // Span count changes only when the setting differs, and decorations are
                    // invalidated so their offsets are computed again.
                    if (gridLayoutManager.getSpanCount() != columns) {
                        gridLayoutManager.setSpanCount(columns);
                        recyclerView.invalidateItemDecorations();
                    }
                    // Also adds or removes the spacing when the flat-grid setting changed while
                    // paused.
                    updateItemDecoration(context);
                }
            }
        }
        // initLoader reuses a loader with the same id and hands its last result to onLoadFinished
        // again, so resuming does not query again.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    public int getEmptyMessageId() {
        // App.isClassicPlayer chooses which of the two empty messages is shown.
        if (App.isClassicPlayer) {
            return R.string.no_media_classic;
        }
        return R.string.no_media_cloud;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowCountInTitle", showCountInTitle);
    }

    public boolean isGridPreferred(final Context context) {
        // Reads the cached boolean stored by setGridPreferred, falling back to
        // SettingsUtils.isDefaultToListView when none is stored.
        return PrefUtils.getCachedBoolean(context, getPrefName(), SettingsUtils.isDefaultToListView(context));
    }

    /**
     * Ignores its arguments: it starts the action mode with nothing selected and returns true, or
     * returns false if a mode is already active or the fragment has no activity.
     */
    public boolean onItemLongClicked(int position, long id, String title) {
        if (actionMode != null) {
            return false;
        }
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return false;
        }
        activity.startSupportActionMode(new ActionMode.Callback() {
            // called when the action mode is created
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                Log.d("BaseItemFragment", "onCreateActionMode");
                // The field is set here, from the callback, rather than from
                // startSupportActionMode's return value.
                BaseItemFragment.this.actionMode = actionMode;
                actionMode.getMenuInflater().inflate(R.menu.selection_mode, menu);
                adapter.setSelectionMode(true);
                // An empty array sets the title to the zero count before anything is chosen.
                onSelectionChanged(new Long[0]);
                return true;
            }

            // enables the selection actions only while something is selected
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                Log.d("BaseItemFragment", "onPrepareActionMode");
                Long[] selected = adapter.getSelectedIds();
                boolean changed = false;
                // Delete and add-to are enabled only when at least one item is selected.
                final boolean enabled = (selected != null && selected.length > 0);
                final int menuIds[] = {
                        R.id.menu_delete,
                        R.id.menu_add_to
                };
                for (final int id : menuIds) {
                    MenuItem menuItem = menu.findItem(id);
                    if (menuItem == null) {
                        Log.e("BaseItemFragment", "unable to find menuItem");
                    } else {
                        // changed flips only when an item's state actually changes, so the return
                        // value tells the framework whether the menu needs redrawing.
                        if (menuItem.isEnabled() != enabled) {
                            menuItem.setEnabled(enabled);
                            changed = true;
                        }
                    }
                }

                return changed;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                Log.d("BaseItemFragment", "onActionItemClicked: " + item.getTitle());
                BasePlayerActivity activity = (BasePlayerActivity) getActivity();
                if (activity == null) {
                    return false;
                }
                // Read before the branch; select all does not use it.
                final Long[] selectedItems = adapter.getSelectedIds();
                final int id = item.getItemId();
                if (id == R.id.menu_select_all) {
                    adapter.selectAll();
                    return true;
                } else if (id == R.id.menu_delete) {
                    Uri itemsUri = getItemsUri();
                    // Tells requestDeleteSelection whether the items Uri is a collection-members
                    // Uri.
                    boolean isMembers = NGMediaStore.Collection.Members.isMembersUri(itemsUri);
                    activity.requestDeleteSelection(itemsUri, selectedItems, isMembers);
                    return true;
                } else if (id == R.id.menu_edit_metadata ||
                           id == R.id.menu_add_to_new_queue || id == R.id.menu_add_to_queue || id == R.id.menu_add_to_queue_next ||
                           id == R.id.menu_add_to_playlist) {
                    // Every listed command goes to the activity with the selected ids and the menu
                    // id unchanged.
                    activity.handleMediaCommand(getItemsUri(), selectedItems, item.getItemId());
                    return true;
                }

                Log.d("BaseItemFragment", "onActionItemClicked unhandled: " + item.getTitle());
                // Returning false leaves the click to other handlers.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                Log.d("BaseItemFragment", "onDestroyActionMode");
                // Leaving selection mode in the adapter and clearing the field allows a new action
                // mode to start.
                adapter.setSelectionMode(false);
                BaseItemFragment.this.actionMode = null;
            }
        });

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fast scroller is optional in the layout.
        FastScroller fastScroller = view.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
        }
        // Found only if onCreateView inflated a fab layout.
        fab = view.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAll();
                }
            });
            int fabLayoutId = getFabLayoutId();
            // getFabLayoutId is called again here, so it must return the same id as in
            // onCreateView.
            if (fabLayoutId != 0) {
                // add listeners
                recyclerView.addOnScrollListener(scrollListener);

                // The plus icon is built at the first layout, when the fab has a size, and the
                // listener then removes itself so it is built once.
                if (fabLayoutId == R.layout.fab_plus) {
                    fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                            ShapeDrawable drawable = new ShapeDrawable(new PlusShape(view.getContext()));
                            // -1 gives the drawable no intrinsic size, so it takes the bounds the
                            // ImageView gives it and PlusShape draws from that width.
                            drawable.setIntrinsicWidth(-1);
                            drawable.setIntrinsicHeight(-1);
                            final Paint paint = drawable.getPaint();
                            paint.setColor(Color.WHITE);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setAntiAlias(true);
                            if (fab instanceof ImageView) {
                                ((ImageView) fab).setImageDrawable(drawable);
                            }
                            fab.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        }

        Context context = recyclerView.getContext();
        Context appContext = context.getApplicationContext();

        // list type 0 is a list, 1 is a grid
        RecyclerView.ItemDecoration itemDecoration;
        // The subclass type comes before listType; a fragment that is neither a list nor a grid
        // subclass, with listType -1, throws here.
        if (this instanceof BaseListFragment || listType == 0) {
            itemDecoration = createItemDecoration(context);
            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration);
            }
            // Both branches use a fixed size, so changes to the adapter's contents do not resize
            // the RecyclerView.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
            recyclerView.setLayoutManager(layoutManager);
        } else if (this instanceof BaseGridFragment || listType == 1) {
            // The grid spacing decoration is applied before the grid layout manager is set.
            updateItemDecoration(appContext);

            recyclerView.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, SettingsUtils.getGridColumns(appContext));
            recyclerView.setLayoutManager(layoutManager);
        } else {
            throw new IllegalStateException("list or grid not specified");
        }

        // The adapter is created last, after the layout manager and decorations are in place.
        setupAdapter(appContext);
    }

    /**
     * Cancels any hide first; returns if a show is already running or the fab is already visible.
     */
    private void showFab() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null || fab.getVisibility() == View.VISIBLE) {
            return;
        }

        float start, end;

        end = getFabShownY();
        start = fab.getY();
        // A y of 0 is taken as a fab never placed, so the slide starts from the list bottom.
        if (start == 0) {
            // hidden
            start = getListBottom();
        }

        // Animates the view's "y" property for 250 ms.
        showAnimator = ObjectAnimator.ofFloat(fab, "y", start, end).setDuration(250);
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                showAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible when the slide starts so it is seen moving up.
                fab.setVisibility(View.VISIBLE);
            }
        });
        showAnimator.start();
    }

    private float getListBottom() {
        float bottom = recyclerView.getY() + recyclerView.getHeight();
        return bottom;
    }

    /**
     * With the list at y 0 and 1000 px tall, a fab 56 px high and a 16 px bottom margin, this
     * gives 1000 - (56 + 16) = 928. The fab's layout params must be MarginLayoutParams.
     */
    private float getFabShownY() {
        // y at which the fab sits above the list bottom, including its bottom margin
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        int h = fab.getHeight();
        // Before the first layout the height is 0, so the view is measured instead.
        if (h == 0) {
            h = ViewUtils.measureHeight(fab);
        }

        return getListBottom() - (h + params.bottomMargin);
    }

    /**
     * Cancels any show first; returns if a hide is already running or the fab is already GONE.
     */
    private void hideFab(boolean animate) {
        if (showAnimator != null) {
            showAnimator.cancel();
        }

        if (hideAnimator != null || fab.getVisibility() == View.GONE) {
            return;
        }

        // The instant hide leaves y where it was, and showFab later slides up from that y.
        if (!animate) {
            fab.setVisibility(View.GONE);
            return;
        }

        hideAnimator = ObjectAnimator.ofFloat(fab, "y", fab.getY(), getListBottom()).setDuration(250);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                hideAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The fab becomes GONE only on a normal end; a cancelled hide leaves it visible at
                // its partial position.
                fab.setVisibility(View.GONE);
                hideAnimator = null;
            }
        });
        hideAnimator.start();
    }

    /**
     * Draws a plus sign of fixed size centred in the shape, one horizontal and one vertical bar.
     */
    public static class PlusShape extends Shape {
        public float strokeHalfWidth = 0f;
        public float iconSize = 0f;

        public PlusShape(final Context context) {
            Resources resources = context.getResources();
            iconSize = resources.getDimensionPixelSize(R.dimen.fab_plus_icon_size);
            // Half the stroke, so each bar spans center ± strokeHalfWidth.
            strokeHalfWidth = (float) resources.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2.0f;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // Only the width is used for both axes, so the shape assumes it is square: width 56,
            // icon 24 and stroke 4 give bars from 16 to 40 across a center of 28, 4 px thick.
            float startOffset = (getWidth() - iconSize) / 2.0f;
            float endOffset = getWidth() - startOffset;
            float center = getWidth() / 2.0f;

            // horizontal rect
            canvas.drawRect(startOffset, center - strokeHalfWidth, endOffset, center + strokeHalfWidth, paint);

            // vertical rect
            canvas.drawRect(center - strokeHalfWidth, startOffset, center + strokeHalfWidth, endOffset, paint);
        }
    }
}
