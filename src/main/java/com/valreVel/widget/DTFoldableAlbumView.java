/*
 * Draws an album that animates from a grid cell or from a now-playing area into an unfolded view,
 * and handles taps and drags on it. The public unfold methods build or reuse a
 * FloatingFoldableAlbum, give it start and end positions and sizes, set a transition State and
 * post a redraw. draw() then advances the album each frame, redraws while it animates, and moves
 * to a resting State when it stops. Touches reach the GestureDetector only while the album is
 * unfolded: the left half closes it, and the right half drags or picks a track. setAssetSource has
 * to come before unfoldFromGrid, which passes the bitmaps to the new album, and setDataSource has
 * to come before createAlbum.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DTFoldableAlbumView extends View implements
        GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Left and top offsets of the unfolded album's cover area; both end-position calculations add
     * half the final size to them to get the cover centre.
     */
    private float gridX;
    private float gridY;

    private float nowPlayingTopPadding;
    private float nowPlayingBottomPadding;

    /**
     * Held in density-independent units: the setter divides by density and every use multiplies by
     * density again, so the pixel value passed in is the one added to y positions.
     */
    private float breadCrumbBarHeight;

    private int viewWidth;
    private int viewHeight;

    private float density;

    /**
     * Current step of the animation state machine; draw() reads it to pick what to draw and when
     * to move on, and touch handling runs only in ALBUM_UNFOLDED.
     */
    private State state;
    private FloatingFoldableAlbum foldableAlbum;
    private GestureDetector gestureDetector;

    private Bitmap frontCover;
    private Bitmap backCover;
    private Bitmap leftEdge;
    private Bitmap rightEdge;
    Bitmap spineBitmap;
    Bitmap shadowBitmap;
    private Bitmap defaultCover;

    private AssetSource assetSource;

    /**
     * Set by onDown on the right half and cleared on ACTION_UP; fling and scroll reach the album
     * only while it is true.
     */
    boolean isDragging;

    private float frameDelta;
    private float animationSpeed;

    /**
     * Wall-clock milliseconds of the last animation update, reset by each unfold call so the first
     * frame does not count the idle time before it.
     */
    private double lastFrameTime;

    private long currentAlbumId;

    private FoldableAlbumListener listener;

    /**
     * Pending folding state that is applied at the next draw; null means nothing is pending.
     */
    private FloatingFoldableAlbum.FoldingState foldingState;

    public DTFoldableAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, this);

        state = State.INIT;

        animationSpeed = 1.0f;

        density = context.getResources().getDisplayMetrics().density;

        setOnTouchListener(this);
    }

    private boolean hasFoldingState() {
        return (foldingState != null);
    }

    /**
     * Applies the pending folding state at the start of a frame. UNFOLDING or UNFOLDED rebuilds
     * the current album and restarts a grid unfold with duration 1, from the origin and at size
     * 200; any other state is dropped. Clearing the field at the end makes this run once per
     * pending state.
     */
    private void finishFoldingAnimation() {
        FloatingFoldableAlbum.FoldingState fs = this.foldingState;
        switch (fs) {
            case UNFOLDING:
            case UNFOLDED:
                Album a = createAlbum(currentAlbumId);
                unfoldFromGrid(1.0f, a, new PointF(0,0), 200f);
                break;
            default:
                break;
        }
        foldingState = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    public void setDefaultCover(Bitmap bmp) {
        this.defaultCover = bmp;
    }

    /**
     * Example: 48 px at density 2 is stored as 24 and becomes 48 px again when it is added to
     * positions.
     */
    public void setBreadCrumbBarHeight(float height) {
        this.breadCrumbBarHeight = height / this.density;
    }

    public State getState() {
        return state;
    }

    public long getCurrentAlbumId() {
        return currentAlbumId;
    }

    private void setCurrentAlbumId(long id) {
        currentAlbumId = id;
    }

    /**
     * Starts the grid-to-unfolded animation with a new FloatingFoldableAlbum built from the
     * current bitmaps; startPos is the grid cell's position without the breadcrumb bar, and
     * albumSize is the cell's starting size.
     */
    public void unfoldFromGrid(float duration, Album albumAdapter,
            PointF startPos, float albumSize) {
        this.foldableAlbum = new FloatingFoldableAlbum(this.frontCover,
                this.backCover, this.leftEdge, this.rightEdge,
                this.spineBitmap, this.shadowBitmap);
        this.foldableAlbum.setAdapter(albumAdapter);

        // The unfolded cover fills the left half of the view less gridX. Example: width 720 and
        // gridX 0 give size 360 and an end centre of (180, 180 plus the bar height in pixels).
        float finalAlbumSize = this.viewWidth / 2 - this.gridX;

        PointF endPos = new PointF();
        endPos.x = this.gridX + (finalAlbumSize * 0.5f);
        endPos.y = this.gridY + (finalAlbumSize * 0.5f)
                + (this.breadCrumbBarHeight * this.density);

        // Copies startPos so that shifting it below the breadcrumb bar leaves the caller's point
        // unchanged.
        PointF sPos = new PointF(startPos.x, startPos.y);
        sPos.y += (this.breadCrumbBarHeight * this.density);

        // The duration is handed to the album as its total distance.
        this.foldableAlbum.setTotalDistance(duration);
        this.foldableAlbum.startFolding(this, sPos, endPos, albumSize,
                finalAlbumSize);
        this.setCurrentAlbumId(albumAdapter.getAlbumId());

        // Resets the frame clock so the first updateAnimation delta is measured from the start of
        // this animation.
        lastFrameTime = System.currentTimeMillis();
        this.state = State.UNFOLDING_FROM_GRID;
        this.postInvalidate();
    }

    public void setNowPlayingBottomPadding(float padding) {
        this.nowPlayingBottomPadding = padding;
    }

    public void setNowPlayingTopPadding(float padding) {
        this.nowPlayingTopPadding = padding;
    }

    /**
     * Only clears the highlight through foldAlbum and leaves the State as it is. Returns true only
     * when a listener was notified.
     */
    public boolean closeAlbum() {
        this.foldAlbum();
        boolean handled = false;
        if (this.listener != null) {
            this.listener.onAlbumClosed(this.currentAlbumId);
            handled = true;
        }

        return handled;
    }

    public void unfoldFromNowPlayingDefault() {
        this.unfoldFromNowPlaying(400 + 33.0f);
    }

    /**
     * Animates from the now-playing area back to the unfolded layout, reusing the album built by
     * an earlier unfoldFromGrid; the adapter is rebuilt only when the album id has changed since
     * then.
     */
    public void unfoldFromNowPlaying(float duration) {
        if (foldableAlbum.getAdapter().getAlbumId() != currentAlbumId) {
            Album a = createAlbum(this.currentAlbumId);
            foldableAlbum.setAdapter(a);
        }

        // Height of the area between the now-playing paddings; it is both the start size and the
        // span whose middle is the start point. Example: height 1280, top 100 and bottom 180 give
        // distance 1000 and start y 600.
        float distance = viewHeight - this.nowPlayingBottomPadding
                - this.nowPlayingTopPadding;

        PointF startPos = new PointF();
        startPos.x = viewWidth / 2;
        startPos.y = this.nowPlayingTopPadding + distance / 2.0f;

        float finalAlbumSize = this.viewWidth / 2 - this.gridX;
        PointF endPos = new PointF();
        endPos.x = this.gridX + (finalAlbumSize * 0.5f);
        endPos.y = this.gridY + (finalAlbumSize * 0.5f)
                + (this.breadCrumbBarHeight * this.density);

        this.foldableAlbum.setTotalDistance(duration);
        this.foldableAlbum.startFolding(this, startPos, endPos, distance,
                finalAlbumSize);

        lastFrameTime = System.currentTimeMillis();
        this.state = State.UNFOLDING_FROM_NOWP;
        // Unlike unfoldFromGrid, this path tells the listener the album is open as soon as the
        // animation starts.
        if (this.listener != null) {
            this.listener.onAlbumOpened(currentAlbumId);
        }
        this.postInvalidate();
    }

    /**
     * Highlights a track only when the album is fully unfolded, and returns whether it did.
     */
    public boolean selectTrack(int itemIndex, long itemId) {
        boolean isHandled = false;
        if (this.state == State.ALBUM_UNFOLDED) {
            this.foldableAlbum.highlightSong(itemIndex);
            this.postInvalidate();
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * Removes the track highlight and redraws; no State change happens here.
     */
    public void foldAlbum() {
        this.foldableAlbum.dehighlight();
        this.postInvalidate();
    }

    /**
     * Runs the animation state machine one frame at a time. The resting states (INIT, IDLE and the
     * two now-playing slider states) draw nothing. Each animating state draws the album and posts
     * another invalidate. When the album stops animating, the state moves on to IDLE,
     * ALBUM_UNFOLDED or NOWP_SLIDER_IDLE, and one more frame is posted so the new state is drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        if (this.state != State.INIT
                && this.state != State.IDLE
                && this.state != State.NOWP_SLIDER_IDLE
                && this.state != State.NOWP_SLIDER_SCROLLING) {
            // A pending folding state is applied before the update, so a rebuilt album gets this
            // frame's time step.
            if (this.hasFoldingState()) {
                this.finishFoldingAnimation();
            }

            this.updateAnimation();
            switch (this.state) {
            case FOLDING_TO_GRID:
                this.foldableAlbum.draw(this, canvas, defaultCover);
                if (this.foldableAlbum.isAnimating()) {
                    this.postInvalidate();
                } else {
                    this.state = State.IDLE;
                    this.postInvalidate();
                }
                break;
            case UNFOLDING_FROM_GRID:
            case UNFOLDING_FROM_NOWP:
                this.foldableAlbum.draw(this, canvas, defaultCover);
                if (this.foldableAlbum.isAnimating()) {
                    this.postInvalidate();
                } else {
                    this.state = State.ALBUM_UNFOLDED;
                    this.postInvalidate();
                }
                break;
            // The unfolded state never moves on by itself; it keeps redrawing only while the album
            // still reports animation.
            case ALBUM_UNFOLDED:
                this.foldableAlbum.draw(this, canvas, defaultCover);
                if (this.foldableAlbum.isAnimating()) {
                    this.postInvalidate();
                }
                break;
            case FOLDING_TO_NOWP:
                this.foldableAlbum.draw(this, canvas, defaultCover);
                if (this.foldableAlbum.isAnimating()) {
                    this.postInvalidate();
                } else {
                    this.state = State.NOWP_SLIDER_IDLE;
                    this.postInvalidate();
                }
                break;
            case INIT:
            case IDLE:
            case NOWP_SLIDER_IDLE:
            case NOWP_SLIDER_SCROLLING:
                break;
            }
        }
    }

    /**
     * Advances the album by the time since the last frame, capped at 100 ms, so a stall makes a
     * jump of at most 100 ms times animationSpeed. Example: 250 ms since the last frame gives a
     * delta of 100.
     */
    public void updateAnimation() {
        frameDelta = Math.min(100, (float) (System.currentTimeMillis() - lastFrameTime));
        lastFrameTime = System.currentTimeMillis();
        foldableAlbum.update(frameDelta, animationSpeed);
    }

    /**
     * Builds the adapter from the current dataSource, so setDataSource has to be called before any
     * album is created.
     */
    public Album createAlbum(long albumId) {
        return new Album(this, albumId, this.dataSource);
    }

    /**
     * Touches are taken only in ALBUM_UNFOLDED; otherwise false lets them pass on. Down, up and
     * move return true so the rest of the gesture keeps arriving, while other actions such as
     * cancel return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isHandled = false;
        if (this.isAlbumUnfolded()) {
            isHandled = true;
            this.gestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(null, "DOWN TOUCH");
                break;
            // Lifting the finger ends the drag and resets the album before redrawing.
            case MotionEvent.ACTION_UP:
                if (this.foldableAlbum != null) {
                    this.foldableAlbum.reset();
                }
                isDragging = false;
                this.postInvalidate();
                Log.d(null, "UP TOUCH");
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                isHandled = false;
                break;
            }
        }

        return isHandled;
    }

    private boolean isAlbumUnfolded() {
        return (this.state == State.ALBUM_UNFOLDED);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(null, "DOWN");
        boolean handled = true;

        if (isRightHalfTouch(e)) {
            isDragging = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * The vertical fling velocity is passed to the album as its scroll offset, and only during a
     * drag.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean handled = false;

        if (isDragging) {
            Log.d(null, "FLING");
            if (foldableAlbum != null) {
                foldableAlbum.setScrollOffset(velocityY);
            }

            this.postInvalidate();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * The vertical scroll distance since the last event is passed to the album as render progress,
     * and only during a drag.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        boolean handled = false;
        if (isDragging) {
            Log.d(null, "SCROLLING");
            if (foldableAlbum != null) {
                foldableAlbum.setRenderProgress(distanceY);
            }
            this.postInvalidate();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * In ALBUM_UNFOLDED a tap on the left half closes the album. A tap on the right half selects
     * the track under it and then tells the listener, and a negative index means no track was hit.
     * Always returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        int itemIndex = 0;
        switch (this.state) {
        case NOWP_SLIDER_IDLE:
            if (this.isTapInActiveRegion(event)) {
                this.unfoldFromNowPlayingDefault();
            }
            break;
        case ALBUM_UNFOLDED:
            if (this.isTapInActiveRegion(event)) {
                this.closeAlbum();
            } else if (isRightHalfTouch(event)) {
                itemIndex = getTrackIndexAt(event.getX(),
                        event.getY());
                if (itemIndex >= 0) {
                    long itemId = foldableAlbum.getItemId(itemIndex);
                    this.selectTrack(itemIndex, itemId);
                    if (this.listener != null) {
                        this.listener.onTrackSelected(this.currentAlbumId,
                                itemId);
                    }
                }
            }
            break;
        case FOLDING_TO_GRID:
        case FOLDING_TO_NOWP:
        case INIT:
        case NOWP_SLIDER_SCROLLING:
        case UNFOLDING_FROM_GRID:
        case UNFOLDING_FROM_NOWP:
        case IDLE:
        default:
            break;
        }

        return false;
    }

    /**
     * Example for width 720: in ALBUM_UNFOLDED any x below 360 counts. In NOWP_SLIDER_IDLE |x -
     * 360| must be under 180, so x must lie between 180 and 540.
     */
    private boolean isTapInActiveRegion(MotionEvent event) {
        boolean isActiveRegion = false;

        switch (this.state) {
        case ALBUM_UNFOLDED:
            isActiveRegion = event.getX() < (viewWidth / 2);
            break;
        case NOWP_SLIDER_IDLE:
            isActiveRegion = Math.abs(event.getX() - (viewWidth / 2)) < (viewWidth / 4);
            break;
        case FOLDING_TO_GRID:
        case FOLDING_TO_NOWP:
        case INIT:
        case NOWP_SLIDER_SCROLLING:
        case UNFOLDING_FROM_GRID:
        case UNFOLDING_FROM_NOWP:
        case IDLE:
        default:
            break;
        }

        return isActiveRegion;
    }

    /**
     * Strict comparison: with width 720 a tap at x 360 is neither in the right half nor in the
     * unfolded active region, so it does nothing.
     */
    private boolean isRightHalfTouch(MotionEvent e) {
        return (e.getX() > (viewWidth / 2));
    }

    private int getTrackIndexAt(float x, float y) {
        return foldableAlbum.getItemIndexAt(x, y);
    }

    AlbumDataSource dataSource;

    public void setDataSource(AlbumDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Fills only the bitmaps that are still null, so ones set earlier, for example through
     * setDefaultCover, are kept; a null source changes only the field itself.
     */
    public void setAssetSource(AssetSource arr) {
        assetSource = arr;

        if (assetSource != null) {
            Context context = getContext();

            if (defaultCover == null) {
                defaultCover = assetSource.getDefaultCover(context);
            }
            if (frontCover == null) {
                frontCover = assetSource.getFrontCover(context);
            }
            if (backCover == null) {
                backCover = assetSource.getBackCover(context);
            }
            if (leftEdge == null) {
                leftEdge = assetSource.getLeftEdge(context);
            }
            if (rightEdge == null) {
                rightEdge = assetSource.getRightEdge(context);
            }
            if (spineBitmap == null) {
                spineBitmap = assetSource.getSpineBitmap(context);
            }
            if (shadowBitmap == null) {
                shadowBitmap = assetSource.getShadowBitmap(context);
            }
        }
    }

    /**
     * Animation and touch states; getStateInt and getState convert them to and from integer codes.
     */
    public enum State {
        INIT,
        UNFOLDING_FROM_GRID,
        FOLDING_TO_GRID,
        ALBUM_UNFOLDED,
        FOLDING_TO_NOWP,
        NOWP_SLIDER_IDLE,
        NOWP_SLIDER_SCROLLING,
        UNFOLDING_FROM_NOWP,
        IDLE;

        /**
         * Maps a state to a fixed code that does not follow declaration order: ALBUM_UNFOLDED is
         * 1, not its ordinal 3. Null and INIT both give 0. Keep this in step with getState so the
         * codes round-trip.
         */
        public static int getStateInt(State state) {
            int ret = 0;
            if (state != null) {
                switch (state) {
                    case ALBUM_UNFOLDED:              ret= 1; break;
                    case FOLDING_TO_GRID:             ret= 2; break;
                    case FOLDING_TO_NOWP:             ret= 3; break;
                    case IDLE:                        ret= 4; break;
                    case NOWP_SLIDER_IDLE:            ret= 5; break;
                    case NOWP_SLIDER_SCROLLING:       ret= 6; break;
                    case UNFOLDING_FROM_GRID:         ret= 7; break;
                    case UNFOLDING_FROM_NOWP:         ret= 8; break;
                    case INIT:
                    default:                          ret= 0; break;
                }
            }

            return ret;
        }

        /**
         * Reverse of getStateInt; 0 and any unknown code give INIT, so the result is never null.
         */
        public static State getState(int state) {
            State ret = null;
            switch (state) {
                case 1: ret = ALBUM_UNFOLDED;            break;
                case 2: ret = FOLDING_TO_GRID;           break;
                case 3: ret = FOLDING_TO_NOWP;           break;
                case 4: ret = IDLE;                      break;
                case 5: ret = NOWP_SLIDER_IDLE;          break;
                case 6: ret = NOWP_SLIDER_SCROLLING;     break;
                case 7: ret = UNFOLDING_FROM_GRID;       break;
                case 8: ret = UNFOLDING_FROM_NOWP;       break;
                case 0:
                default:                    ret = INIT;  break;
            }

            return ret;
        }
    }
}
