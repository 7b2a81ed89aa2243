package com.valreVel.androidPlayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Welcome to AirSync: after the purchase (or when the desktop app asks for it), it says what
 * AirSync does; "continue" goes to the return location ("returnLocationExtra", a class name) when
 * given, else back.
 */
public class WelcomeToPremiumActivity extends BaseActivity {
	private static final String TAG = "WelcomeToPremiumActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		final TextView title = new TextView(this);
		title.setTextAppearance(android.R.style.TextAppearance_Large);
		title.setText(R.string.welcome_to_premium_title);
		layout.addView(title);

		final TextView message = new TextView(this);
		message.setText(R.string.upsell_message_airsync);
		layout.addView(message);

		final Button next = new Button(this);
		next.setText(R.string.continue_label);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String returnLocation = getIntent().getStringExtra("returnLocationExtra");
				if (!TextUtils.isEmpty(returnLocation)) {
					try {
						startActivity(new Intent().setClassName(WelcomeToPremiumActivity.this, returnLocation));
					} catch (Exception e) {
						Log.e(TAG, "return location error", e);
					}
				}
				finish();
			}
		});
		layout.addView(next);
	}

	@Override
	public String getTrackingName() {
		return TAG;
	}
}
