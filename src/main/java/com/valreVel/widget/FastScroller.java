/*
 * Draws a vertical fast-scroll bar over a RecyclerView, with a draggable handle and an optional
 * bubble that shows the section name. The scroll listener places the handle in proportion to the
 * list's scroll offset and fades it in on large scroll steps. A hide is scheduled 500 ms after
 * scrolling or dragging stops. While the handle is being dragged, the dragging flag mutes that
 * listener, and the finger's y is mapped to an adapter position to scroll to. setRecyclerView must
 * be called before touches are handled, and trackHeight is only known after onSizeChanged.
 */
package com.valreVel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;

public class FastScroller extends LinearLayout {
    public RecyclerView recyclerView;
    public TextView bubble;
    public View handle;
    /**
     * Usable vertical space inside the padding, set in onSizeChanged. It stays 0 until the first
     * layout, so handle positions computed before then collapse to the top.
     */
    public int trackHeight = 0;
    /**
     * Set from a handle ACTION_DOWN until UP or CANCEL. While it is set, scroll callbacks are
     * ignored, so the list's own movement does not fight the finger's placement of the handle.
     */
    public boolean dragging = false;

    /**
     * Each animator field is non-null only while its animation runs, because the listeners reset
     * it on end or cancel. The other methods read this to tell whether a fade is in progress.
     */
    public ObjectAnimator handleHideAnimator = null;
    public ObjectAnimator handleShowAnimator = null;
    public ObjectAnimator bubbleAnimator = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this view, so the
     * delayed hide and scroll runnables run there.
     */
    public Handler handler = new Handler();

    /**
     * One shared instance holds the deferred scroll target for large lists. Each drag move
     * overwrites positionTarget before posting it again.
     */
    public class PositionRunnable implements Runnable {
        public int positionTarget;

        @Override
        public void run() {
            recyclerView.smoothScrollToPosition(positionTarget);
            // The same instance may have been posted several times during a drag. The first one to
            // run scrolls to the newest target and removes the rest.
            handler.removeCallbacks(this);
        }
    }
    public PositionRunnable positionRunnable = new PositionRunnable();

