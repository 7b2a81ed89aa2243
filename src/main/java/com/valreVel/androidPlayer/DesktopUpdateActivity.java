/*
 * Screen shown before pairing: it picks the first email address on the device and, if the user
 * leaves the checkbox ticked, sends an email from a background thread before opening
 * PairingActivity. The return location and the package-manager launch flag from the starting
 * intent are passed on to PairingActivity only when present.
 */
package com.valreVel.androidPlayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.valreVel.util.SystemUtils;

public class DesktopUpdateActivity extends BaseActivity {
	/**
	 * First address found, or null, which hides the email checkbox.
	 */
	private String mEmailAddress = null;
	private View mContinueButton = null;
	private CheckBox mEmailCheckBox = null;

    @Override
    public String getTrackingName() {
    	return "desktopUpdateScreen";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desktop_update);

		// email address
		String[] emailAddresses = SystemUtils.getUserEmailAddresses(this);
		if ((emailAddresses != null) && (emailAddresses.length > 0)) {
			mEmailAddress = emailAddresses[0];
		}

		mContinueButton = findViewById(R.id.continue_button);
		if (mContinueButton != null) {
			mContinueButton.setOnClickListener(mClickListener);
		}
		mEmailCheckBox = (CheckBox)findViewById(R.id.email_checkbox);
		if (mEmailCheckBox != null) {
			// With no address the option is hidden; otherwise it starts checked, so the email is
			// sent unless the user unticks it.
			if (mEmailAddress == null) {
				mEmailCheckBox.setVisibility(View.GONE);
			} else {
				mEmailCheckBox.setChecked(true);
			}
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the continue button is handled by this listener.
			if (v == mContinueButton) {
				onContinueClicked();
			}
		}
	};

	private void onContinueClicked() {
		// send email
		if ((mEmailCheckBox != null) && (mEmailCheckBox.isChecked())) {
			final String toastText = getString(R.string.sending_email, mEmailAddress);
			final Toast toast = MusicUtils.makeToast(this, toastText, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 40);
			toast.show();
			// Sending runs off the main thread; the toast is shown first and does not wait for it.
			new Thread(new MusicUtils.EmailThread(this, mEmailAddress)).start();
		}

		// setup pairing screen
		final Intent intent = new Intent(this, PairingActivity.class);
		final Intent thisIntent = getIntent();
		if (thisIntent != null) {
			// Extras are copied only when present, so PairingActivity sees a missing extra rather
			// than a default value.
			if (thisIntent.hasExtra("returnLocationExtra")) {
				final String location = thisIntent.getStringExtra("returnLocationExtra");
				intent.putExtra("returnLocationExtra", location);
			}
			if (thisIntent.hasExtra("launchedFromPackageManagerExtra")) {
				final boolean launchedFromPackageManager = thisIntent.getBooleanExtra("launchedFromPackageManagerExtra", false);
				intent.putExtra("launchedFromPackageManagerExtra", launchedFromPackageManager);
			}
		}
		startActivity(intent);
	}
}
