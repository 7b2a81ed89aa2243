/*
 * View helpers. readDpi returns the display density. Two helpers reach into private framework
 * fields by reflection: one swaps a list's fast-scroll thumb, the other swaps the overscroll edge
 * and glow drawables of lists and scroll views. Both log and give up on any failure.
 * drawListTopShadow paints a shadow strip at the top of a list once its content has scrolled under
 * the edge; DTExpandableListView calls it after drawing its children.
 */
package com.valreVel.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class WidgetUtils {
	
	private final static String TAG = "WidgetUtils";
	
	//**************************
	//*
	//*   readDpi
	//*
	//**************************
	
	public static float readDpi(Context ctx) {
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Density is the scale from dp to pixels, e.g. 1.5 on a 240 dpi screen.
		return metrics.density;
	}
	
	//**************************
	//*
	//*   setFastScrollerThumb
	//*
	//**************************
	
	public static void setFastScrollerThumb(Context context, ListView lv, int thumbResource) {
		try  {
			// This relies on the framework's private field name; if it is missing, the exception
			// is caught and only logged.
			Field fastScroller = AbsListView.class.getDeclaredField("mFastScroller");
			fastScroller.setAccessible(true);
			// fs is null when fast scroll was never enabled on the list, and the next line then
			// throws into the catch.
			Object fs = fastScroller.get(lv);

			Method m = fs.getClass().getDeclaredMethod("useThumbDrawable", Context.class,  Drawable.class);
			m.setAccessible(true);
			Drawable drawable = context.getResources().getDrawable(thumbResource);
			m.invoke(fs, context, drawable);
		}
		catch(Exception e) {
		    Log.e(TAG, "failed to set custom fast scroller thumb");
		}
	}
	
	//**************************
	//*
	//*   setOverscrollDrawables
	//*
	//**************************
	
	private static boolean setEdgeGlowDrawables(View v, Class c, String edgeGlowName, Drawable edge, Drawable glow) {
		// Returns false on any reflection failure, but setOverscrollDrawables ignores the result.
		boolean result = true;
		try  {
			// edgeGlowName selects the top or bottom effect object; the same path is used for
			// both.
			Field fEdgeGlowTop = c.getDeclaredField(edgeGlowName);
			fEdgeGlowTop.setAccessible(true);
			Object edgeGlowTop = fEdgeGlowTop.get(v);
			
			Class edgeGlowClass = edgeGlowTop.getClass();
			Field fEdge = edgeGlowClass.getDeclaredField("mEdge");
			fEdge.setAccessible(true);
			 
			Field fGlow = edgeGlowClass.getDeclaredField("mGlow");
			fGlow.setAccessible(true);
			
			// Overwrites the drawables held inside the view's existing edge effect object, so this
			// only takes effect where that object has mEdge and mGlow fields.
			fEdge.set(edgeGlowTop, edge);
			fGlow.set(edgeGlowTop, glow);
		}
		catch(Exception e) {
		    Log.e(TAG, "setEdgeGlowDrawables error");
		    result = false;
		}
		return result;
	}
	
	public static void setOverscrollDrawables(View v, Drawable topEdge, Drawable topGlow, Drawable bottomEdge, Drawable bottomGlow) {
		Class c;
		// AbsListView is checked first, so ListView and GridView subclasses match it; any other
		// view, such as HorizontalScrollView, is logged and skipped.
		if (v instanceof AbsListView) {
			c = AbsListView.class;
		}
		else if (v instanceof ScrollView) {
			c = ScrollView.class;
		}
		else {
			Log.e(TAG, "setOverscrollDrawables doesn't support " + v.getClass().getName());	
			return;
		}
		
		// Top and bottom are set independently, so a failure on one does not stop the other.
		setEdgeGlowDrawables(v, c, "mEdgeGlowTop", topEdge, topGlow);
		setEdgeGlowDrawables(v, c, "mEdgeGlowBottom", bottomEdge, bottomGlow);
	}
	
	//**************************
	//*
	//*   drawListTopShadow
	//*
	//**************************
	
	public static void drawListTopShadow(AbsListView view, Canvas c, Drawable shadow) {
		 // With no children, nothing is drawn.
		 View cv = view.getChildAt(0);
		 
		 if (cv != null) {
			 int top = 0;
			 int yOffset = 0;
			 int shadowHeight = shadow.getIntrinsicHeight();
			 int pos = view.getFirstVisiblePosition();
					
			 // Example: item 0 with its top at -4 px and a 10 px shadow gives top 4 and yOffset
			 // -6. The shadow is shifted up 6 px so only 4 px show, and it grows in as the list
			 // scrolls. Unscrolled (top 0) draws nothing.
			 if (pos == 0) {
				 top = cv.getTop() * -1;
				 if (top < shadowHeight ) {
					 yOffset = top - shadowHeight;
				 }
			 }
			 if (pos > 0 || top != 0) {
				 if (yOffset != 0) {
				     // Save and restore happen only when translating, so the canvas is left as it
				     // was found.
				     c.save();
				     c.translate(0, yOffset);
				 }
				             	
				 shadow.setBounds(0, 0, view.getWidth(), shadowHeight);
				 shadow.draw(c);
				             	
				 if (yOffset != 0) {
				     c.restore();
				 }
			 }
		 }
	}
}
