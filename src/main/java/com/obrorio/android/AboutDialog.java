/*
 * Builds and shows an about dialog whose body is a fixed HTML page rendered in a WebView, followed
 * by an OK button that closes it. The dialog is kept in a static field so the button's click
 * listener can reach it, and each call to show replaces that field with a new dialog.
 */
package com.obrorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class AboutDialog 
{
	private static String html = "<html><body style='font-size: 14px;'><p>With Rewardly you can get what you want for free by completing advertiser offers. We connect you with advertisers willing to buy what you want for you in exchange for trying or buying their own products or services.</p><p><a href='http://www.rewardly.example/legal/terms/'>Terms of services</a></p><p><a href='http://www.rewardly.example/legal/privacy-policy/'>Privacy policy</a></p><p style='color: #999;'>&copy; Rewardly, Inc. 2011. All rights reserved.</p></body></html>";
	/**
	 * Overwritten on every show call; the OK listener dismisses whichever dialog is stored here
	 * when it is clicked, not necessarily the one it was built with.
	 */
	static Dialog dialog;
	
	static void show(Activity activity)
	{
		dialog = new Dialog(activity);

		LinearLayout layout = new LinearLayout(activity);
    	layout.setGravity(Gravity.CENTER);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	
        // Pixel width of the default display sets the minimum sizes: for a 480-pixel screen the
        // layout gets at least 432 and the button at least 240.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
    	
    	layout.setMinimumWidth((int) (width * 0.9));
    	layout.setBackgroundColor(Color.GRAY);
        
    	
    	final WebView htmlTextView = new WebView(activity);
    	htmlTextView.loadData(html, "text/html", null);

        layout.addView(htmlTextView);

        Button okButton = new Button(activity);
        okButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        okButton.setText("OK");
        okButton.setMinimumWidth((int) (width * 0.5));
        
        okButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
        	{
        		dialog.dismiss();
        	}
        });
        layout.addView(okButton);
        
        dialog.setContentView(layout);        
        dialog.setTitle("About Rewardly");
		// Cancelable, so the back key closes the dialog as well as the OK button.
		dialog.setCancelable(true);
        dialog.show();

	}
}
