package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grid of covers with two lines of text under each. Items come from a DataSource: it gives the
 * count, fills each ScrollItem's id and texts, and decodes the cover, which is done on a worker
 * thread and kept in a cache by item id until the cache is reset for that id.
 */
public class DTCoverGridView extends GridView implements AdapterView.OnItemClickListener {

    /** Least margin around a cover, in dp. */
    public static final int DEFAULT_MIN_COLUMN_MARGIN = 8;

    public interface DataSource {
        int getCoverGridItemCount(DTCoverGridView coverGridView);
        void fillCoverGridItemData(DTCoverGridView coverGridView, ScrollItem item);
        Bitmap getCoverGridItemBitmap(DTCoverGridView coverGridView, ScrollItem item);
    }

    public interface OnCoverClickListener {
        void onCoverClick(DTCoverGridView coverGridView, ScrollItem item);
    }

    private DataSource mDataSource = null;
    private OnCoverClickListener mOnCoverClickListener = null;
    private int mColumnCount = 3;
    private Bitmap mDefaultCover = null;
    private Bitmap mElementHighlight = null;
    private Bitmap mFadeTop = null;
    private Bitmap mFadeBottom = null;
    private float mPendingVisibleIndex = 0.0f;

    private final LruCache<Long, Bitmap> mCache = new LruCache<Long, Bitmap>(48);
    private final HashSet<Long> mLoading = new HashSet<Long>();
    private ExecutorService mLoader = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Rect mRect = new Rect();

    public DTCoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(mColumnCount);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setVerticalFadingEdgeEnabled(false);
        setOnItemClickListener(this);
        setAdapter(mAdapter);
    }

    /**
     * The largest cover a grid of the given column count shows on this device: the longer side of
     * the screen shared out between the columns and their margins.
     */
    public static int getMaxCoverSize(Context context, int columns, int minColumnMargin) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = Math.max(dm.widthPixels, dm.heightPixels);
        int margin = (int) (minColumnMargin * dm.density + 0.5f);
        return Math.max(1, (width - (columns + 1) * margin) / columns);
    }

    /** The cover size of this grid at its column count, across the current screen width. */
    public int getCoverSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int margin = (int) (DEFAULT_MIN_COLUMN_MARGIN * dm.density + 0.5f);
        return Math.max(1, (dm.widthPixels - (mColumnCount + 1) * margin) / mColumnCount);
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = Math.max(1, columnCount);
        setNumColumns(mColumnCount);
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
        mAdapter.notifyDataSetChanged();
        if (dataSource != null && mPendingVisibleIndex != 0.0f && mAdapter.getCount() > 0) {
            setVisibleIndex(mPendingVisibleIndex);
        }
    }

    public void setOnCoverClickListener(OnCoverClickListener listener) {
        mOnCoverClickListener = listener;
    }

    public void setDefaultCover(Bitmap cover) {
        mDefaultCover = cover;
    }

    public void setElementHighlight(Bitmap highlight) {
        mElementHighlight = highlight;
        if (highlight != null) {
            setSelector(new BitmapDrawable(getResources(), highlight));
        }
    }

    public void setFadingEdges(Bitmap top, Bitmap bottom) {
        mFadeTop = top;
        mFadeBottom = bottom;
    }

    /** The first visible item, as a position in the grid (rows times columns). */
    public float getVisibleIndex() {
        if (getChildCount() == 0) {
            return mPendingVisibleIndex;
        }
        return getFirstVisiblePosition();
    }

    public void setVisibleIndex(float visibleIndex) {
        if (mAdapter.getCount() == 0) {
            // kept until the data comes
            mPendingVisibleIndex = visibleIndex;
            return;
        }
        mPendingVisibleIndex = 0.0f;
        setSelection(Math.min((int) visibleIndex, mAdapter.getCount() - 1));
    }

    /** Drops the cached cover of one item, so it is asked for again. */
    public void resetCacheStateById(long id) {
        mCache.remove(id);
        mAdapter.notifyDataSetChanged();
    }

    public void destroyCache() {
        mCache.evictAll();
        synchronized (mLoading) {
            mLoading.clear();
        }
        mLoader.shutdownNow();
        mLoader = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnCoverClickListener != null && mDataSource != null) {
            ScrollItem item = new ScrollItem(position);
            mDataSource.fillCoverGridItemData(this, item);
            mOnCoverClickListener.onCoverClick(this, item);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // fading edges over the top and bottom rows while there is more to scroll to
        if (mFadeTop != null && canScrollVertically(-1)) {
            mRect.set(0, 0, getWidth(), mFadeTop.getHeight());
            canvas.drawBitmap(mFadeTop, null, mRect, null);
        }
        if (mFadeBottom != null && canScrollVertically(1)) {
            mRect.set(0, getHeight() - mFadeBottom.getHeight(), getWidth(), getHeight());
            canvas.drawBitmap(mFadeBottom, null, mRect, null);
        }
    }

    private void loadCover(final ScrollItem item) {
        final long id = item.getId();
        synchronized (mLoading) {
            if (!mLoading.add(id)) {
                return;
            }
        }
        final DataSource source = mDataSource;
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = source != null ? source.getCoverGridItemBitmap(DTCoverGridView.this, item) : null;
                } finally {
                    synchronized (mLoading) {
                        mLoading.remove(id);
                    }
                }
                if (bitmap != null) {
                    final Bitmap loaded = bitmap;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCache.put(id, loaded);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private static class CellHolder {
        ImageView cover;
        TextView line1;
        TextView line2;
        ScrollItem item;
    }

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDataSource != null ? mDataSource.getCoverGridItemCount(DTCoverGridView.this) : 0;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                Context context = getContext();
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                int pad = (int) (DEFAULT_MIN_COLUMN_MARGIN * getResources().getDisplayMetrics().density / 2);
                cell.setPadding(pad, pad, pad, pad);

                holder = new CellHolder();
                holder.cover = new ImageView(context);
                holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.cover.setAdjustViewBounds(true);
                cell.addView(holder.cover, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, getCoverSize(context)));
                holder.line1 = new TextView(context);
                holder.line1.setSingleLine(true);
                cell.addView(holder.line1);
                holder.line2 = new TextView(context);
                holder.line2.setSingleLine(true);
                cell.addView(holder.line2);
                cell.setTag(holder);
                convertView = cell;
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            ScrollItem item = new ScrollItem(position);
            if (mDataSource != null) {
                mDataSource.fillCoverGridItemData(DTCoverGridView.this, item);
            }
            holder.item = item;
            holder.line1.setText(item.getTextOne());
            holder.line2.setText(item.getTextTwo());

            Bitmap cover = mCache.get(item.getId());
            if (cover != null) {
                holder.cover.setImageBitmap(cover);
            } else {
                holder.cover.setImageBitmap(mDefaultCover);
                loadCover(item);
            }
            return convertView;
        }
    };
}
