/*
 * Shows a full-width popup anchored at the bottom of the screen, with a bold "Congratulations!"
 * title and a single button inside a dark panel with rounded top corners. Pressing the button goes
 * through handleDismiss, which returns a result to the caller of the hosting activity and finishes
 * it. The popup is held in a static field that show sets and handleDismiss reads, so show must run
 * before any dismissal. The context passed in must be an Activity.
 */
package com.obrorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CompletionPopup extends PopupWindow
{
	static PopupWindow popup;
	public CompletionPopup(View v, int width, int height)
	{
		super(v, width, height);
	}
	
	/**
	 * Casts the context to Activity, so any other Context fails here; it also dismisses the static
	 * popup, which is null until show has run. The activity's own launching intent is reused as
	 * the result data, so the caller receives the extra "back_to" = "app" together with whatever
	 * extras the intent already carried, under the given result code.
	 */
	static void handleDismiss(final Context context, final int resultCode)
	{
        Activity activity = (Activity) context;
    	Intent i = activity.getIntent();
    	i.putExtra("back_to", "app");
    	activity.setResult(resultCode, i);
		
    	popup.dismiss();
    	activity.finish();		
	}
	
	static PopupWindow show(final Context context, final int resultCode, final String buttonLabel)
	{
      	PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
    		@Override
    		public void onDismiss() {
        		handleDismiss(context, resultCode);
    		}
		};
    		
		// The outer layout adds 10-pixel side margins around the bordered container, and the
		// container adds its own 10-pixel margins and padding, so the title and button sit well in
		// from the screen edges.
		RelativeLayout mainLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams mainParams =
	        new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mainParams.setMargins(10, 0, 10, 0);

        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(10, 0, 10, 0);
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(10, 0, 10, 0);
        
        container.setBackgroundDrawable(createBorderBackground());
        TextView title = new TextView (context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleParams);        	
        title.setTextColor(Color.WHITE);
        title.setText("Congratulations!");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.LEFT);
        title.setMinHeight(53);
        title.setPadding(10, 9, 10, 9);
        container.addView(title);         
        
    	RelativeLayout buttonContainer = new RelativeLayout(context);
    	RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        buttonContainer.setLayoutParams(buttonContainerParams);
        buttonContainer.setPadding(3, 3, 3, 3);
        		
        Button doneButton = new Button(context);        
        doneButton.setId(2132148234);
        
        RelativeLayout.LayoutParams doneButtonParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        doneButton.setLayoutParams(doneButtonParams);
        // A null label falls back to "Done"; any other string, even an empty one, is used as
        // given.
        if (buttonLabel != null)
        	doneButton.setText(buttonLabel);
        else
        	doneButton.setText("Done");
        
        // The button click takes the same path as handleDismiss: it sets the result, closes the
        // popup and finishes the activity.
        doneButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	handleDismiss(context, resultCode);
		    }	   
		});
        buttonContainer.addView(doneButton);
        
        container.addView(buttonContainer);
        mainLayout.addView(container, mainParams);        
		// Full width and wrap-content height; with Gravity.BOTTOM and zero offsets the popup sits
		// flush against the bottom edge, appearing with the platform dialog animation.
		popup = new CompletionPopup(mainLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		popup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
		return popup;
	}
	
	private static Drawable createBorderBackground()
	{
		// All three gradient stops are the same colour, so the panel fills with a solid dark grey.
		GradientDrawable d = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xff2f2f2f, 0xff2f2f2f, 0xff2f2f2f});
		// Draws a 3-pixel border in a lighter grey around the panel.
		d.setStroke(3, 0xff444444);
		// Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the two top corners are rounded, by 10 pixels each.
		d.setCornerRadii(new float[] {10,10, 10,10, 0,0, 0,0});
		return d;
	}
}