    /**
     * Fades the handle from alpha 1 to 0 over 150 ms, then hides the whole scroller. It does
     * nothing if a hide is already running, and it cancels a running show first.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (handleHideAnimator == null) {
                if (handleShowAnimator != null)
                    handleShowAnimator.cancel();

                if (getVisibility() != View.INVISIBLE) {
                    handleHideAnimator = ObjectAnimator.ofFloat(handle, "alpha", 1f, 0f).setDuration(150);
                    handleHideAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.INVISIBLE);
                            handleHideAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled hide also leaves the view INVISIBLE. revealHandle relies
                            // on this: after cancelling the hide, it finds the view not VISIBLE
                            // and shows it again.
                            setVisibility(View.INVISIBLE);
                            handleHideAnimator = null;
                        }
                    });
                    handleHideAnimator.start();
                }
            }
        }
    };

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (dragging) //don't allow scroll events when the user is dragging
                return;

            // The reveal threshold is 1.8% of the view height, with a 10 px floor. For example, a
            // 1000 px view needs dy above 18, while a 400 px view gives 7 and so uses 10.
            int toRevealDelta = Math.max(10, (int)(FastScroller.this.getHeight() * 0.018f));
            if (Math.abs(dy) > toRevealDelta)
		        revealHandle(true);

            final int scrollTotal = recyclerView.computeVerticalScrollRange();
            final int scrollExtent = recyclerView.computeVerticalScrollExtent();
            // Offset divided by (range minus extent) runs from 0 at the top to 1 at the bottom.
            // For example, range 5000, extent 1000 and offset 2000 give 0.5, which becomes
            // trackHeight/2 before setPosition centres and clamps the handle.
            final float position = recyclerView.computeVerticalScrollOffset() / (float)(scrollTotal - scrollExtent);
            setPosition(position * trackHeight);
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            if (dragging)
                return;

            // When all content fits on screen, no hide is scheduled here.
            if (view.computeVerticalScrollRange() == view.computeVerticalScrollExtent())
                return;

            if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                handler.postDelayed(hideRunnable, 500);
        }
    };

    /**
     * Implemented by the adapter to supply bubble text for an adapter position. It is detected
     * with instanceof, so adapters without it simply get no bubble.
     */
    public interface SectionProvider {
        public boolean isSectionEnabled();
        public String getSectionName(int position);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Children drawn past this view's bounds are not clipped.
        setClipChildren(false);
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);
        bubble = (TextView) findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
        bubble.setVisibility(INVISIBLE);
    }

    /**
     * Moves the scroll listener from the old list to the new one. Passing null only detaches,
     * after which onTouchEvent defers to the superclass.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null)
            this.recyclerView.removeOnScrollListener(scrollListener);

        this.recyclerView = recyclerView;
        if (this.recyclerView != null)
            this.recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        trackHeight = h - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (recyclerView == null) {
            return super.onTouchEvent(ev);
        }

        float xLoc = ev.getX();
        float yLoc = ev.getY();
        float xHandle = handle.getX();
        float yHandle = handle.getY();
        float handleHeight = handle.getHeight();
        // The hit area reaches half a handle height above and below the handle, and covers
        // anything right of its left edge. For example, a 40 px handle at y 200 accepts y from 180
        // up to 260.
        float handleLocOffset = handleHeight/2f;
        float handleTopLimit = Math.max(0, yHandle - handleLocOffset);

        boolean isTouchHandle = ((xLoc >= xHandle) &&
                (yLoc >= handleTopLimit) && (yLoc < (yHandle + handleHeight + handleLocOffset)));

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false from ACTION_DOWN leaves the gesture to other views, so this view
                // receives no MOVE or UP for it.
                if (xLoc < xHandle) {
                    return false;
                }
                if (!isTouchHandle) {
                    return false;
                }

                handle.setSelected(true);
                dragging = true;
                revealHandle(false);
                showBubble();
                setPosition(yLoc);
                setRecyclerViewPosition(yLoc);
                return true;

            // MOVE and UP only arrive after DOWN returned true, so these cases run only during a
            // handle drag.
            case MotionEvent.ACTION_MOVE:
                setPosition(yLoc);
                setRecyclerViewPosition(yLoc);
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handler.postDelayed(hideRunnable, 500);
                handle.setSelected(false);
                dragging = false;
                hideBubble();
                return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * The min bound is applied first, so if max is below min, max wins. For example, clamp(0, -5,
     * 3) returns -5.
     */
    public final int clamp(int min, int max, int target) {
        target = Math.max(min, target);
        target = Math.min(max, target);
        return target;
    }

    /**
     * Centres the handle on yLoc and puts the bubble's bottom at yLoc, both clamped to the track
     * and shifted by the top padding. For example, with trackHeight 1000, a 40 px handle, a 60 px
     * bubble and yLoc 500, the handle's y is 480 and the bubble's is 440, before padding.
     */
    private void setPosition(float yLoc) {
        int bubbleHeight = bubble.getHeight();
        int handleHeight = handle.getHeight();
        int paddingTop = getPaddingTop();

        handle.setY(clamp(0, trackHeight - handleHeight, (int)(yLoc - handleHeight/2)) + paddingTop);
        bubble.setY(paddingTop + clamp(0, trackHeight - bubbleHeight - handleHeight/2, (int)(yLoc - bubbleHeight)));
    }

    private void setRecyclerViewPosition(float yLoc) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final int itemCount = adapter.getItemCount();
        float proportion;
        // Handle at the top of the track maps to the first item, and within 5px of the track end
        // to the last, so both ends are reachable despite the handle's height.
        if (handle.getY() == getPaddingTop()) {
            proportion = 0;
        } else {
            if (handle.getY() + handle.getHeight() >= trackHeight - 5) {
                proportion = 1f;
            } else {
                proportion = yLoc / (float) trackHeight;
            }
        }
        // The proportion is multiplied by the item count, truncated, and capped at the last index.
        // For example, 0.5 of 300 items gives 150, and a proportion of 1 gives 300, which is
        // capped to 299.
        int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));

        // Above 1000 items, the scroll waits 500 ms through the shared runnable, so a fast drag
        // ends in one scroll to the latest target. The bubble text below still updates on every
        // move.
        if (itemCount > 1000) {
            positionRunnable.positionTarget = targetPos;
            handler.postDelayed(positionRunnable, 500);
        } else {
            recyclerView.smoothScrollToPosition(targetPos);
        }

        if (adapter instanceof SectionProvider) {
            SectionProvider sectionProvider = (SectionProvider)adapter;
            if (sectionProvider.isSectionEnabled()) {
                bubble.setText(sectionProvider.getSectionName(targetPos));
            }
        }
    }

    /**
     * Cancelling a running show leaves the bubble VISIBLE, so it fades from 1 to 0 over 200 ms.
     * Cancelling a running hide makes its listener set INVISIBLE, so the check below then returns
     * at once.
     */
    public final void hideBubble() {
        if (bubbleAnimator != null)
            bubbleAnimator.cancel();

        if (bubble.getVisibility() == View.INVISIBLE)
            return;

        bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(200);
        bubbleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }
        });
        bubbleAnimator.start();
    }

    /**
     * Needs a non-null recyclerView. Its only caller, onTouchEvent, has already checked that.
     */
    public final void showBubble() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof SectionProvider && ((SectionProvider)adapter).isSectionEnabled()) {
            if (bubbleAnimator != null)
                bubbleAnimator.cancel();

            // A bubble made INVISIBLE by a cancelled hide fades back in from alpha 0. One that is
            // already VISIBLE is left as it is.
            if (bubble.getVisibility() != View.VISIBLE) {
                bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(200);
                bubbleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        bubble.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bubbleAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        bubbleAnimator = null;
                    }
                });
                bubbleAnimator.start();
            }
        }
    }

    /**
     * Any pending delayed hide is cancelled first, so a reveal outlasts an earlier scheduled hide.
     * A show that is already running is left to finish.
     */
    public final void revealHandle(boolean fade) {
        handler.removeCallbacks(hideRunnable);

        if (handleShowAnimator != null) {
            return;
        } else {
            if (handleHideAnimator != null)
                handleHideAnimator.cancel();
        }

        // A fully shown handle needs nothing more. With fade set to false, the handle appears at
        // once, as it does when a drag starts.
        if ((getVisibility() == View.VISIBLE) && (handle.getAlpha() == 1f))
            return;

        if (!fade) {
            setVisibility(View.VISIBLE);
            handle.setAlpha(1f);
            return;
        }

        handleShowAnimator = ObjectAnimator.ofFloat(handle, "alpha", 0f, 1f).setDuration(250);
        handleShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                FastScroller.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                handleShowAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handleShowAnimator = null;
            }
        });
        handleShowAnimator.start();
    }
}
