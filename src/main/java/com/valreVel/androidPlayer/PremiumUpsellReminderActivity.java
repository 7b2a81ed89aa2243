/*
 * Shows a one-off upsell screen whose title, message, price and product id depend on two saved
 * settings, then asks an AudioVolumeService to change volume for that product when the user taps
 * buy. onCreate chooses the product and wires up the views, the service and an inner observer
 * registered with AudioHandler. The observer's callbacks update mVolumeChangeSupported, run
 * post-purchase steps and close the screen once a HIGH state arrives. mProductId and
 * mVolumeChangeSupported are shared between onCreate, purchase and the observer, and onDestroy
 * unbinds and stops the service.
 */
package com.valreVel.androidPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.valreVel.audio.AudioHandler;
import com.valreVel.audio.AudioVolumeService;
import com.valreVel.audio.AudioVolumeService.AudioObserver;
import com.valreVel.audio.AudioVolumeService.AudioState;
import com.valreVel.audio.AudioVolumeService.RequestVolumeChange;
import com.valreVel.audio.AudioVolumeService.RestoreAudioVolume;
import com.valreVel.audio.AudioVolumeService.VolumeResult;
import com.valreVel.helpers.EqualizerHelper;
import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.SystemUtils;

public class PremiumUpsellReminderActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PremiumUpsellReminderActivity";

	/**
	 * Id passed to showDialog when a request comes back as RESULT_MEDIA_ADJUSTED, and matched
	 * again in onCreateDialog.
	 */
	private static final int PRODUCT_NOT_AVAILABLE_DIALOG = 0;

	String mProductId = null;
	private AudioVolumeService mAudioVolumeService;
	private Handler mAudioVolumeHandler;
	private UpsellAudioObserver mUpsellAudioObserver;
	/**
	 * Starts true and is cleared either by the support check in onCreate or by onAudioSupported;
	 * purchase reads it to show a dialog instead of sending a request.
	 */
	private boolean mVolumeChangeSupported = true;

	@Override
	public Dialog onCreateDialog(int id) {
		// Any id other than PRODUCT_NOT_AVAILABLE_DIALOG leaves this null, so no dialog is built.
		AlertDialog dialog = null;
		switch (id) {
		case PRODUCT_NOT_AVAILABLE_DIALOG:
			dialog = AudioVolumeService.buildProductNotAvailableDialog(PremiumUpsellReminderActivity.this);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_upsell_reminder);

        // Rotates from 0 to -8 degrees about the view's top-left corner, and setFillAfter keeps
        // the tilt after the animation ends; the one instance is shared so all three labels tilt
        // together.
        RotateAnimation ra = new RotateAnimation(0, -8);
        ra.setFillAfter(true);

		final TextView now = (TextView) this.findViewById(R.id.now_text);
		final TextView only = (TextView) this.findViewById(R.id.only_text);
		final TextView price = (TextView) this.findViewById(R.id.price_text);
        now.setAnimation(ra);
        only.setAnimation(ra);
        price.setAnimation(ra);

		int messageId, titleID;

		// Settings pick the product: if neither preference is set, the combined offer with
		// REMOTE_VOLUME_HIGH is used; if only the saved-preference flag is missing,
		// REMOTE_VOLUME_LOW; if only the duck-volume flag is missing, AUDIO_AFFINITY_LOW. For
		// example, saved=true and duck=false reaches the third branch.
		if (!SettingsUtils.isPreferenceSaved(getApplicationContext()) && !SettingsUtils.getDuckVolumePref(getApplicationContext())) {
			final boolean eqSupported = EqualizerHelper.isSupported();
			// A display 480 pixels high gets the short text, while 800 gets the long one.
			if (getResources().getDisplayMetrics().heightPixels <= 480) {
				// low-res.  show a short message.
				messageId = eqSupported ? R.string.upsell_message_both_short_eq : R.string.upsell_message_both_short;
			} else {
				// regular res.  show longer messages.
				messageId = (eqSupported) ? R.string.upsell_message_both_eq : R.string.upsell_message_both;
			}
			titleID = R.string.upsell_title_both;
			mProductId = SystemUtils.REMOTE_VOLUME_HIGH;
		} else if (!SettingsUtils.isPreferenceSaved(getApplicationContext())) {
			messageId = R.string.upsell_message_airsync;
			titleID = R.string.upsell_title_airsync;
			mProductId = SystemUtils.REMOTE_VOLUME_LOW;
		} else if (!SettingsUtils.getDuckVolumePref(getApplicationContext())) {
			messageId = EqualizerHelper.isSupported() ? R.string.upsell_message_artwork_eq : R.string.upsell_message_artwork;
			titleID = R.string.upsell_title_artwork;
			mProductId = SystemUtils.AUDIO_AFFINITY_LOW;
		} else {
			// Shouldn't be calling this activity if no conditions are true.
			finish();
			// Returning here skips tracking, the views and the service setup, so mProductId is
			// never read while null.
			return;
		}

		final GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
		// getInstance can return null, so the event is only tracked when a helper exists.
		if (gah != null) {
			gah.trackEvent("App", "PremiumUpsellReminder", mProductId, 0);
		}

		final String productPrice = PremiumUpgradeActivity.priceForProduct(mProductId);
		price.setText(productPrice);

		final TextView tv = (TextView) this.findViewById(R.id.upsell_reminder_text);
		tv.setText(messageId);

		final TextView title = (TextView) this.findViewById(R.id.upsell_reminder_title);
		title.setText(titleID);

		View b = this.findViewById(R.id.buy_now);
		b.setOnClickListener(this);

		b = this.findViewById(R.id.no_thanks_button);
		b.setOnClickListener(this);

		mAudioVolumeService = new AudioVolumeService();
		mAudioVolumeService.setContext(PremiumUpsellReminderActivity.this);

		// Created during onCreate on the main thread, so the observer's callbacks are posted to
		// the UI thread.
		mAudioVolumeHandler = new Handler();
		mUpsellAudioObserver = new UpsellAudioObserver(mAudioVolumeHandler);
		AudioHandler.register(mUpsellAudioObserver);

		// finish does not stop the rest of onCreate, but the service and observer are already set
		// up, so onDestroy still unbinds and stops the service.
		if (!mAudioVolumeService.checkAudioVolumeChangeSupported()) {
			Log.v(TAG, "doesn't support audiovolume");
			mVolumeChangeSupported = false;
			finish();
		}
	}

    @Override
    public void onDestroy() {
        // The null check and reset let this cleanup run at most once.
        if (mAudioVolumeService != null) {
            mAudioVolumeService.unbind();
            Intent intent = new Intent(this, AudioVolumeService.class);
            stopService(intent);
            mAudioVolumeService = null;
        }
        super.onDestroy();
    }

	private void purchase() {
		if(!mVolumeChangeSupported){
			MediaPlaybackActivity.buildNonAudioVolumeDialog(this).show();
		}else {
			// The preference defaults to true, so on a debuggable build the request uses
			// AUDIO_FILTER instead of mProductId unless the preference is turned off.
			final boolean debug = PrefUtils.getBoolPref(this, "audio_preferences", true);
			if (SystemUtils.isDebuggable(PremiumUpsellReminderActivity.this) && debug) {
				if (!mAudioVolumeService.requestVolumeChange(SystemUtils.AUDIO_FILTER, null)) {
					Log.v(TAG, "AudioVolume not supported.");
				}
			} else {
				if (!mAudioVolumeService.requestVolumeChange(mProductId, null)) {
					Log.v(TAG, "AudioVolume not supported.");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_thanks_button:
			finish();
			break;
		case R.id.buy_now:
			purchase();
			break;
		}
	}

	private class UpsellAudioObserver extends AudioObserver {

		public UpsellAudioObserver(Handler handler) {
			super(PremiumUpsellReminderActivity.this, handler);
		}

		@Override
		public void onAudioSupported(boolean supported) {
			mVolumeChangeSupported = supported;
		}

		/**
		 * Both checks are substring tests, so an id containing both REMOTE_VOLUME and
		 * AUDIO_AFFINITY opens the welcome screen and starts the service.
		 */
		private void doPostPurchaseStepsForProduct(String productId) {
			if (productId.contains(SystemUtils.REMOTE_VOLUME)) {
				Intent i = new Intent(PremiumUpsellReminderActivity.this, WelcomeToPremiumActivity.class);
				// Tells the welcome screen which activity to return to, namely the class name of
				// the launch intent's component.
				i.putExtra("returnLocationExtra", SystemUtils.getLaunchIntent(PremiumUpsellReminderActivity.this).getComponent().getClassName());
				startActivity(i);
			}

			if (productId.contains(SystemUtils.AUDIO_AFFINITY)) {
				final Intent i = new Intent(getApplicationContext(), GraceNoteService.class);
				i.putExtra("update_all", true);
				i.putExtra("start_reason", 2);
				GraceNoteService.startService(i, getApplication());
			}
		}

		@Override
		public void onAudioStateChange(AudioState state, String productId, int qty, long purchaseTime, String packageName, String signedData) {
			Log.v(TAG, "onAudioStateChange: item=" + productId + " state=" + state);
			// The AUDIO_FILTER debug path first records the equalizer state for the real product;
			// both branches then act on mProductId, not on the productId argument.
			if (state == AudioState.HIGH && productId.equals(SystemUtils.AUDIO_FILTER) && SystemUtils.isDebuggable(PremiumUpsellReminderActivity.this) ) {
				AudioVolumeService.updateEqualizerState(PremiumUpsellReminderActivity.this, mProductId, null, true);
				doPostPurchaseStepsForProduct(mProductId);
				finish();
			} else if (state == AudioState.HIGH) {
				doPostPurchaseStepsForProduct(mProductId);
				finish();
			}
		}

		@Override
		public void onRestoreAudioSettingsResponse(RestoreAudioVolume request, VolumeResult responseCode) {
		}

		@Override
		public void onRequestAudioResponse(RequestVolumeChange request, VolumeResult responseCode) {
			// Only RESULT_MEDIA_ADJUSTED shows the unavailable-product dialog; every other
			// response code is ignored.
			if (request.mVolumeId.equals(SystemUtils.AUDIO_AFFINITY) && (responseCode == VolumeResult.RESULT_OK)) {
				//Nothing to do here.
			} else
			if (responseCode == VolumeResult.RESULT_USER_ADJUSTED) {	
				//Nothing to do here.
			} else
			if (responseCode == VolumeResult.RESULT_MEDIA_ADJUSTED) {	
				// product is unavailable.  show a dialog with info.
				showDialog(PRODUCT_NOT_AVAILABLE_DIALOG);
			}
		}
	}

	/**
	 * Uses TAG as the name reported for this screen.
	 */
	@Override
	public String getTrackingName() {
		return TAG;
	}
}
