package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valreVel.androidPlayer.R;
import com.valreVel.util.ScrollShadowPainter;

/**
 * ListView that draws a top shadow over its children, passes size changes and vertical
 * over-scroll to optional listeners and, with a DropListener set, lets a row be dragged by its
 * drag handle and dropped at another position.
 */
public class DTListView extends ListView {
    private Drawable shadowDrawable = null;
    private DTView.OverScrollHelper overScrollHelper = null;
    private DTView.SizeChangedListener sizeChangedListener = null;

    private DropListener dropListener = null;
    private DragChecker dragChecker = null;
    /** List position of the row being dragged, or INVALID_POSITION. */
    private int dragPosition = INVALID_POSITION;

    public interface DropListener {
        /**
         * The row at from is moved in front of the row that stood at to (to may be the row count,
         * for the end of the list).
         */
        void drop(int from, int to);
    }

    public interface DragChecker {
        boolean itemIsDragable(int position);
    }

    public DTListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The built-in fading edge is off; the shadow drawn in dispatchDraw takes its place.
        setVerticalFadingEdgeEnabled(false);

        shadowDrawable = getResources().getDrawable(R.drawable.listview_shadow_top);
    }

    public DTListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOverScrollHelper(DTView.OverScrollHelper oSHelper) {
        overScrollHelper = oSHelper;

        if (overScrollHelper != null) {
            overScrollHelper.initListener(this);
        }
    }

    public void setSizeChangedListener(DTView.SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragChecker(DragChecker checker) {
        dragChecker = checker;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION && isOnDragHandle(position, x, y)
                    && (dragChecker == null || dragChecker.itemIsDragable(position))) {
                dragPosition = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP: {
                int from = dragPosition;
                dragPosition = INVALID_POSITION;
                int to = dropPosition((int) ev.getY(), from);
                if (to != INVALID_POSITION && to != from && to != from + 1
                        && (dragChecker == null || to == getCount() || dragChecker.itemIsDragable(to))) {
                    dropListener.drop(from, to);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }

    /**
     * The slot the row lands in: in front of the row under y, or after it when y is in that row's
     * lower half. Above the first row is 0, below the last the row count.
     */
    private int dropPosition(int y, int from) {
        int count = getChildCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (y < child.getTop()) {
                return first + i;
            }
            if (y < child.getBottom()) {
                int mid = (child.getTop() + child.getBottom()) / 2;
                return first + i + (y < mid ? 0 : 1);
            }
        }
        return first + count;
    }

    private boolean isOnDragHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        handle.getHitRect(r);
        // the handle's rectangle is relative to its parent; move it into list coordinates
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            r.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        r.offset(row.getLeft(), row.getTop());
        return r.contains(x, y);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children so it sits on top of them.
        super.dispatchDraw(canvas);

        ScrollShadowPainter.drawShadow(this, canvas, shadowDrawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);

        if (overScrollMode != View.OVER_SCROLL_NEVER) {
            if (overScrollHelper != null) {
                overScrollHelper.initListener(this);
            } else {
                DTView.OverScrollHelper.init(this);
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        if (overScrollHelper != null) {
            overScrollHelper.onOverScroll(this, deltaY);
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
