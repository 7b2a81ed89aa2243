/*
 * Turns DTViewPager into a pager that scrolls either horizontally or vertically, chosen by field a
 * (0 or 1), which comes from the android orientation attribute or from setOrientation. Each method
 * that depends on the axis branches on a: the horizontal side often defers to super, and the
 * vertical side repeats the same math using Y, heights and the g/h edge effects. A decor view d of
 * height c can overlap the second of two pages, so b(int), c(int), onLayout and the drag bounds
 * subtract c. Touches pass from onInterceptTouchEvent to onTouchEvent, which scroll with scrollTo,
 * report through a(int,int), and settle on release through a(item, smooth, always, velocity).
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

/**
 * Any value of a other than 0 takes the vertical branch in the axis checks, and setOrientation
 * only lets 0 or 1 in.
 */
public class DTDirectionalViewPager extends DTViewPager {
   
   // orientation: 0 horizontal, 1 vertical
   protected int a = 0;   
   // initial motion y of the current vertical drag
   protected float b = 0.0f;
   
   // edge effects for the vertical orientation
   protected EdgeEffectCompat g;
   /**
    * g takes pulls past the first page and h takes pulls past the last page; both are created in
    * a() and are only drawn when the pager is vertical.
    */
   protected EdgeEffectCompat h;
   
   // height of the decor view that overlaps the second page
   protected int c = 0;
   // decor view whose area accepts the touch down
   protected View d = null;
   // slider mode, only allowed in the vertical orientation
   protected boolean e = false;
   
   /**
    * Gets every scroll change from onScrollChanged; while it is null, no callback is made.
    */
   protected n f = null;
   // paging enabled
   protected boolean i = true;

   /**
    * The orientation stays horizontal, since a starts at 0.
    */
   public DTDirectionalViewPager(Context context) {
      super(context);
   }

   public DTDirectionalViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
      
