/*
 * Static helpers for finding, measuring and resizing views. Getters and setters read and write a
 * view's LayoutParams, margins and padding directly. The margin helpers cast to
 * MarginLayoutParams, so they need params of that type or they throw ClassCastException. The
 * margin and padding setters skip the call when the value is unchanged, which avoids a needless
 * relayout; the height and width setters always reapply their params. The text-width helpers
 * measure with the TextView's own paint, and expandToFitText uses them to widen a view.
 */
package com.valreVel.util;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewUtils
{
    /**
     * Depth-first search in child order. A group's descendants are searched before the group
     * itself is tested, so a nested match wins over the group matching. The root itself is never
     * tested, and the result is null when nothing matches.
     */
    public static View findChildOfType(ViewGroup root, Class type)
    {
        View match = null;

        for (int i = 0; i < root.getChildCount(); i++)
        {
            final View child = root.getChildAt(i);

            if (child instanceof ViewGroup)
            {
                match = findChildOfType((ViewGroup) child, type);

                if (match != null)
                {
                    break;
                }
            }

            if (type.isInstance(child))
            {
                match = child;
                break;
            }
        }

        return match;
    }

    /**
     * These return LayoutParams values as set, which may be MATCH_PARENT (-1) or WRAP_CONTENT
     * (-2), not measured sizes.
     */
    public static int getLayoutHeight(View view) { return view.getLayoutParams().height; }
    public static int getLayoutWidth(View view) { return view.getLayoutParams().width; }
    public static int getRightMargin(View view) { return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin; }
    public static int getTopMargin(View view) { return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin; }
    public static int getPaddingRight(View view) { return view.getPaddingRight(); }

    /**
     * Left edge of view within its list row (the ancestor whose parent is the RecyclerView, or
     * else the topmost view), translations included.
     */
    public static int getLeftOffset(View view)
    {
        // Walks up the tree adding each view's left within its parent. It stops before adding the
        // view whose parent is a RecyclerView or is not a View, so the row's own position in the
        // list is left out. For a view at left 8 inside a container at left 16 with translationX
        // 3.4, the result is 8 + 16 + 3 = 27.
        int left = 0;

        for (View v = view; v != null; )
        {
            final ViewParent parent = v.getParent();

            if (!(parent instanceof View) || (parent instanceof RecyclerView))
            {
                break;
            }

            // Adding 0.5 before the cast rounds positive translations to the nearest pixel: 3.4
            // becomes 3 and 3.6 becomes 4.
            left += v.getLeft() + (int) (v.getTranslationX() + 0.5f);
            v = (View) parent;
        }

        return left;
    }

    public static int measureHeight(View view)
    {
        // UNSPECIFIED in both directions asks for the natural size with no limit, ignoring the
        // parent's size. The call also overwrites the view's stored measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int measureWidth(View view)
    {
        // Same unbounded measure as measureHeight, reading the width instead.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    public static void setLayoutHeight(View view, int height)
    {
        // getLayoutParams must be non-null, which holds once the view has a parent or has been
        // given params.
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setBottomMargin(View view, int bottomMargin)
    {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (lp.bottomMargin != bottomMargin)
        {
            lp.bottomMargin = bottomMargin;
            view.setLayoutParams(lp);
        }
    }

    public static void setRightMargin(View view, int rightMargin)
    {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (lp.rightMargin != rightMargin)
        {
            lp.rightMargin = rightMargin;
            view.setLayoutParams(lp);
        }
    }

    public static void setMarginEnd(View view, int marginEnd)
    {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // getMarginEnd and setMarginEnd follow layout direction, so in a right-to-left layout this
        // is the left margin.
        if (lp.getMarginEnd() != marginEnd)
        {
            lp.setMarginEnd(marginEnd);
            view.setLayoutParams(lp);
        }
    }

    public static void setTopMargin(View view, int topMargin)
    {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (lp.topMargin != topMargin)
        {
            lp.topMargin = topMargin;
            view.setLayoutParams(lp);
        }
    }

    public static void setPaddingBottom(View view, int bottomPadding)
    {
        if (view.getPaddingBottom() == bottomPadding)
        {
            return;
        }

        // Keeps the other three sides as they are. These are the absolute left and right paddings,
        // not start and end.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
    }

    public static void setPaddingTop(View view, int topPadding)
    {
        if (view.getPaddingTop() == topPadding)
        {
            return;
        }

        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setLayoutWidth(View view, int width)
    {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Widens the view to the text's single-line width only when it has been laid out (width not 0)
     * and is narrower, and returns true when it set a new width. It never shrinks the view, and a
     * -1 from measureTextWidth never passes the check.
     */
    public static boolean expandToFitText(TextView textView)
    {
        int width = getTextWidth(textView);
        if (textView.getWidth() != 0 && textView.getWidth() < width)
        {
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            params.width = width;
            textView.setLayoutParams(params);
            return true;
        }
        return false;
    }

    public static int getTextWidth(TextView textView)
    {
        return measureTextWidth(textView.getText().toString(), textView.getPaint());
    }

    public static int measureTextWidth(String text, TextPaint tp)
    {
        try
        {
            // Rounds the float width up, so 41.2 px becomes 42. A return of -1 means measureText
            // threw.
            return (int) Math.ceil(tp.measureText(text));
        }
        catch (Exception e)
        {
            Log.e("ViewUtils", "doesTextFit error", e);
        }

        return -1;
    }
}
