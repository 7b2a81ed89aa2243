/*
 * Static View helpers plus an overscroll listener base. setLayerType calls View's method by
 * reflection and does nothing when the lookup fails. OverScrollHelper installs edge and glow
 * drawables through WidgetUtils. Subclasses feed list overscroll deltas into onOverScroll to get
 * started callbacks, while the glow wrappers made by initListener report when a glow shrinks away.
 * Both paths share the two started flags.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.valreVel.util.WidgetUtils;

import java.lang.reflect.Method;

public class DTView extends View {
    private static final String TAG = "DTView";

    public DTView(Context context) {
        super(context);
    }

    /**
     * Shared by all calls; it stays null after a failed lookup, so the lookup is retried on each
     * call.
     */
    private static Method mSetLayerType = null;

    public static void setLayerType(View view, int layerType, Paint paint) {
        if (mSetLayerType == null) {
            try {
                mSetLayerType =
                        View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
            } catch (Exception ex) {
            }
        }
        if (mSetLayerType != null) {
            try {
                mSetLayerType.invoke(view, layerType, paint);
            } catch (Exception ex) {
                // Invocation failures are logged; the view is left unchanged.
                Log.d(TAG, "reflect error", ex);
            }
        }
    }

    public interface SizeChangedListener {
        public void onSizeChanged(View v, int w, int h, int oldw, int oldh);
    }

    public static abstract class OverScrollHelper {
        /**
         * Glow height in pixels below which a started overscroll counts as finished.
         */
        private final static int FINISHED_THRESHOLD = 5;

        private boolean mOverscrollTopStarted;
        private boolean mOverscrollBottomStarted;

        /**
         * Sets the same edge and glow for top and bottom, with no callbacks. An OutOfMemoryError
         * while loading is logged and nothing is set.
         */
        public static void init(View v) {
            Resources resources = v.getContext().getResources();

            Drawable topEdge = null;
            Drawable topGlow = null;
            try {
                topEdge = resources.getDrawable(R.drawable.overscroll_edge);
                topGlow = resources.getDrawable(R.drawable.overscroll_glow);
                WidgetUtils.setOverscrollDrawables(v, topEdge, topGlow, topEdge, topGlow);
            } catch (OutOfMemoryError ex) {
                Log.d(TAG, "OverScrollHelper OOM", ex);
            }
        }

        /**
         * Like init, but wraps each glow bitmap in a BitmapDrawable whose setBounds ends the
         * matching started overscroll once the glow's height drops below FINISHED_THRESHOLD. Top
         * and bottom get separate wrappers over the same bitmap, so each tracks its own flag.
         * Drawables that failed to load stay null and are passed through unwrapped.
         */
        public void initListener(View v) {
            Resources resources = v.getContext().getResources();

            Drawable topEdge = null;
            Drawable topGlow = null;
            try {
                topEdge = resources.getDrawable(R.drawable.overscroll_edge);
                topGlow = resources.getDrawable(R.drawable.overscroll_glow);
            } catch (OutOfMemoryError ex) {
                Log.d(TAG, "OverScrollHelper OOM", ex);
            }

            Drawable bottomGlow = topGlow;
            if (topGlow instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)topGlow;
                topGlow = new BitmapDrawable(resources, bd.getBitmap()) {
                    @Override
                    public void setBounds(int left, int top, int right, int bottom) {
                        super.setBounds(left, top, right, bottom);
                        if (mOverscrollTopStarted) {
                            // For example, a height of 4 finishes the overscroll; a height of 5
                            // does not.
                            if (bottom - top < FINISHED_THRESHOLD) {
                                mOverscrollTopStarted = false;
                                onOverScrollTopFinished();
                            }
                        }
                    }
                };
            }
            if (bottomGlow instanceof BitmapDrawable) {
                final BitmapDrawable bd = (BitmapDrawable)bottomGlow;
                bottomGlow = new BitmapDrawable(resources, bd.getBitmap()) {
                    @Override
                    public void setBounds(int left, int top, int right, int bottom) {
                        super.setBounds(left, top, right, bottom);
                        if (mOverscrollBottomStarted) {
                            if (bottom - top < FINISHED_THRESHOLD) {
                                mOverscrollBottomStarted = false;
                                onOverScrollBottomFinished();
                            }
                        }
                    }
                };
            }

            WidgetUtils.setOverscrollDrawables(v, topEdge, topGlow, topEdge, bottomGlow);
        }

        /**
         * True when the first child's top is at or below 0 and the last child's bottom is within
         * the list's bottom; an empty list counts as not fitting.
         */
        private boolean contentFits(AbsListView absListView) {
            int count = absListView.getChildCount();
            if (count == 0) {
                return false;
            }
            return 0 <= absListView.getChildAt(0).getTop() &&
                absListView.getChildAt(count - 1).getBottom() <= absListView.getBottom();
        }

        /**
         * A negative deltaY starts a top overscroll and a positive one a bottom overscroll, first
         * ending any overscroll in the other direction. A repeat in the same direction and a zero
         * delta do nothing, and nothing happens at all while the content fits.
         */
        public void onOverScroll(AbsListView absListView, int deltaY) {
            if (contentFits(absListView)) {
                return;
            }

            if (deltaY < 0) {
                if (!mOverscrollTopStarted) {
                    if (mOverscrollBottomStarted) {
                        mOverscrollBottomStarted = false;
                        onOverScrollBottomFinished();
                    }
                    mOverscrollTopStarted = true;
                    onOverScrollTopStarted();
                }
            } else if (deltaY > 0) {
                if (!mOverscrollBottomStarted) {
                    if (mOverscrollTopStarted) {
                        mOverscrollTopStarted = false;
                        onOverScrollTopFinished();
                    }
                    mOverscrollBottomStarted = true;
                    onOverScrollBottomStarted();
                }
            }
        }

        /**
         * The start and finish hooks do nothing by default; subclasses override the ones they
         * need.
         */
        public void onOverScrollTopStarted() {
        }

        public void onOverScrollBottomStarted() {
        }

        public void onOverScrollTopFinished() {
        }

        public void onOverScrollBottomFinished() {
        }
    }
}
