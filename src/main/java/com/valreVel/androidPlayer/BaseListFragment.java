/*
 * ListFragment base that builds its own progress, empty-text and list views, loads its rows
 * through a LoaderManager cursor loader keyed by getLoaderId, and feeds them into the adapter from
 * createAdapter. A Handler on the main thread carries two messages: a progress display posted 300
 * ms after the activity is created and cancelled when data arrives, and loader restarts triggered
 * by filter changes and by null cursors. The host activity must be a BaseFragmentActivity; its
 * database status display is offered while null cursors arrive and hidden on a real one. The
 * visible position and the no-media resources survive recreation through the saved-state bundle.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valreVel.widget.DTListView;

public abstract class BaseListFragment extends ListFragment implements Handler.Callback, OnItemClick.Speaker, VisibleIndexProperty,
	LoaderManager.LoaderCallbacks<Cursor>, BaseListAdapter.OnTextFilter {
    /**
     * ID of the container holding the progress indicator.
     */
    static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;

    /**
     * ID of the container holding the list.
     */
    static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
    
    /**
     * ID of the empty text view.
     */
    static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    

    /**
     * Id of the FrameLayout holding both containers; the no-media message is shown and removed
     * against this view.
     */
    static final int INTERNAL_ROOT = 0x00ff0004;
    
    private static final String TAG = "BaseListFragment";
    private static final String STATE_VISIBLE_INDEX = "VisibleIndex";
	private static final String STATE_NO_MEDIA_TEXT_ID = "NoMediaTextId";
	private static final String STATE_NO_MEDIA_IMAGE_ID = "NoMediaImageId";
	
    /**
     * Its value follows the two private message codes, 1 and 2, that handleMessage handles.
     */
    protected static final int WHAT_BASE = 3;

	protected Handler mHandler = null;
	protected BaseListAdapter mAdapter = null;
 	/**
 	 * When true, onActivityCreated restarts the loader instead of reusing one with the same id, so
 	 * earlier data is discarded.
 	 */
 	protected boolean mNeedsReload = false;
	/**
	 * Current text filter, null when empty; onFilter compares against it to decide whether to
	 * restart the loader.
	 */
	protected String mFilter = null;
	
	/**
	 * Pending scroll position, applied once after a load that shows the list and then reset to 0;
	 * 0 means nothing is pending.
	 */
	private int mVisibleIndex = 0;
	private int mNoMediaTextResId = 0;
	private int mNoMediaImageResId = 0;
	/**
	 * Row count of the last non-null cursor, used to detect a change from some rows to none.
	 */
	private int mPreviousCount = 0;
	
	/**
	 * How the host shows the list: with its section header, with artwork, sortable, with a
	 * shuffle entry, with an "all" entry. Set before the fragment is added.
	 */
	protected boolean mShowHeader = false;
	protected boolean mShowArtwork = false;
	protected boolean mSortable = false;
	protected boolean mShowShuffle = false;
	protected boolean mShowAllEntry = false;

	public void setShowHeader(boolean showHeader) {
		mShowHeader = showHeader;
	}

	public void setShowArtwork(boolean showArtwork) {
		mShowArtwork = showArtwork;
	}

	public void setSortable(boolean sortable) {
		mSortable = sortable;
	}

	public void setShowShuffle(boolean showShuffle) {
		mShowShuffle = showShuffle;
	}

	public void setShowAllEntry(boolean showAllEntry) {
		mShowAllEntry = showAllEntry;
	}

	protected OnItemClick.Listener mOnItemClickListener = null;
	public void setOnItemClickListener(OnItemClick.Listener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}
	
    private static final int WHAT_DISPLAY_PROGRESS = 1;
    private static final int WHAT_RESTART_LOADER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is bound to the thread running onCreate, the main thread, which lets
		// onFilter post restarts from the adapter's background query thread.
		mHandler = new Handler(this);

		if (savedInstanceState != null) {
			// getInt returns 0 for a missing key, which here means no pending position and no
			// no-media resources.
			mVisibleIndex = savedInstanceState.getInt(STATE_VISIBLE_INDEX);
			mNoMediaTextResId = savedInstanceState.getInt(STATE_NO_MEDIA_TEXT_ID);
			mNoMediaImageResId = savedInstanceState.getInt(STATE_NO_MEDIA_IMAGE_ID);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ((getView() != null) && (getListView() != null)) {
        	outState.putInt(STATE_VISIBLE_INDEX, getListView().getFirstVisiblePosition());
        }

        // The resources are saved only as a pair, matching the check made before showing the
        // no-media message.
        if ((mNoMediaTextResId != 0) && (mNoMediaImageResId != 0)) {
        	outState.putInt(STATE_NO_MEDIA_TEXT_ID, mNoMediaTextResId);
        	outState.putInt(STATE_NO_MEDIA_IMAGE_ID, mNoMediaImageResId);
        }
    }

	protected int styleForListView() {
		return R.attr.greyListViewStyle;
	}

	protected int backgroundForView() {
		return R.drawable.grey_list_view_background;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This is a simple implementation that creates a progress
        // bar and a text view.
        Context context = getActivity();
        
        // The root stacks the progress frame and the list frame; the progress frame starts GONE
        // until the delayed message shows it.
        FrameLayout root = new FrameLayout(context);
        root.setId(INTERNAL_ROOT);
        
        // ------------------------------------------------------------------
        
        LinearLayout pframe = new LinearLayout(context);
        pframe.setId(INTERNAL_PROGRESS_CONTAINER_ID);
        pframe.setOrientation(LinearLayout.VERTICAL);
        pframe.setVisibility(View.GONE);
        pframe.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        pframe.addView(progress, new FrameLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        root.addView(pframe, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // ------------------------------------------------------------------
        
        FrameLayout lframe = new FrameLayout(context);
        lframe.setId(INTERNAL_LIST_CONTAINER_ID);

        TextView tv = new TextView(context);
        tv.setId(INTERNAL_EMPTY_ID);
        tv.setGravity(Gravity.CENTER);
        lframe.addView(tv, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // ListFragment finds its list through android.R.id.list, so this id is required.
        ListView lv = new DTListView(context, null, styleForListView());
        lv.setId(android.R.id.list);
        lv.setDrawSelectorOnTop(false);        
        lv.setFastScrollEnabled(true);
        lframe.addView(lv, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        root.addView(lframe, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        root.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
       
        // ------------------------------------------------------------------
    	
    	ViewGroup view = (ViewGroup)inflater.inflate(R.layout.base_fragment, container, false);
    	view.setBackgroundResource(backgroundForView());
    	view.addView(root, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	
        // Typed text filters through the adapter, whose runQueryOnBackgroundThread calls onFilter
        // here.
        lv.setTextFilterEnabled(true);
        registerForContextMenu(lv);

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created only once the view exists, and it reports filter text back to
        // this fragment.
        mAdapter = createAdapter();
        mAdapter.setOnTextFilter(this);
        setListAdapter(mAdapter);
        
        // If the first load finishes within 300 ms, onLoadFinished removes this message and the
        // progress spinner never appears.
        mHandler.sendEmptyMessageDelayed(WHAT_DISPLAY_PROGRESS, 300);

        // initialize the loader
        BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        
        if (activity.isSyncing() && activity.supportsDatabaseStatus()) {
        	activity.showDatabaseStatus();
        }

        if (mNeedsReload) {
        	activity.getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        } else {
        	activity.getSupportLoaderManager().initLoader(getLoaderId(), null, this);
        }
   }

	@Override
	public void onDestroyView() {
		// Keeps the delayed progress message from touching a list view that no longer exists.
		mHandler.removeMessages(WHAT_DISPLAY_PROGRESS);
		super.onDestroyView();
	}
	
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case WHAT_DISPLAY_PROGRESS: {
				setListShownNoAnimation(false);
				
				return true;
			}
			case WHAT_RESTART_LOADER: {
	        	BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
	        	// A restart can be delivered after the fragment is detached, so a null activity
	        	// skips it.
	        	if (activity != null) {
	        		activity.getSupportLoaderManager().restartLoader(getLoaderId(), null, BaseListFragment.this);
	             }

	 			return true;
	   		}
		}
		
		return false;
	}

    abstract int getLoaderId();
    abstract BaseListAdapter createAdapter();
	
	/**
	 * Null-safe comparison: null to "a" or "a" to null counts as a change, while null to null and
	 * "ab" to "ab" do not. A change is posted to the handler because this runs on the adapter's
	 * background query thread.
	 */
	public void onFilter(String filter) {
		boolean filterChanged;

		if ((mFilter == null) || (filter == null)) {
			if ((mFilter != null) || (filter != null)) {
				filterChanged = true;
			} else {
				filterChanged = false;
			}
		} else {
			filterChanged = !mFilter.equals(filter);
		}

		mFilter = filter;

		if (filterChanged) {
			mHandler.sendEmptyMessage (WHAT_RESTART_LOADER);
		}
	}
	
	private int mNullCursorCount = 0;
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Stop showing the progress
		mHandler.removeMessages(WHAT_DISPLAY_PROGRESS);

        // The cursor is swapped even when the view or activity is gone, so the adapter keeps no
        // cursor the loader is about to replace.
        mAdapter.swapCursor(data);
        
        View view = getView();
        BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();

        if ((activity == null) || (view == null)) {
        	return;
        }
        
		if (data == null) {
			mNullCursorCount += 1;

			int delay = 1000;

			// The first time we get a null cursor, just restart the loader
			// immediately; otherwise restart it after a delay
			if (activity.supportsDatabaseStatus() && !activity.showDatabaseStatus() && (mNullCursorCount == 1)) {
				delay = 0;
			}

			if (delay == 0) {
				mHandler.sendEmptyMessage(WHAT_RESTART_LOADER);
			} else {
				mHandler.sendEmptyMessageDelayed(WHAT_RESTART_LOADER, delay);
			}
		} else {
			// A real cursor resets the null counter, so the next null cursor can again restart at
			// once.
			mNullCursorCount = 0;
			
			if (activity.supportsDatabaseStatus()) {
				activity.hideDatabaseStatus();
			}
			
			// The list should now be shown.
			final int count = data.getCount();
			// An empty result under an active filter still shows the empty list instead of the
			// no-media message.
			if ((count == 0) && (mFilter == null)) {
				// show no image
				if ((mNoMediaTextResId != 0) && (mNoMediaImageResId != 0)) {
					BaseFragment.showNoMediaMessage(view, INTERNAL_ROOT, mNoMediaTextResId, mNoMediaImageResId);
				}

				// tell the subclass that this list just became empty
				if (mPreviousCount > 0) {
					onListBecameEmpty();
				}
			} else {
				// show the list contents
				BaseFragment.hideNoMediaMessage(view, INTERNAL_ROOT);
				// The reveal is animated only when the fragment is resumed; otherwise it switches
				// without animation.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}

				// highlight the correct selection?
				if ((mVisibleIndex != 0) && (getListView() != null)) {
					getListView().setSelection(mVisibleIndex);
					mVisibleIndex = 0;
				}
			}

			// Not updated for null cursors, so a null load between two real ones does not affect
			// the empty-change check.
			mPreviousCount = count;
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if (mOnItemClickListener != null) {
			// Passes the row id from the adapter's cursor, with no extra data.
			mOnItemClickListener.onItemClick(id, null);
		}
    }

	public float getVisibleIndex() {
		// With a view, the live first visible row is returned; otherwise the pending index from
		// setVisibleIndex or restored state is returned.
		return (float)((getView() != null) && (getListView() != null) ? getListView().getFirstVisiblePosition() : mVisibleIndex);
	}

	public void setVisibleIndex(float visibleIndex) {
		if ((getView() != null) && (getListView() != null)) {
			getListView().setSelection((int)visibleIndex);
		} else {
			// The fraction is truncated, so 3.7 becomes row 3, and the value waits for the next
			// load.
			mVisibleIndex = (int)visibleIndex;
		}
	}

	/**
	 * Both ids must be nonzero for the no-media message to be shown or saved.
	 */
	protected void setNoMediaResources(int noMediaTextResId, int noMediaImageResId) {
		mNoMediaTextResId = noMediaTextResId;
		mNoMediaImageResId = noMediaImageResId;
	}
	
	/**
	 * Does nothing here; onLoadFinished calls it when an unfiltered list goes from some rows to
	 * none.
	 */
	protected void onListBecameEmpty() {
	}
}
