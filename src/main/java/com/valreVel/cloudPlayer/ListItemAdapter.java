/*
 * Binds list rows whose selection checkbox, and optional drag handle, appear and disappear as
 * selection mode is toggled. On each bind, bindItemFlags decides whether to animate by checking
 * whether the last selection change was under 250 ms ago. It then either slides the row contents
 * sideways with translationX or grows and shrinks the checkbox width with WidthAnimation,
 * depending on the useWidthAnimation flag given at construction. onCreateViewHolder prepares the
 * checkbox for the chosen style and records its width in the holder's contentWidth, which both
 * styles use as their distance.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.util.CompatUtils;
import com.valreVel.util.ViewUtils;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;

import java.util.ArrayList;

/**
 * Base adapter for list items with selection checkboxes and an optional drag handle
 */

public abstract class ListItemAdapter extends BaseItemAdapter<ListItemAdapter.ViewHolder> {

    /**
     * Animates a view's layout width between two pixel values, setting the width and requesting
     * layout on every frame rather than transforming the drawn view.
     */
    public static class WidthAnimation extends Animation {

        public View target;
        public int fromWidth;
        public int toWidth;

        public WidthAnimation(View view, int fromWidth, int toWidth) {
            this.target = view;
            this.toWidth = toWidth;
            this.fromWidth = fromWidth;
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the animation framework that the view's bounds change, so
            // layout runs again while it animates.
            return true;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The width moves linearly with the interpolated time, and the cast truncates toward
            // zero. From 0 to 48 px, time 0.5 gives 24 px and time 0.99 gives 47 px.
            int change = (int)((toWidth - fromWidth) * interpolatedTime);
            int newWidth = fromWidth + change;
            ViewUtils.setLayoutWidth(target, newWidth);
            target.requestLayout();
        }
    }

    /**
     * Set once in the constructor: true resizes the checkbox width, false slides the row's views
     * horizontally.
     */
    public boolean useWidthAnimation = false;

    /**
     * Override in subclass to enable drag handle
     */
    public boolean showsDragHandle() {
        return false;
    }


    public ListItemAdapter(Context context, Listener listener, boolean useWidthAnimation) {
        super(context, listener);
        this.useWidthAnimation = useWidthAnimation;
    }

