/*
 * Shows a menu child as a popup beside an anchor view, with this layout acting as a full overlay.
 * setAnchorView records the anchor, and each measure and layout pass converts the anchor's window
 * position into this layout's coordinates. It then picks the side with more room, caps the menu's
 * size to that space and places it offset from the anchor's edge. setShowing switches visibility,
 * using a scale-and-fade animation on newer platforms, and while showing, a tap on the overlay
 * closes the menu. List item clicks go to a ContextMenuListener and then hide the menu;
 * onFinishInflate must resolve the list and menu children before the menu is shown.
 */
package com.valreVel.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valreVel.androidPlayer.Styleable;

public class DTContextMenuLayout extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	protected ContextMenuListener listener;
	protected ListAdapter adapter;
	protected ListView listView;
	protected View menuView;
    /**
     * When the menu opens above the anchor, only yOffset / offsetDivisor pixels separate them;
     * with yOffset 20 that gap is 10, while below the anchor it is the full 20.
     */
    int offsetDivisor = 2;
	protected int listViewId		= -1;
	protected int menuViewId		= -1;
	protected int backgroundId 		= -1;
    protected int aboveBackgroundId = -1;
	protected View anchorView 		= null;
	/**
	 * Anchor bounds in this layout's own coordinates, refreshed on every measure and layout pass
	 * so a moved anchor is followed.
	 */
	protected Rect anchorRect 		= new Rect(0, 0, 0, 0);
	protected int[] location		= new int[2];
	protected boolean showing	= false;
	protected int xOffset = 0;
	protected int yOffset = 0;
	protected boolean alignRight = false;
	protected boolean showAbove = false;
	/**
	 * The menu's padding from inflation, captured once and reapplied after each
	 * setBackgroundResource, because a background drawable with padding replaces the view's
	 * padding.
	 */
	protected Rect backgroundPadding = new Rect();
    TimeInterpolator hideInterpolator = new AccelerateInterpolator();
    TimeInterpolator showInterpolator = new DecelerateInterpolator();

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Nothing is reported without an adapter; the item id (arg3), not the position, is passed
		// on, so the adapter's getItemId values must be meaningful to the listener.
		if (adapter != null) {
			ContextMenuListener listener = getListener();
			
			if (listener != null) {
				listener.onMenuItemClick((int)arg3);
				
				hide();
			}
		}
	}

	/**
	 * An explicit listener wins; otherwise the hosting Context is used if it implements the
	 * interface; null means clicks and show/hide events go unreported.
	 */
	private ContextMenuListener getListener() {
		if (listener != null)
			return listener;
		
		if (getContext() instanceof ContextMenuListener)
			return (ContextMenuListener)getContext();
		
		return null;
	}
	
	public void setListener(ContextMenuListener listener) {
		this.listener = listener;
	}
	
	public DTContextMenuLayout(Context context) {
		this(context, null, 0);
	}
	
	public DTContextMenuLayout(Context context, AttributeSet attrs)  {
		this(context, attrs, 0);
	}

	public DTContextMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attribute positions 2 and 3 give child ids for the list and the menu, 4 and 5 the
		// backgrounds for below and above, and 0 and 1 pixel offsets; -1 keeps meaning "not set".
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.DTContextMenuLayout, defStyle, 0);
		
		if (a != null) {
			listViewId = a.getResourceId(2, -1);
			menuViewId = a.getResourceId(3, -1);
			backgroundId = a.getResourceId(4, -1);
            aboveBackgroundId = a.getResourceId(5, -1);
			xOffset = a.getDimensionPixelSize(0, 0);
			yOffset = a.getDimensionPixelSize(1, 0);
			
			a.recycle();
		}		
	}

    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// see how much we can fill around the anchor
    	
		if (anchorView != null) 
			updateAnchorRect(anchorView);
		
		if (menuView != null) {
			int spaceTop = anchorRect.top 		- getPaddingTop();
			int spaceBottom = getMeasuredHeight() - anchorRect.bottom 	- getPaddingBottom();

			int width = getMeasuredWidth() - xOffset;
			int height = 0;
			
			// Example: a 1000-high layout without padding and an anchor spanning 300 to 350 gives
			// spaceTop 300 and spaceBottom 650, so the menu goes below with a height cap of 650
			// minus yOffset.
			boolean showAbove = spaceTop > spaceBottom;
			
			if (showAbove)
				height = anchorRect.top 		- getPaddingTop();
			else
				height = getMeasuredHeight() - anchorRect.bottom 	- getPaddingBottom();
			
			height -= showAbove ? (yOffset/ offsetDivisor) : yOffset;
			
			ViewGroup.LayoutParams lp = menuView.getLayoutParams();
			
			// Explicit layout sizes are forced EXACTLY; MATCH_PARENT and WRAP_CONTENT are negative
			// and become an AT_MOST cap, and the width cap is the whole layout width minus
			// xOffset, not the space on one side.
			menuView.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
							lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		}
	}

    @Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// see how much we can fill around the anchor
    	
		if (anchorView != null) 
			updateAnchorRect(anchorView);
		
		if (menuView != null) {
			// Left space runs to the anchor's right edge and right space from its left edge, since
			// a right-aligned menu shares the anchor's right edge and a left-aligned one its left
			// edge.
			int spaceLeft = anchorRect.right 	- getPaddingLeft();
			int spaceRight = (r-l) - anchorRect.left 	- getPaddingRight();
			int spaceTop = anchorRect.top 		- getPaddingTop();
			int spaceBottom = (b-t) - anchorRect.bottom 	- getPaddingBottom();

			// Example: width 1080, anchor from 900 to 1000, so spaceLeft 1000 beats spaceRight
			// 180; a 400-wide menu with xOffset 0 spans 600 to 1000.
			alignRight = spaceLeft > spaceRight;
			showAbove = spaceTop > spaceBottom;
			
			int width = menuView.getMeasuredWidth();
			int height = menuView.getMeasuredHeight();
			int top = 0;
			int bottom = 0;
			int left = 0;
			int right = 0;
			
			if (showAbove) {
				top = anchorRect.top - height - yOffset / offsetDivisor;
				bottom = anchorRect.top - yOffset / offsetDivisor;
			}
			else {
				top = anchorRect.bottom + yOffset;
				bottom = anchorRect.bottom + height + yOffset;
			}
			
			if (alignRight) {
				left = anchorRect.right - width - xOffset;
				right = anchorRect.right - xOffset;
			}
			else {
				left = anchorRect.left + xOffset;
				right = anchorRect.left + width + xOffset;
			}

            if (menuView != null) {
                // Above the anchor the above background is preferred, falling back to the normal
                // one; below, only the normal background applies.
                if (showAbove) {
                    if (aboveBackgroundId != -1)
                        menuView.setBackgroundResource(aboveBackgroundId);
                    else if (backgroundId != -1)
                        menuView.setBackgroundResource(backgroundId);
                }
                else {
                    if (backgroundId != -1)
                        menuView.setBackgroundResource(backgroundId);
                }
                menuView.setPadding(backgroundPadding.left,
                        backgroundPadding.top,
                        backgroundPadding.right,
                        backgroundPadding.bottom);
            }

            if (canAnimate()) {
                // The pivot sits horizontally at the anchor's centre measured from the menu's
                // aligned edge, and vertically on the edge facing the anchor, so the scale
                // animation grows out of the anchor.
                int w = anchorRect.width() / 2;

                menuView.setPivotX(!alignRight ? w : menuView.getWidth() - w);
                menuView.setPivotY(!showAbove ? 0 : menuView.getHeight());
            }

			menuView.layout(left, top, right, bottom);
		}
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public boolean isShowing() {
		return showing;
	}

	public void toggle() {
		setShowing(!showing);
	}
	
	public void hide() {
		setShowing(false);
	}

    /**
     * Pivots and animators are used only at or above this API level; older devices switch
     * visibility alone.
     */
    private boolean canAnimate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

	protected void setShowing(boolean v) {
		showing = v;
		
		if (showing) {
			setVisibility(View.VISIBLE);
            // Both listeners exist only while showing; onTouch turns any ACTION_UP not taken by a
            // child into performClick, which reaches onClick and closes the menu.
            setOnClickListener(this);
            setOnTouchListener(this);

            if (canAnimate()) {
                // Each animation starts from fixed end values, so a show started during a hide
                // restarts at scale 0.
                menuView.clearAnimation();

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(menuView, "scaleX", 0, 1);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(menuView, "scaleY", 0, 1);
                ObjectAnimator opacityAnim = ObjectAnimator.ofFloat(menuView, "alpha", 0, 1);
                scaleXAnim.setDuration(99L);
                scaleYAnim.setDuration(99L);
                opacityAnim.setDuration(99L);

                AnimatorSet showAnimatorSet = new AnimatorSet();
                showAnimatorSet.setInterpolator(showInterpolator);
                showAnimatorSet.play(scaleXAnim).with(scaleYAnim).with(opacityAnim);
                showAnimatorSet.start();
            }
		}
		else {
            setOnClickListener(null);
            setOnTouchListener(null);

            // Without animation the overlay goes GONE at once; with it, the overlay stays visible
            // while the menu shrinks and fades, and the end is left to the HideAnimatorListener
            // attached below.
            if (!canAnimate()) {
                setVisibility(View.GONE);
            } else {
                menuView.clearAnimation();

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(menuView, "scaleX", 1, 0);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(menuView, "scaleY", 1, 0);
                ObjectAnimator opacityAnim = ObjectAnimator.ofFloat(menuView, "alpha", 1, 0);
                scaleXAnim.setDuration(99L);
                scaleYAnim.setDuration(99L);
                opacityAnim.setDuration(99L);
                AnimatorSet hideAnimatorSet = new AnimatorSet();
                hideAnimatorSet.setInterpolator(hideInterpolator);
                hideAnimatorSet.addListener(new HideAnimatorListener(this));
                hideAnimatorSet.play(scaleXAnim).with(scaleYAnim).with(opacityAnim);
                hideAnimatorSet.start();
            }
		}

		// The listener hears about hiding right away, before any hide animation has finished.
		ContextMenuListener listener = getListener();
		if (listener != null) {
			if (showing)
				listener.onMenuShown();
			else
				listener.onMenuHidden();
		}
	}

	/**
	 * May be called before inflation; onFinishInflate then attaches the stored adapter.
	 */
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (listView != null)
			listView.setAdapter(this.adapter);
	}

	
	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
		if (this.anchorView != null) {
			updateAnchorRect(anchorView);
			// The new layout pass measures and places the menu against the new anchor.
			requestLayout();
		}	
	}
	
	private void updateAnchorRect(View anchorView) {
		anchorView.getLocationInWindow(location);
		
		anchorRect.left 	= location[0];
		anchorRect.right 	= location[0] + anchorView.getWidth();
		anchorRect.top 		= location[1];
		anchorRect.bottom 	= location[1] + anchorView.getHeight();
		
		int[] windowLoc = new int[2];
		getLocationInWindow(windowLoc);

		// Example: anchor at window (500, 800) and this layout at window (0, 200) give an
		// anchorRect top of 600.
		anchorRect.offset(-windowLoc[0], -windowLoc[1]);
	}

	@Override
    public void onFinishInflate() {
        super.onFinishInflate();
        
		// The list falls back to the first child only if it is a ListView, while the menu falls
		// back to the first child regardless, so with no ids one ListView child serves as both.
		if (listViewId != -1)
			listView = (ListView)findViewById(listViewId);
		else {
			View child = getChildAt(0);
			
			if (child instanceof ListView)
				listView = (ListView)child;
		}
		
		if (menuViewId != -1)
			menuView = findViewById(menuViewId);
		else
			menuView = getChildAt(0);

		if (menuView != null) {
			backgroundPadding.left = menuView.getPaddingLeft();
			backgroundPadding.top = menuView.getPaddingTop();
			backgroundPadding.right = menuView.getPaddingRight();
			backgroundPadding.bottom = menuView.getPaddingBottom();
		}
		
		if (listView != null) {
			listView.setOnItemClickListener(this);
			if (adapter != null)
				listView.setAdapter(adapter);
		}
		
		if (anchorView != null)
			updateAnchorRect(anchorView);
    }
	
    public void onClick(View v) {
		// Only closes: a click while hidden does nothing, and the listeners are removed while
		// hidden anyway.
		if (showing)
			toggle();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			performClick();
		// Returning true consumes the whole gesture, so nothing beneath the overlay receives it.
		return true;
	}

}