      // Reads the standard android:orientation integer, where -1 means the attribute is absent;
      // any other value besides 0 or 1 makes setOrientation throw.
      final int o = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", -1);
      if (o != -1)
      {
         setOrientation(o);
      }
   }
   
   @Override
   void a()
   {
      // The superclass setup runs first, then the two vertical edge effects are built so draw()
      // and onTouchEvent can use g and h.
      super.a();
      final Context context = getContext();
      g = new EdgeEffectCompat(context);
      h = new EdgeEffectCompat(context);
   }
   
   public void setPagingEnabled(boolean pagingEnabled)
   {
      // While false, onTouchEvent returns false at once, so no drag or fling runs;
      // onInterceptTouchEvent does not read this flag.
      this.i = pagingEnabled;
   }
   
   public void setOnScrollListener(n l)
   {
      this.f = l;
   }
   
   public void setOrientation(int orientation)
   {
      // Rejects anything but 0 or 1 before any state is touched.
      if (orientation != 0 &&
          orientation != 1)
      {
         throw new IllegalArgumentException("invalid orientation");
      }
      
      if (this.a != orientation)
      {
         // Stops any running scroll, then clears the stored touch coordinates and velocity
         // samples, so a gesture begun on one axis is not carried on along the other.
         e();
         J = 0;
         K = 0;
         I = 0;
         b = 0;
         if (M != null)
         {
            M.clear();
         }
         
         this.a = orientation;
         if (this.a == 0)
         {
            // Puts the current page o at its offset on the new axis and sets the other axis to
            // zero.
            scrollTo(a(o), 0);
         }
         else
         {
            scrollTo(0, b(o));
         }
         
         requestLayout();
      }
   }
   
   public int getOrientation()
   {
      return a;
   }
   
   public void a(View decorView, int decorHeight)
   {
      // b(int), c(int), onLayout and the drag bounds only apply the decor height while this view
      // is not null, so passing null turns those adjustments off.
      this.d = decorView;
      this.c = decorHeight;
   }
   
   public void setSliderEnabled(boolean sliderEnabled)
   {
      // Throws unless the pager is already vertical, so setOrientation(1) must come first. When
      // enabled, c(int) keeps the second page at full height, and onLayout moves later pages up by
      // c instead.
      if (a != 1)
      {
         throw new IllegalStateException();
      }
      
      this.e = sliderEnabled;
   }
   
   /**
    * whether the given y lies inside the visible decor view in the vertical orientation
    */
   protected boolean a(float y)
   {
      // The hit area is the bottom strip while page 0 is shown and the top strip otherwise. With
      // height 800 and decor 100, page 0 accepts y from 700 to 800. A horizontal pager, a missing
      // or hidden decor, or a decor with zero height returns false.
      if (a == 1 &&
          d != null &&
          d.getVisibility() == View.VISIBLE)
      {
         int decorHeight = d.getHeight();
         
         if (decorHeight != 0)
         {
            int decorTop = 0;
            if (o == 0)
            {
               decorTop = getHeight() - decorHeight;
            }
            
            return y >= decorTop && y <= decorTop + decorHeight;
         }
      }
      
      return false;
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt)
   {
      // Calls the superclass first, then forwards the same four values to f.
      super.onScrollChanged(l, t, oldl, oldt);
      
      if (f != null)
      {
         f.a(l, t, oldl, oldt);
      }
   }
   
   @Override
   public void setPageMargin(int n)
   {
      // Keeps the old margin so a(width, ...) can map the scroll position from the old page stride
      // to the new one; the size passed is the width or the height, matching the axis.
      final int oldMargin = u;
      u = n;
      
      final int width = a == 0 ? getWidth() : getHeight();
      a(width, width, n, oldMargin);
      
      requestLayout();
   }
   
   /**
    * set the current selected page with a given scroll velocity
    */
   public void a(int item, boolean smoothScroll, int velocity)
   {
      // Clears C, then delegates with always set to false, so asking for the page already shown
      // does nothing once m holds entries.
      C = false;
      a(item, smoothScroll, false, velocity);
   }

   @Override
   void a(int item, boolean smoothScroll, boolean always, int velocity)
   {
      // With no adapter or an empty one, there is nothing to scroll to, so only the scrolling
      // cache is turned off.
      if (n == null || n.getCount() <= 0) {
         setScrollingCacheEnabled(false);
         return;
      }
      if (!always && o == item && m.size() != 0) {
         setScrollingCacheEnabled(false);
         return;
      }
      // Clamps the target into the adapter range: with 3 pages, 5 becomes 2 and -1 becomes 0.
      if (item < 0) {
         item = 0;
      } else if (item >= n.getCount()) {
         item = n.getCount() - 1;
      }
      final int pageLimit = E;
      // When the jump goes further than E pages from o, every entry in m gets c set to true before
      // d() runs.
      if (item > (o + pageLimit) || item < (o - pageLimit)) {
         for (int i = 0; i < m.size(); i++) {
            ((r) m.get(i)).c = true;
         }
      }
      // Computed before o is overwritten, because listeners are only told of a real page change.
      final boolean dispatchSelected = o != item;
      
      o = item;
      // d() runs after o is updated, so it works from the new page.
      d();
      // A smooth move starts the animation first and then notifies W and Z; an immediate move
      // notifies them, stops any scroll with e(), then jumps straight to the offset.
      if (smoothScroll) {
         if (a == 0)
         {
            a(a(item), 0, velocity);
         }
         else
         {
            a(0, b(item), velocity);
         }
         
         if (dispatchSelected && W != null) {
            W.a(item);
         }
         if (dispatchSelected && Z != null) {
            Z.a(item);
         }
      }
      else
      {
         if (dispatchSelected && W != null) {
            W.a(item);
         }
         if (dispatchSelected && Z != null) {
            Z.a(item);
         } 
         e();
         
         if (a == 0)
         {
            scrollTo(a(item), 0);
         }
         else
         {
            scrollTo(0, b(item));
         }
      }
   }
   
   /**
    * horizontal scroll offset of the given page
    */
   protected int a(int page)
   {
      // Each page takes the width plus the margin u: with width 720 and u 20, page 2 starts at
      // 1480.
      final int width = getWidth();
      final int offset = width + u;
      
      return page * offset;
   }
   
   /**
    * vertical scroll offset of the given page; with a decor view and two pages
    * the second page is moved up by the decor height
    */
   protected int b(int page)
   {
      // Each page takes the height plus the margin u: with height 800, u 0 and decor height 100,
      // page 1 of two sits at 700 instead of 800, so it slides under the decor.
      final int height = getHeight();
      final int offset = height + u;
      
      int pageOffset = page * offset;
      if (d != null &&
          page == 1 &&
          n.getCount() == 2)
      {
         pageOffset -= c;
      }
      
      return pageOffset;
   }
   
   @Override
   void a(int x, int y, int velocity)
   {
      // With no children there is nothing to animate, so it returns before reading any size.
      if (getChildCount() == 0)
      {
         setScrollingCacheEnabled(false);
         return;
      }
      
      int sx = getScrollX();         
      int sy = getScrollY();
      int dx = x - sx;
      int dy = y - sy;
      // When already at the target, it stops and reports the idle state (0) instead of starting a
      // zero-length scroll.
      if (dx == 0 && dy == 0)
      {
         e();
         setScrollState(0);
         return;
      }

      // Turns on the scrolling cache, sets D, and reports the settling state (2) before the
      // scroller starts.
      setScrollingCacheEnabled(true);
      D = true;
      setScrollState(2);

      final int width;
      if (a == 0)
      {
         width = getWidth();
      }
      else
      {
         width = getHeight();
      }
      
      // Uses the width or the height, matching the axis, for the half-page and page size below.
      final int halfWidth = width / 2;
      final int distance;
      if (a == 0)
      {
         distance = dx;
      }
      else
      {
         distance = dy;
      }
      
      // The distance is capped at one page before b(float) weights it, so the influence grows from
      // half a page up to at most one page.
      final float distanceInfluence = (float) halfWidth + (float) halfWidth *
            b(Math.min(1.0f, 1.0f * Math.abs(distance) / width));
      
      int duration = 0;
      velocity = Math.abs(velocity);
      // With a fling, the duration shrinks as velocity grows: four times the rounded milliseconds
      // needed to cover the influence distance.
      if (velocity > 0) {
          duration = 4 * Math.round(1000 * Math.abs(distanceInfluence / velocity));
      } else {
          // Without velocity, the duration grows with the pages moved: half a page of 800 with no
          // margin gives (0.5 + 1) * 100 = 150 ms.
          final float pageDelta = (float) Math.abs(distance) / (width + u);
          duration = (int) ((pageDelta + 1) * 100);
      }

      // Whatever the path, the animation never runs longer than 600 ms.
      duration = Math.min(duration, 600);

      // Both deltas are passed on, but only the active axis is non-zero when called from this
      // class; computeScroll moves the view each frame.
      s.startScroll(sx, sy, dx, dy, duration);
      invalidate();
   }
   
   /**
    * height measure spec for the child at the given index; in the vertical orientation
    * the second of two pages is shortened by the decor height unless the slider is enabled
    */
   protected int c(int childIndex)
   {
      // Only the second child, when exactly two pages exist in a vertical pager with a decor view,
      // gets a shorter spec; all others use z from onMeasure.
      if (a != 1 ||
          d == null ||
          childIndex != 1 ||
          n.getCount() != 2)
      {
         return z;
      }
      
      if (e)
      {
         return z;
      }
      else
      {
         // With measured height 800, no padding and c 100, this gives an exact height of 700, so
         // the page ends where the decor begins.
         return MeasureSpec.makeMeasureSpec(getMeasuredHeight() - c - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY); 
      }
   }
   
   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params)
   {
      // Replaces params the pager cannot use, so the cast to s below succeeds.
      if (!checkLayoutParams(params)) {
         params = generateLayoutParams(params);
      }
      
      final s lp = (s) params;
      // A child that is an instance of q is flagged as decor through lp.a, in addition to any flag
      // it already had.
      lp.a |= child instanceof q;
      // While A is set (inside onMeasure or onLayout), decor views are refused; page views are
      // added without a new layout request and measured at once with the current specs.
      if (A) {
         if (lp != null && lp.a) {
            throw new IllegalStateException("Cannot add pager decor view during layout");
         }
         addViewInLayout(child, index, params);
         child.measure(y, c(index));
      } else {
         super.addView(child, index, params);
      }
   }
   
   /**
    * measure the view bounds for an orientation specific pager
    * 
    * @see android.view.View#measure(int, int)
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Takes the full size the parent allows; padding is removed below to get the space left for
      // children.
      setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
      
      int childWidthSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
      int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
      
      int size = getChildCount();
      for (int i = 0; i < size; ++i) {
          final View child = getChildAt(i);
          if (child.getVisibility() != View.GONE) {
              final s lp = (s) child.getLayoutParams();
              // Decor views are measured first, and each one uses up space: top or bottom decor
              // get an exact width and take their height off the space left, while left or right
              // decor get an exact height and take their width off.
              if (lp != null && lp.a) {
                  int hgrav = lp.b & Gravity.HORIZONTAL_GRAVITY_MASK;
                  int vgrav = lp.b & Gravity.VERTICAL_GRAVITY_MASK;

                  // Logs the gravity split for every decor view on every measure pass.
                  Log.d("DTDirectionalViewPager", "gravity: " + lp.b + " hgrav: " + hgrav + " vgrav: " + vgrav);
                  
                  int widthMode = MeasureSpec.AT_MOST;
                  int heightMode = MeasureSpec.AT_MOST;
                  boolean consumeVertical = vgrav == Gravity.TOP || vgrav == Gravity.BOTTOM;
                  boolean consumeHorizontal = hgrav == Gravity.LEFT || hgrav == Gravity.RIGHT;

                  if (consumeVertical) {
                      widthMode = MeasureSpec.EXACTLY;
                  } else if (consumeHorizontal) {
                      heightMode = MeasureSpec.EXACTLY;
                  }

                  child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, widthMode), MeasureSpec.makeMeasureSpec(childHeightSize, heightMode));

                  if (consumeVertical) {
                      childHeightSize -= child.getMeasuredHeight();
                  } else if (consumeHorizontal) {
                      childWidthSize -= child.getMeasuredWidth();
                  }
              }
          }
      }

      // Pages get exactly the space left after the decor views; addView and c(int) reuse y and z.
      z = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
      y = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
      // A stays true only around d(), so views that d() adds through addView are measured at once
      // instead of forcing another layout.
      A = true;
      d();
      A = false;

      size = getChildCount();
      for (int i = 0; i < size; ++i) {
          final View child = getChildAt(i);
          if (child.getVisibility() != GONE) {
              final s lp = (s) child.getLayoutParams();
              // Page views are measured last so they use the final y and the orientation-aware
              // c(i).
              if (lp == null || !lp.a) {
                  child.measure(y, c(i));
              }
          }
      }
   }
   
   /**
    * call super and adjust the postion based on orientation
    */
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      // A vertical pager only rescales when the height changed; width changes are ignored and
      // super is skipped.
      if (a == 0)
      {
         super.onSizeChanged(w, h, oldw, oldh);
      }
      else
      {
         if (h != oldh)
         {
            a(h, oldh, u, u);
         }
      }
   }
   
   /**
    * perform any bounds correction for the assigned scroll position
    */
   @Override
   protected void a(int width, int oldWidth, int margin, int oldMargin) 
   {
      if (a == 0)
      {
         // The horizontal case keeps the superclass behavior unchanged.
         super.a(width, oldWidth, margin, oldMargin);
      }
      else
      {
         final int widthWithMargin = width + margin;
         // Keeps the same fraction of the page in view: old stride 800 with scrollY 1200 is page 1
         // plus half a page, so a new stride of 1000 gives (0.5 + 1) * 1000 = 1500.
         if (oldWidth > 0) {
             final int oldScrollY = getScrollY();         
             final int oldOffset = oldWidth + oldMargin;
             final int heightOffset = oldScrollY / oldOffset;
             final int oldScrollYOffset = oldScrollY % oldOffset;
             final int newScrollY = (int) (((float) oldScrollYOffset / oldOffset + heightOffset) * widthWithMargin);
             scrollTo(getScrollX(), newScrollY);
             // A running animation is restarted from the rescaled position for its remaining time;
             // its delta is o times the new page stride.
             if (!s.isFinished()) {
                 final int newDuration = s.getDuration() - s.timePassed();
                 s.startScroll(0, newScrollY,
                         0, o * widthWithMargin,
                         newDuration);
             }
         } else {
             // With no earlier size, it jumps to b(o), which includes any decor adjustment, and
             // stops any scroll first, but only if the position actually differs.
             final int newScrollY = b(o);
             if (newScrollY != getScrollY()) {
                 e();
                 scrollTo(getScrollX(), newScrollY);
             }
         }
      }
   }
   
   /**
    * Layout the assigned bounds for this orientation specific pager
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      // For simple 'measure and layout' code.
      A = true;
      // d() runs with A set, so pages it adds get measured before they are placed.
      d();
      A = false;

      final int count = getChildCount();
      final int width = r - l;
      final int height = b - t;

      int paddingLeft = getPaddingLeft();
      int paddingTop = getPaddingTop();
      int paddingRight = getPaddingRight();
      int paddingBottom = getPaddingBottom();
      final int scrollX = getScrollX();
      final int scrollY = getScrollY();

      int decorCount = 0;

      // Decor views consume padding; page views use the padding consumed by the decor views before them.
      for (int i = 0; i < count; i++) {
          final View child = getChildAt(i);
          if (child.getVisibility() != GONE) {
              final s lp = (s) child.getLayoutParams();
              int childLeft = 0;
              int childTop = 0;
              // Decor views use the same gravity rules as measuring and grow the padding that
              // later views respect.
              if (lp.a) {
                  final int hgrav = lp.b & Gravity.HORIZONTAL_GRAVITY_MASK;
                  final int vgrav = lp.b & Gravity.VERTICAL_GRAVITY_MASK;
                  switch (hgrav) {
                      default:
                          childLeft = paddingLeft;
                          break;
                      case Gravity.LEFT:
                          childLeft = paddingLeft;
                          paddingLeft += child.getMeasuredWidth();
                          break;
                      case Gravity.CENTER_HORIZONTAL:
                          childLeft = Math.max((width - child.getMeasuredWidth()) / 2, paddingLeft);
                          break;
                      case Gravity.RIGHT:
                          childLeft = width - paddingRight - child.getMeasuredWidth();
                          paddingRight += child.getMeasuredWidth();
                          break;
                  }
                  switch (vgrav) {
                      default:
                          childTop = paddingTop;
                          break;
                      case Gravity.TOP:
                          childTop = paddingTop;
                          paddingTop += child.getMeasuredHeight();
                          break;
                      case Gravity.CENTER_VERTICAL:
                          childTop = Math.max((height - child.getMeasuredHeight()) / 2, paddingTop);
                          break;
                      case Gravity.BOTTOM:
                          childTop = height - paddingBottom - child.getMeasuredHeight();
                          paddingBottom += child.getMeasuredHeight();
                          break;
                  }
                  
                  // Decor views are moved by the current scroll along the active axis, so they
                  // appear fixed on screen while the content scrolls under them.
                  if (a == 0)
                  {
                     childLeft += scrollX;
                  }
                  else
                  {
                     childTop += scrollY;
                  }
                  child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                  decorCount++;
              } else {
                  // Page views are placed by their position ii.b along the active axis; a child
                  // with no entry from a(child) is not laid out.
                  final r ii = a(child);
                  if (ii != null) {                     
                     if (a == 0)
                     {
                        childLeft = width + u;
                        childLeft *= ii.b;
                     }
                     else
                     {
                        // With height 800 and u 0, position 2 starts at 1600 before padding is
                        // added.
                        int childOffset = height + u;
                        childTop = childOffset * ii.b;
                        
                        // In slider mode every child after the first is raised by the decor
                        // height, so it slides up behind the decor.
                        if (i > 0 &&
                            e &&
                            d != null)
                        {
                           childTop -= c;
                        }
                     }
                     
                     // The active axis gets padding added to the page offset, while the other axis
                     // is fixed at the padding edge.
                     if (a == 0)
                     {
                        childLeft += paddingLeft;
                        childTop = paddingTop;
                     }
                     else
                     {
                        childTop += paddingTop;
                        childLeft = paddingLeft;
                     }
                     

                      child.layout(childLeft, childTop,
                              childLeft + child.getMeasuredWidth(),
                              childTop + child.getMeasuredHeight());
                  }
              }
          }
      }
      // Records the content top and bottom and the decor count; a(int,float,int) only moves decor
      // views when V is above zero.
      w = paddingTop;
      x_2 = height - paddingBottom;
      V = decorCount;
      T = false;
   }
   
   /**
    * compute the current page offset for the set scroller
    * 
    * @see android.view.View#computeScroll()
    */
   @Override
   public void computeScroll()
   {
      // Each frame while the scroller runs, the view moves to the scroller's point, reports
      // progress only when it moved, and asks for another frame.
      if (!s.isFinished() && s.computeScrollOffset())
      {
         final int scrollX = getScrollX();
         final int scrollY = getScrollY();
         final int x = s.getCurrX();
         final int y = s.getCurrY();
         
         if (scrollX != x || scrollY != y)
         {
            scrollTo(x, y);
            a(x, y);
         }
         
         invalidate();
         return;
      }
      
      // Once the scroller is done, e() runs to finish the scroll.
      e();
   }
   
   /**
    * report the page and offset for the given scroll position
    */
   protected void a(int x, int y)
   {
      // Splits the scroll position on the active axis into a page index and a fraction: height
      // 800, u 0 and y 1200 give position 1, offsetPixels 400 and offset 0.5.
      final int orientationWidth = a == 0 ? getWidth() : getHeight();
      final int widthWithGutterSize = orientationWidth + u;
      final int orientationPosition = a == 0 ? x : y; 
      final int position = orientationPosition / widthWithGutterSize;
      final int offsetPixels = orientationPosition % widthWithGutterSize;
      final float offset = (float) offsetPixels / widthWithGutterSize;
      // U is cleared so the check below can tell whether the page-scrolled callback reached its
      // base implementation, which sets U.
      U = false;
      a(position, offset, offsetPixels);
      if (!U) {
          throw new IllegalStateException(
                  "onPageScrolled did not call superclass implementation");
      }
   }
   
   @Override
   protected void a(int position, float offset, int offsetPixels)
   {
      // Horizontal scrolling keeps the superclass behavior; the vertical branch repeats it along
      // Y.
      if (a == 0)
      {
         super.a(position, offset, offsetPixels);
      }
      else
      {
         // Offset any decor views if needed - keep them on-screen at all times.
         if (V > 0) {
            int vgrav, childTop; 
            final int scrollY = getScrollY();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            final int height = getHeight();

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final s lp = (s) child.getLayoutParams();
                if (!lp.a) continue;

                vgrav = lp.b & Gravity.VERTICAL_GRAVITY_MASK;

                switch (vgrav) {
                    default:
                        childTop = paddingTop;
                        break;
                    case Gravity.TOP:
                        childTop = paddingTop;
                        paddingTop += child.getHeight();
                        break;
                    case Gravity.CENTER_VERTICAL:
                      childTop = Math.max((height - child.getMeasuredHeight()) / 2, paddingTop);
                      break;
                    case Gravity.BOTTOM:
                        childTop = height - paddingBottom - child.getMeasuredHeight();
                        paddingBottom += child.getMeasuredHeight();
                          break;
                }

                childTop += scrollY;

                final int childOffset = childTop - child.getTop();
                if (childOffset != 0) {
                    child.offsetTopAndBottom(childOffset);
                }
            }
         }
         
         // Reports the position to W and Z after the decor views are moved, then sets U to pass
         // the check in a(int,int).
         if (W != null) {
            W.a(position, offset, offsetPixels);
         }
         if (Z != null) {
             Z.a(position, offset, offsetPixels);
         }
         U = true;
      }
   }
   
   /**
    * intercept the touch event for handling scroll and paging
    *
    * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev)
   {
      final int action = ev.getAction() & MotionEvent.ACTION_MASK;
      // The end of a gesture resets the drag flags, the active pointer and the velocity tracker,
      // and does not intercept.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
         F = false;
         G = false;
         L = -1;
         if (M != null) {
            M.recycle();
            M = null;
         }
         return false;
      }
      
      // Once a drag or a refusal has been decided, later events follow that decision without
      // checking again.
      if (action != MotionEvent.ACTION_DOWN) {
         if (F) {
            return true;
         } else if (G) {
            return false;
         }
      }
      
      switch (action) {
      case MotionEvent.ACTION_MOVE: {
         final int activePointerId = L;
         if (activePointerId != -1) {
            final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
            final float x = MotionEventCompat.getX(ev, pointerIndex);
            final float y = MotionEventCompat.getY(ev, pointerIndex);
            final float dx = x - J;
            final float dy = y - K;
            float xDiff = Math.abs(dx);
            float yDiff = Math.abs(dy);
            
            // On a vertical pager the two distances are swapped, so xDiff is always the distance
            // along the paging axis.
            if (a != 0)
            {
               float tmp = xDiff;
               xDiff = yDiff;
               yDiff = tmp;
            }

            // Takes over only when movement along the paging axis passes the slop H and beats the
            // cross-axis movement; resetting the start point to the current point avoids a jump
            // when scrolling starts.
            if (xDiff > H && xDiff > yDiff) {
                F = true;
                setScrollState(1);
                if (a == 0)
                {
                   J = x;
                }
                else
                {
                   K = y;
                }
                setScrollingCacheEnabled(true);
            } else if (yDiff > H) {
                G = true;
            }
         }
         break;
      }

      case MotionEvent.ACTION_DOWN: {
          /*
           * Remember location of down touch.
           * ACTION_DOWN always refers to pointer index 0.
           */
          if (a(ev.getY()))
          {
             if (a == 0)
             {
                J = I = ev.getX();
                K = ev.getY();
             }
             else
             {
                J = ev.getX();
                K = b = ev.getY();
             }
             
             L = MotionEventCompat.getPointerId(ev, 0);
             
             // If the pager is still settling, the touch catches it and starts a drag at once;
             // otherwise any scroll is stopped and the decision waits for movement.
             if (ab == 2) {
                 // Let the user 'catch' the pager as it animates.
                 F = true;
                 G = false;
                 setScrollState(1);
             } else {
                 e();
                 F = false;
                 G = false;
             }
          }
          else
          {
             return false;
          }
         
         break;
      }

      case MotionEvent.ACTION_POINTER_UP:
          a(ev);
          break;
      }

      // Velocity is only sampled until the drag starts, since onTouchEvent records later samples
      // itself.
      if (!F) {
          if (M == null) {
              M = VelocityTracker.obtain();
          }
          M.addMovement(ev);
      }

      return F;
   }

   /**
    * for handling the touch events
    */
   @Override
   public boolean onTouchEvent(MotionEvent ev)
   {
      // Paging turned off means no touch is consumed at all.
      if (!i)
      {
         return false;
      }
      boolean needsInvalidate = false;
      // While Q is set, every event is consumed and nothing else in the method runs.
      if (Q)
      {
         return true;
      }
      
      // A down touch carrying edge flags is refused.
      if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
          return false;
      }

      if (n == null || n.getCount() == 0) {
          // Nothing to present or scroll; nothing to touch.
          return false;
      }
      
      final int action = ev.getAction();
      
      // Down touches outside the decor area are refused here too, so this view does not get the
      // rest of that gesture.
      if (action == MotionEvent.ACTION_DOWN && !a(ev.getY()))
      {
         return false;
      }

      if (M == null) {
          M = VelocityTracker.obtain();
      }
      M.addMovement(ev);

      switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN: {
              // Stops any scroll and records the down point on the active axis, both as the moving
              // reference and as the fixed start used at ACTION_UP.
              e();
              if (a == 0)
              {
                 J = I = ev.getX();
              }
              else
              {
                 K = b = ev.getY();
              }
              L = MotionEventCompat.getPointerId(ev, 0);
              break;
          }
          
          case MotionEvent.ACTION_MOVE:
              if (!F) {
                  final int pointerIndex = MotionEventCompat.findPointerIndex(ev, L);
                  final float x = MotionEventCompat.getX(ev, pointerIndex);
                  final float y = MotionEventCompat.getY(ev, pointerIndex);
                  final float dx = x - J;
                  final float dy = y - K;
                  float xDiff = Math.abs(dx);
                  float yDiff = Math.abs(dy);
                  
                  if (a != 0)
                  {
                     float tmp = xDiff;
                     xDiff = yDiff;
                     yDiff = tmp;
                  }

                  // Same slop test as in onInterceptTouchEvent, for when this view got the down
                  // event directly.
                  if (xDiff > H && xDiff > yDiff) {
                      F = true;
                      if (a == 0)
                      {
                         J = x;
                      }
                      else
                      {
                         K = y;
                      }
                      setScrollState(1);
                      setScrollingCacheEnabled(true);
                  }
              }
              // Not else: F may have been set above.
              if (F) {
                  // Scroll to follow the motion event
                  final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, L);
                  final float x = MotionEventCompat.getX(ev, activePointerIndex);
                  final float y = MotionEventCompat.getY(ev, activePointerIndex);
                  float currentPosition = 0;
                  float deltaX = 0;
                  int width = 0;
                  if (a == 0)
                  {
                     currentPosition = getScrollX();
                     deltaX = J - x;
                     J = x;
                     width = getWidth();
                  }
                  else
                  {
                     currentPosition = getScrollY();
                     deltaX = K - y;
                     K = y;
                     width = getHeight();
                  }

                  // The new scroll position is held within one page either side of o: with stride
                  // 800, o 2 and 3 pages, it stays between 800 and 1600, less c when a decor view
                  // is set because the last page is reached.
                  float deltaWidth = deltaX + currentPosition;
                  final int count = n.getCount();
                  final int widthWithMargin = width + u;
                  final int lastItem = count - 1;

                  float lowerBound = Math.max(0, (o - 1) * widthWithMargin);
                  final int maxItem = Math.min(o + 1, lastItem);
                  float upperBound = maxItem * widthWithMargin;
                  if (maxItem == lastItem && d != null)
                  {
                     upperBound -= c;
                  }

                  // Pulling past the first page sets off the start edge effect, and pulling past
                  // the last page sets off the end one; in both cases the position is clamped to
                  // the bound.
                  if (deltaWidth < lowerBound) {
                      if (lowerBound == 0) {
                          final float over = -deltaWidth;
                          if (a == 0)
                          {
                             needsInvalidate = R.onPull(over / width);
                          }
                          else
                          {
                             needsInvalidate = g.onPull(over / width);
                          }
                      }
                      deltaWidth = lowerBound;
                  } else if (deltaWidth > upperBound) {
                      if (maxItem == lastItem)
                      {
                         final float over = deltaWidth - upperBound;
                         if (a == 0)
                         {
                            needsInvalidate = S.onPull(over / width);
                         }
                         else
                         {
                            needsInvalidate = h.onPull(over / width);
                         }
                      }
                      
                      deltaWidth = upperBound;
                  }
                  
                  // The fraction lost when casting to int is added back onto the reference
                  // coordinate, so slow drags still add up to whole pixels.
                  if (a == 0)
                  {
                     // Don't lose the rounded component
                     final int sy = getScrollY();
                     J += deltaWidth - (int) deltaWidth;
                     scrollTo((int) deltaWidth, sy);
                     a((int) deltaWidth, sy);
                  }
                  else
                  {
                     // Don't lose the rounded component
                     final int sx = getScrollX();
                     K += deltaWidth - (int) deltaWidth;
                     scrollTo(sx, (int) deltaWidth);
                     a(sx, (int) deltaWidth);
                  }
              }
              break;

          case MotionEvent.ACTION_UP:
              if (F) {
                  final VelocityTracker velocityTracker = M;
                  // Velocity is in pixels per second, capped by O; C is set before the page is
                  // chosen.
                  velocityTracker.computeCurrentVelocity(1000, O);
                  C = true;
                  
                  int initialVelocity = 0;
                  int x = 0;
                  int widthWithMargin = 0;

                  int scrollPosition = 0;
                  final int pointerIndex = MotionEventCompat.findPointerIndex(ev, L);
                  final float x_or_y = a == 0 ? MotionEventCompat.getX(ev, pointerIndex) : MotionEventCompat.getY(ev, pointerIndex);
                  final float totalDelta = a == 0 ? (float) (x_or_y - I) : (float) (x_or_y - b);
                  
                  if (a == 0)
                  {
                     initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, L);
                     widthWithMargin = getWidth() + u;
                     scrollPosition = getScrollX();
                     x = (int) totalDelta;
                  }
                  else
                  {
                     initialVelocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker, L);
                     widthWithMargin = getHeight() + u;
                     scrollPosition = getScrollY();
                     x = (int) totalDelta;
                  }
                  
                  // Splits the released scroll position into the page and the fraction shown:
                  // scrollY 1000 with stride 800 is page 1 at 0.25.
                  final int currentPage = scrollPosition / widthWithMargin;
                  final int offsetPixels = scrollPosition % widthWithMargin;
                  final float pageOffset = (float) offsetPixels / widthWithMargin;

                  // a(int,float,int,int) picks the target page from the fraction, the fling
                  // velocity and the total drag since the down point, then animates there even if
                  // it equals o.
                  final int nextPage = a(currentPage, pageOffset, initialVelocity, x);
                  a(nextPage, true, true, initialVelocity);

                  // Clears the active pointer, calls f(), and releases both edge effects on the
                  // active axis so their glow fades.
                  L = -1;
                  f();
                  if (a == 0)
                  {
                     needsInvalidate = R.onRelease() | S.onRelease();
                  }
                  else
                  {
                     needsInvalidate = g.onRelease() | h.onRelease();
                  }
              }
              break;
          case MotionEvent.ACTION_CANCEL:
              if (F) {
                  // A cancelled drag goes back to the current page instead of choosing a new one.
                  a(o, true, true);
                  L = -1;
                  f();
                  if (a == 0)
                  {
                     needsInvalidate = R.onRelease() | S.onRelease();
                  }
                  else
                  {
                     needsInvalidate = g.onRelease() | h.onRelease();
                  }
              }
              break;
          // A new finger becomes the active pointer, and its position on the active axis becomes
          // the drag reference.
          case MotionEvent.ACTION_POINTER_DOWN: {
              final int index = MotionEventCompat.getActionIndex(ev);
              if (a == 0)
              {
                J = MotionEventCompat.getX(ev, index);
              }
              else
              {
                K = MotionEventCompat.getY(ev, index);
              }
              
              L = MotionEventCompat.getPointerId(ev, index);
              break;
          }
          case MotionEvent.ACTION_POINTER_UP:
              // After a(ev) may pick a different active pointer, the reference is reread from that
              // pointer so the next move does not jump.
              a(ev);
              final int pointerIndex = MotionEventCompat.findPointerIndex(ev, L);
              
              if (a == 0)
              {
                 J = MotionEventCompat.getX(ev, pointerIndex);
              }
              else
              {
                 K = MotionEventCompat.getY(ev, pointerIndex);
              }
              break;
      }
      if (needsInvalidate) {
          invalidate();
      }
      return true;
   }
   
   @Override
   protected void a(MotionEvent ev) 
   {
      // Only when the active pointer lifts is a replacement picked: index 1 if the lifted pointer
      // was index 0, otherwise index 0. Velocity samples are cleared so the old finger does not
      // skew a fling.
      final int pointerIndex = MotionEventCompat.getActionIndex(ev);
      final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
      if (pointerId == L) {
          // This was our active pointer going up. Choose a new
          // active pointer and adjust accordingly.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          if (a == 0)
          {
             J = MotionEventCompat.getX(ev, newPointerIndex);
          }
          else
          {
             K = MotionEventCompat.getY(ev, newPointerIndex);
          }
          
          L = MotionEventCompat.getPointerId(ev, newPointerIndex);
          if (M != null) {
              M.clear();
          }
      }
   }
   
   @Override
   public void draw(Canvas canvas)
   {
      // Horizontal edge effects are left to the superclass; only the vertical g and h are drawn
      // here.
      super.draw(canvas);
      
      if (a != 0)
      {
         boolean needsInvalidate = false;
   
         final int overScrollMode = ViewCompat.getOverScrollMode(this);
         // Glow is drawn when overscroll is always allowed, or when it is allowed for scrolling
         // content and there is more than one page; otherwise both effects are stopped.
         if (overScrollMode == ViewCompat.OVER_SCROLL_ALWAYS ||
             (overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS &&
              n != null && n.getCount() > 1))
         {
             if (!g.isFinished()) {
                 final int restoreCount = canvas.save();
                 final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                 final int height = getHeight();
     
                 // g is sized to the padded width and the full height, and moved past the left
                 // padding.
                 canvas.translate(getPaddingLeft(), 0);
                 g.setSize(width, height);
                 needsInvalidate |= g.draw(canvas);
                 canvas.restoreToCount(restoreCount);
             }
             if (!h.isFinished()) {
                 final int restoreCount = canvas.save();
                 final int width = getWidth();
                 final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                 final int itemCount = n != null ? n.getCount() : 1;
     
                 // h is drawn with the canvas turned 180 degrees, so its glow faces the opposite
                 // way from g.
                 canvas.rotate(180);
                 canvas.translate(getPaddingLeft(), 0);
                 h.setSize(width, getHeight());
                 needsInvalidate |= h.draw(canvas);
                 canvas.restoreToCount(restoreCount);
             }
         } else {
             g.finish();
             h.finish();
         }
         
         // Asks for another frame while either effect is still animating.
         if (needsInvalidate) {
             invalidate();
         }
      }
   }
}
