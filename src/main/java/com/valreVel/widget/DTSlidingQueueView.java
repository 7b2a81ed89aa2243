package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;

import com.valreVel.cloudPlayer.R;

/**
 * Implements a scrollable "queue" of items.
 */
public class DTSlidingQueueView extends View
{
    /**
     * Receives gesture and movement callbacks. Taps and long presses always report index -1; moves
     * report the newly settled index.
     */
    public interface Listener
    {
        public void onTapped(int index);

        public void onLongPressed(int index);

        public void onMovedForward(int index);

        public void onMovedBackward(int index);
    }

    /**
     * Count and current index are read again on every frame in draw, so changes show up on the
     * next redraw.
     */
    public interface DataSource
    {
        /**
         * @return number of items
         */
        public int getCount();

        /**
         * @return index of "current" item, in the center slot when idle
         */
        public int getCurrentIndex();

        /**
         * @return the item (if any) at the specified index
         */
        public CacheDrawable getDrawableAt(int index);
    }

    /**
     * drawItem calls setInUse(false) after every attempt to draw the bitmap, including one that
     * threw a RuntimeException.
     */
    public interface CacheDrawable
    {
        public void setInUse(boolean inUse);

        public Bitmap getBitmap();
    }

    // slot drawing order, starting at the center slot (the current item) and moving outward
    public static final int slotOrder[] = {3, 4, 2, 5, 1, 6, 0};

    // total number of item slots
    public static final int slotCount = slotOrder.length;

    // the index of the center slot in the layout array
    public static final int centerSlot = (slotCount - 1) / 2;

    // whether to scale to a square or not
    public boolean squareMode = false;

    // an optional height added below the square in square mode
    public int heightPadding = 0;

    // the size of an individual item within a slot
    public int itemSize = 0;

    // idle/scrolling/flinging state
    public enum State
    {
        IDLE,
        SCROLLING,
        FLINGING
    }

    /**
     * In IDLE, draw shows the data source's index. SCROLLING and FLINGING draw currentIndex and
     * keep invalidating every frame.
     */
    public State state = State.IDLE;

    // the index where flinging/scrolling settled
    public int settledIndex = -1;

    // the current index relative to scrolling/flinging state only
    public int currentIndex = -1;

    // whether we're jumping to an adjacent item index
    // (via fling forward/backward)
    public boolean adjacentJump = false;

    /**
     * Wall-clock ms of the previous frame. Each frame's step is capped at 100 ms, so an old value
     * after a pause costs at most one capped step.
     */
    public long lastFrameTime = 0;

    // the running "offset" as we scroll/fling
    public float offset = 0;

    // the current velocity; if 0 -> not moving
    public float velocity = 0.0f;

    // rate at which the offset approaches the velocity
    public final float friction = 0.009330001f;

    // the optional cover drawable to show in place of bitmaps
    public Drawable defaultCover = null;

    // a gesture detector used to detect long press/scroll/fling
    public GestureDetector gestureDetector = null;

    // the touch slop
    public int touchSlop = 0;
    /**
     * X of the last ACTION_DOWN. Horizontal travel from here beyond touchSlop stops the parent
     * from intercepting.
     */
    public float downX = 0;

    // the data source implementation
    public DataSource dataSource;

    // the listener, handles taps/long presses/moving between items
    public Listener listener;

    // bounds for each layout item, reused
    public RectF bounds = new RectF();

    // reusable in-memory bitmap paint
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // deceleration interpolator (not used for drawing)
    public DecelerateInterpolator interpolator = new DecelerateInterpolator(0.925f);