    @Override
    public void bindItemFlags(ViewHolder holder, Cursor cursor) {
        super.bindItemFlags(holder, cursor);
        boolean showHandle = showsDragHandle();
        // Animations run only if lastSelectionChange is less than 250 ms old. Rows bound right
        // after selection mode is toggled animate, while rows bound later, such as when scrolling,
        // snap straight to their final state.
        boolean animate = System.currentTimeMillis() - lastSelectionChange < 250;
        ArrayList<Object> animatedViews = null;
        // The slide distance is the checkbox width plus the row's left padding. A 48 px checkbox
        // with 16 px padding makes the views travel 64 px.
        int translateWidth = holder.contentWidth + holder.itemView.getPaddingLeft();
        // animatedViews is built only for the sliding style, so it stays null when animate is
        // false or useWidthAnimation is true. The loops below that read it run only in the
        // animate-and-slide case.
        if (animate && !useWidthAnimation) {
            animatedViews = new ArrayList<>();
            animatedViews.add(holder.container);
            // The play indicator and track number move only when visible; the container and
            // checkbox always move.
            if (holder.playIndicator.getVisibility() == View.VISIBLE) {
                animatedViews.add(holder.playIndicator);
            }
            if (holder.trackNumber.getVisibility() == View.VISIBLE) {
                animatedViews.add(holder.trackNumber);
            }
            animatedViews.add(holder.checkBox);
        }
        if (showHandle) {
            if (animate && !useWidthAnimation) {
                // The handle adds its own measured width to the slide, so it also starts fully off
                // the leading edge.
                translateWidth += ViewUtils.measureWidth(holder.dragHandle);
                animatedViews.add(holder.dragHandle);
            }
        }
        // In selection mode every bind hides the overflow button and checks the box when this
        // row's id is in selectedIds. The show animation runs only when the checkbox is still
        // GONE.
        if (selectionMode) {
            holder.overflowButton.setVisibility(View.GONE);
            holder.checkBox.setChecked(selectedIds.contains(holder.getItemId()));
            // animate in checkbox
            if (holder.checkBox.getVisibility() == View.GONE) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (showHandle) {
                    holder.dragHandle.setVisibility(View.VISIBLE);
                }
                if (animate) {
                    if (showHandle) {
                        holder.dragHandle.setAlpha(0);
                        // The handle fades in over 150 ms while the other views slide or the
                        // checkbox widens.
                        holder.dragHandle.animate().alpha(1.f).setDuration(150);
                    }
                    if (useWidthAnimation) {
                        Animation a = new WidthAnimation(holder.checkBox, 0, holder.contentWidth);
                        a.setDuration(150);
                        a.setInterpolator(new DecelerateInterpolator());
                        holder.checkBox.startAnimation(a);
                    } else {
                        ArrayList<Animator> animators = new ArrayList<>();
                        for (Object animatedView : animatedViews) {
                            // Each view starts shifted left by translateWidth and slides back to
                            // its laid-out place. All views share one 150 ms AnimatorSet, so they
                            // move together.
                            animators.add(ObjectAnimator.ofFloat(animatedView, "translationX", -translateWidth, 0));
                        }

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(animators);
                        animatorSet.setDuration(150);
                        animatorSet.setInterpolator(new DecelerateInterpolator());
                        animatorSet.start();
                    }
                } else {
                    if (showHandle) {
                        holder.dragHandle.setAlpha(1);
                    }
                    if (useWidthAnimation) {
                        // Without animation the checkbox jumps straight to full width, since in
                        // this style onCreateViewHolder started it at width 0.
                        ViewUtils.setLayoutWidth(holder.checkBox, holder.contentWidth);
                    }
                }
            }
        } else {
            // show/hide overflow
            holder.overflowButton.setVisibility(selectionLocked ? View.GONE : View.VISIBLE);
            // Outside selection mode the overflow button stays hidden while selection is locked.
            // The checkbox teardown below runs only if the checkbox is still visible.
            if (holder.checkBox.getVisibility() == View.VISIBLE) {
                // hide immediately if not animating
                if (!animate) {
                    // The handle is set GONE here whatever showsDragHandle returns.
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.checkBox.setChecked(false);
                } else {
                    if (showHandle) {
                        // The handle fades out and is set GONE only when the fade ends, so it
                        // stays visible while fading.
                        AlphaAnimation a = new AlphaAnimation(1.f, 0.f);
                        a.setDuration(150);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.dragHandle.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.dragHandle.startAnimation(a);
                    }
                    if (useWidthAnimation) {
                        // The checkbox shrinks from contentWidth to 0. It is hidden and unchecked
                        // only in the end listener, so it stays visible through the shrink.
                        Animation a = new WidthAnimation(holder.checkBox, holder.contentWidth, 0);
                        a.setDuration(150);
                        a.setInterpolator(new DecelerateInterpolator());
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.checkBox.setVisibility(View.GONE);
                                holder.checkBox.setChecked(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.checkBox.startAnimation(a);
                    } else {
                        ArrayList<Animator> animators = new ArrayList<>();
                        for (Object animatedView : animatedViews) {
                            // The views slide left by translateWidth. On end the checkbox and
                            // handle are hidden and every translation is reset to 0, so the next
                            // bind of this recycled holder starts from the laid-out position.
                            animators.add(ObjectAnimator.ofFloat(animatedView, "translationX", 0, -translateWidth));
                        }
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(animators);
                        animatorSet.setDuration(150);
                        animatorSet.setInterpolator(new DecelerateInterpolator());
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.dragHandle.setVisibility(View.GONE);
                                holder.checkBox.setVisibility(View.GONE);
                                holder.playIndicator.setTranslationX(0.0f);
                                holder.trackNumber.setTranslationX(0.0f);
                                holder.dragHandle.setTranslationX(0.0f);
                                holder.container.setTranslationX(0.0f);
                                holder.checkBox.setTranslationX(0.0f);
                                holder.checkBox.setChecked(false);
                            }
                        });
                        animatorSet.start();
                    }
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder inflates the same list_item layout, whatever the viewType.
        View v = LayoutInflater.from(parent.getContext()).inflate(com.valreVel.androidPlayer.R.layout.list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        if (useWidthAnimation) {
            // In the width style the checkbox keeps only its right padding, loses its end margin
            // and starts at width 0, so it can grow into the row. The artwork is made visible only
            // in this style.
            viewHolder.checkBox.setPadding(0, 0, viewHolder.checkBox.getPaddingRight(), 0);
            ViewUtils.setMarginEnd(viewHolder.checkBox, 0);
            ViewUtils.setLayoutWidth(viewHolder.checkBox, 0);
            viewHolder.artworkView.setVisibility(View.VISIBLE);
        }
        // Measured once per holder, after the changes above, then read in bindItemFlags as both
        // the checkbox's full width and the slide distance.
        viewHolder.contentWidth = ViewUtils.measureWidth(viewHolder.checkBox);
        bindClickListeners(viewHolder, v);
        return viewHolder;
    }

    // holds references to the list item views
    public static class ViewHolder extends BaseViewHolder implements DraggableItemViewHolder {

        /**
         * Drag state flags, stored by setDragStateFlags and read back by both getters.
         */
        public int dragState;

        @Override
        public int getDragStateFlags() {
            return dragState;
        }

        @Override
        public void setDragStateFlags(int state) {
            dragState = state;
        }

        public final DraggableItemState dragItemState = new DraggableItemState();

        @Override
        public DraggableItemState getDragState() {
            // The same DraggableItemState object is refreshed with the current flags and returned
            // on every call, so it is not a snapshot.
            dragItemState.setFlags(dragState);
            return dragItemState;
        }

        // optional drag handle
        public final ImageView dragHandle;
        public final TextView trackNumber;
        public final ImageView playIndicator;
        /**
         * Checkbox width in pixels, set in onCreateViewHolder.
         */
        public int contentWidth;

        public ViewHolder(View itemView) {
            super(itemView);
            dragHandle = (ImageView) itemView.findViewById(com.valreVel.androidPlayer.R.id.drag_handle);
            trackNumber = (TextView) itemView.findViewById(com.valreVel.androidPlayer.R.id.track_number);
            playIndicator = (ImageView) itemView.findViewById(com.valreVel.androidPlayer.R.id.play_indicator);
            Resources res = itemView.getContext().getResources();
            // The tints are applied once, when the holder is created, not on each bind.
            CompatUtils.setImageTint(dragHandle, res.getColor(com.valreVel.androidPlayer.R.color.overflow));
            CompatUtils.setImageTint(playIndicator, res.getColor(com.valreVel.androidPlayer.R.color.play_indicator));
        }
    }
}