    // custom gesture listener
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Fling speed arrives in px/s; dragBy scales and caps it to slot units.
            dragBy(velocityX);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // The long press is only acknowledged (accessibility event, haptic) when a listener is
            // set.
            if (listener != null)
            {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                listener.onLongPressed(-1);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // distanceX is the change since the previous scroll callback. It is positive when the
            // finger moves left.
            scrollBy(distanceX);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (listener != null)
            {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                listener.onTapped(-1);
                return true;
            }

            return false;
        }
    };

    public DTSlidingQueueView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DTSlidingQueueView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);

        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrSetTen, defStyle, 0);

        // recycle sits in finally so the TypedArray is returned even if a getter throws.
        try
        {
            // squareMode
            squareMode = a.getBoolean(15, false);

            // heightPadding
            heightPadding = Math.round(a.getDimension(16, 0));

            // default cover
            int resourceId = a.getResourceId(7, 0);

            // 0 means no resource, so defaultCover stays null and empty items draw nothing.
            if (resourceId != 0)
                defaultCover = context.getResources().getDrawable(resourceId);
        }

        finally
        {
            a.recycle();
        }

        // scaled touch slop
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // initialize gesture detector
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Advances the current position by a specified number of steps.
     *
     * @param amount the number of steps to advance by
     */
    public final void advanceBy(int amount)
    {
        // Velocity and offset below shift by the same amount, so their difference, which drives
        // the animation, is unchanged. currentIndex is clamped to count-1: at 5 of 7, an amount of
        // 3 moves to 6.
        if (amount > 0)
        {
            // cap at end of data
            currentIndex += Math.min(amount, dataSource.getCount() - 1 - currentIndex);
        }

        else if (amount < 0)
        {
            // Never below 0: at currentIndex 1, an amount of -3 moves back by 1.
            currentIndex -= Math.min(-amount, currentIndex);
        }

        else
            return;

        // apply the "fling" adjustment to the velocity so it carries forward
        velocity += amount;

        // move offset forward
        offset += amount;
    }

    /**
     * Each frame moves offset by time*friction of the way toward velocity. 16 ms gives 0.149 and
     * the 100 ms cap gives 0.933, so the step stays below 1 and never overshoots. A fling ends
     * once they differ by less than 0.0025.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // base color
        canvas.drawARGB(0xFF, 0x38, 0x41, 0x4A);

        // no data source?
        if (dataSource == null) return;

        // get item count
        int count = dataSource.getCount();
        int dataSourceIndex = dataSource.getCurrentIndex();

        // nothing to draw?
        if (count == 0 || dataSourceIndex == -1) return;

        // This only applies when settled (currentIndex -1). A data source index one step from
        // settledIndex is animated as an adjacent fling; any other change just redraws at the new
        // index.
        if (currentIndex == -1 && this.settledIndex != -1 && this.settledIndex != dataSourceIndex)
        {
            if (dataSourceIndex == this.settledIndex + 1)
            {
                adjacentJump = true;
                flingToNext(count, this.settledIndex);
            }

            else if (dataSourceIndex == this.settledIndex - 1)
            {
                adjacentJump = true;
                flingToPrevious(count, this.settledIndex);
            }
        }

        // if we're jumping multiple indices, reset the animation state
        else if (adjacentJump && currentIndex != -1 && Math.abs(currentIndex - dataSourceIndex) > 1)
        {
            // A jump of more than one index during an adjacent fling drops the animation and shows
            // the new index directly.
            adjacentJump = false;
            currentIndex = -1;
            velocity = 0;
            offset = 0;
            state = State.IDLE;
        }

        // what time is it, are we moving forward?
        long current = System.currentTimeMillis();

        // don't allow fps to drop below 10
        long time = Math.min(100, current - lastFrameTime);

        // save
        lastFrameTime = current;

        // move the offset towards the velocity
        offset = offset + time * friction * (velocity-offset);

        // if animating a fling and the offset is now very close to the velocity...
        if (state == State.FLINGING && Math.abs(offset - velocity) < 0.0025f)
        {
            // snap animation to integral position
            advanceBy((int) -velocity);

            // reset velocity
            velocity = 0;
            // advanceBy shifted both by the same whole number, so clearing them together leaves
            // the item exactly in its slot.
            offset = 0;

            // was this an adjacent jump?
            if (adjacentJump)
            {
                // Adjacent jumps started from the data source, so listeners are not told about
                // them.
                adjacentJump = false;
            }

            // normal update
            else
            {
                // notify that the index has moved
                if (listener != null)
                {
                    // currentIndex now holds the settled index; comparing it with the data
                    // source's index gives the direction.
                    if (currentIndex > dataSourceIndex)
                        listener.onMovedForward(currentIndex);

                    else if (currentIndex < dataSourceIndex)
                        listener.onMovedBackward(currentIndex);
                }
            }

            // save settled index
            dataSourceIndex = currentIndex;

            // move to idle state
            state = State.IDLE;
            Log.d("DTSlidingQueueView", "State FLINGING -> IDLE");
        }

        // get current index
        int index = (state == State.IDLE || currentIndex == -1 ? dataSourceIndex : currentIndex);

        // draw position
        int drawIndex;

        // The center slot is drawn first and the outer slots last. Later slots paint over earlier
        // ones where bounds overlap. Indices outside 0..count-1 are skipped: at index 0 only slots
        // 3 to 6 draw.
        for (int i=0; i<slotOrder.length; i++)
        {
            // calculate the starting point
            drawIndex = index - centerSlot + slotOrder[i];

            // if index is within bounds
            if (drawIndex >= 0 && drawIndex < count)
            {
                // save
                canvas.save();

                // translate to where we want to draw this item
                if (translateToSlot(canvas, slotOrder[i]))
                    drawItem(canvas, drawIndex);

                // restore
                canvas.restore();
            }
        }

        // if there is more work for us, draw next frame
        if (this.state != State.IDLE)
            invalidate();

        // we've settled at the current index, and no work to do
        else
        {
            // Remember where the view settled, and reset currentIndex so the next scroll or data
            // change starts from the data source.
            this.settledIndex = dataSourceIndex;
            this.currentIndex = -1;
        }
    }

    /**
     * Normalizes an offset by pulling it back into the current item index range (i.e. ensure the
     * center item always exists).
     *
     * @param offset current offset as it accumulates (e.g. from dragging or flinging)
     * @return the normalized offset
     */
    public final float normalizeOffset(float offset)
    {
        // effective offset is negative if we scroll left (forwards), and
        // positive if we scroll right (backwards)

        // if it's too far to the right (backwards), pull back
        if (-offset > 0 && currentIndex-offset >= dataSource.getCount())
        {
            // Recursion adds one step at a time until currentIndex - offset is back inside
            // 0..count-1. With currentIndex 6 and count 7, offset -2 becomes 0.
            offset = normalizeOffset(offset + 1);
        }

        // if it's too far to the left (forwards), pull back
        if (-offset < 0 && currentIndex-offset < 0)
        {
            // Mirror case: with currentIndex 1, offset 2 becomes 1.
            offset = normalizeOffset(offset - 1);
        }

        return offset;
    }

    /**
     * Draws an item and bounds for the current slot.
     *
     * @param canvas the canvas to draw with
     */
    public final void drawItem(Canvas canvas, int index)
    {
        // Draws into bounds, the centered square; translateToSlot has already shifted the canvas
        // to the slot.
        CacheDrawable drawable = dataSource.getDrawableAt(index);

        // if there's a drawable
        if (drawable != null)
        {
            try
            {
                // A null source rect scales the whole bitmap into bounds. A RuntimeException is
                // logged so one item cannot abort the frame.
                canvas.drawBitmap(drawable.getBitmap(), null, bounds, bitmapPaint);
            }

            catch (RuntimeException e)
            {
                Log.e("DTSlidingQueueView", "error drawing bitmap", e);
            }

            // Released after every draw attempt, including a failed one.
            drawable.setInUse(false);
        }

        // otherwise we have a cover
        else if (defaultCover != null)
        {
            // save canvas
            canvas.save();

            // clip
            canvas.clipRect(bounds);

            // set cover bounds
            defaultCover.setBounds((int) bounds.left, (int) bounds.top,
                    (int) bounds.right, (int) bounds.bottom);

            // draw
            try
            {
                // OutOfMemoryError is caught so the cover is skipped for this item instead of
                // ending the draw.
                defaultCover.draw(canvas);
            }

            // out of memory
            catch (OutOfMemoryError e)
            {
                Log.e("DTSlidingQueueView", "oom drawing default cover", e);
            }

            // restore
            canvas.restore();
        }
    }

    /**
     * Converts px/s to slots as px/s divided by width times 0.33. Each call is capped at ±0.5
     * while |velocity| < 1 and ±0.425 beyond that, with ±2 in total. 3000 px/s on a 1000 px view
     * gives 0.99, capped to 0.5. Then it snaps to a whole index.
     */
    public final void dragBy(float deltaX)
    {
        // fling velocity scaled to the view width with a factor of 0.33, capped per fling
        if (Math.abs(velocity) < 1.0f)
            velocity = velocity + Math.min(0.5f, Math.max(-0.5f, deltaX / getWidth() * 0.33f));

        else
            velocity = velocity + Math.min(0.425f, Math.max(-0.425f, deltaX / getWidth() * 0.33f));

        // cap between a range of -2 and 2 indices
        velocity = Math.min(2.0f, Math.max(-2.0f, velocity));

        snapToNearest();
    }

    /**
     * One step forward from the data source's index; invalidate starts the frame loop.
     */
    public void jumpForward()
    {
        flingToNext(dataSource.getCount(), dataSource.getCurrentIndex());
        invalidate();
    }

    /**
     * Negative velocity means forward. A first call starts a one-step fling, with no movement at
     * the last index. Repeat calls during a fling add a step, capped at the items left after
     * currentIndex.
     */
    public final void flingToNext(int count, int index)
    {
        if (this.state != State.FLINGING)
        {
            Log.d("DTSlidingQueueView", "State -> FLINGING (next)");

            // if we're at the end
            if (index == count - 1)
                velocity = 0.0f;

            else
                velocity = -1.0f;

            // set current index
            currentIndex = index;

            // set state
            state = State.FLINGING;
        }

        else
        {
            // dont move faster than we have to
            velocity -= 1.0f;

            // With currentIndex 4 and count 7 only 2 items remain, so -3 becomes -2.
            velocity = -Math.min(Math.abs(velocity), count - 1 - currentIndex);
        }

        // apply fling (expects float velocity)
        if (Math.abs(velocity) > 2.0f)
            advanceBy(-(int) velocity);

        // save frame time
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * One step back from the data source's index; invalidate starts the frame loop.
     */
    public void jumpBackward()
    {
        flingToPrevious(dataSource.getCount(), dataSource.getCurrentIndex());
        invalidate();
    }

    /**
     * Positive velocity means backward. Repeat calls add a step, capped at the items before
     * currentIndex.
     */
    public final void flingToPrevious(int count, int index)
    {
        if (this.state != State.FLINGING)
        {
            Log.d("DTSlidingQueueView", "State -> FLINGING (previous)");

            // if we're at the start, clear velocity
            if (index - 1 < 0)
                velocity = 0.0f;

            else
                velocity = 1.0f;

            // set current index
            currentIndex = index;

            // set state
            state = State.FLINGING;
        }

        else
        {
            // dont move faster than we have to
            velocity += 1.0f;

            // With currentIndex 1, a velocity of 2 is limited to 1.
            velocity = Math.min(Math.abs(velocity), currentIndex);
        }

        // apply fling (expects float velocity)
        if (Math.abs(velocity) > 2.0f)
            advanceBy(-(int) velocity);

        // save frame time
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Updates the control state and moves left/right based on how far the user
     * scrolled in X.
     *
     * @param amount the distance scrolled in X.
     */
    public final void scrollBy(float amount)
    {
        // if scrolling warm up
        if (currentIndex == -1)
            currentIndex = dataSource.getCurrentIndex();

        // figure out how much to scroll by (prevent scrolling beyond edges)
        float position = currentIndex - offset;
        // The drag is halved at or past either end of the data, giving resistance at the edges.
        float multiple = 1.0f;

        // at beginning of set?
        if (position <= 0)
            multiple = 0.5f;

            // at end of set?
        else if (position >= dataSource.getCount() - 1)
            multiple = 0.5f;

        // determine velocity
        velocity = offset - multiple * amount / getWidth();
        // Pixels become slots: 500 px on a 1000 px view is 0.5 slot. Offset follows the finger
        // directly, so draw's easing has nothing to close while scrolling.
        offset = velocity;

        // apply scroll (expects float velocity)
        if (Math.abs(velocity) > 2.0f)
            advanceBy(-(int) velocity);

        // Only the first scroll event resets the frame time and starts the loop; later frames come
        // from draw invalidating itself while not IDLE.
        if (state != State.SCROLLING)
        {
            Log.d("DTSlidingQueueView", "State -> SCROLLING");

            // save frame time
            lastFrameTime = System.currentTimeMillis();

            // set state
            state = State.SCROLLING;

            // invalidate
            invalidate();
        }
    }

    /**
     * Snap the animation to the nearest index.
     */
    public final void snapToNearest()
    {
        // Ignored while already flinging, so a running fling keeps its target. Rounding picks a
        // whole index and normalizeOffset keeps it within the data.
        if (this.state != State.FLINGING)
        {
            Log.d("DTSlidingQueueView", "State -> FLINGING (snap)");

            // round velocity to the nearest integral value
            velocity = Math.round(velocity);

            // if we have too much velocity, restore back to normal
            velocity = normalizeOffset(velocity);

            // set state
            state = State.FLINGING;

            // invalidate
            invalidate();
        }
    }

    /**
     * Translate the canvas to the site for the specified position.
     *
     * @return true if the position is "visible"
     */
    public final boolean translateToSlot(Canvas canvas, int position)
    {
        // horizontal position of the slot, shifted by the running offset
        float dx = (position - centerSlot + offset) * itemSize;

        // translate the canvas
        canvas.translate(dx, 0);

        // Slots more than one view width to either side are skipped. Slot 6 with offset 0 and
        // itemSize 400 on a 400 px view sits at dx 1200 and is not drawn.
        int width = getWidth();

        // determine visibility
        if (dx < -width || dx > width)
            return false;

        // visible
        return true;
    }

    /**
     * Square mode forces EXACTLY specs whatever the parent's mode: the smaller side, plus
     * heightPadding on the height.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // in square mode, size to the smaller dimension
        if (squareMode)
        {
            // size of widget
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // desired dimension
            int desiredLength = Math.min(width, height);

            // measure at the square dimensions (plus height padding)
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(desiredLength, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(desiredLength + heightPadding, MeasureSpec.EXACTLY));
        }

        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The item is a square of the smaller side centered in the view. A 400x460 view gives itemSize
     * 400 and top 30.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // the item size is the smaller edge
        itemSize = Math.min(w, h);

        // bounds shape (never squished)
        bounds.top = (h - itemSize) / 2;
        bounds.bottom = bounds.top + itemSize;
        bounds.left = (w - itemSize) / 2; // left
        bounds.right = bounds.left + itemSize; // right
    }

    /**
     * Every event goes to the gesture detector first. DOWN returns true so the rest of the gesture
     * is delivered. UP or CANCEL ends a scroll with a snap even when no fling followed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // let the gesture detector intercept gestures
        boolean result = gestureDetector.onTouchEvent(event);

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                downX = event.getX();

                return true;

            case MotionEvent.ACTION_MOVE:

                // Once the finger moves sideways past the slop, the parent may no longer take over
                // the gesture.
                if (Math.abs(event.getX() - downX) > touchSlop)
                    getParent().requestDisallowInterceptTouchEvent(true);

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                if (state == State.SCROLLING)
                    snapToNearest();

                return true;

            default:

                break;
        }

        return result;
    }

    /**
     * Takes effect on the next draw.
     */
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setDefaultCover(Drawable drawable)
    {
        this.defaultCover = drawable;
        invalidate();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
