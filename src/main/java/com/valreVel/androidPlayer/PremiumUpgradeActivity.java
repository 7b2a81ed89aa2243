package com.valreVel.androidPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valreVel.audio.AudioHandler;
import com.valreVel.audio.AudioVolumeService;
import com.valreVel.audio.AudioVolumeService.AudioObserver;
import com.valreVel.audio.AudioVolumeService.AudioState;
import com.valreVel.audio.AudioVolumeService.RequestVolumeChange;
import com.valreVel.audio.AudioVolumeService.RestoreAudioVolume;
import com.valreVel.audio.AudioVolumeService.VolumeResult;
import com.valreVel.util.SystemUtils;

/**
 * The premium items still to buy (AirSync, album artwork, or both), each with its price; a tap
 * buys it through AudioVolumeService. Once bought, AirSync goes on to the welcome screen with the
 * caller's return location ("returnLocationExtra").
 */
public class PremiumUpgradeActivity extends BaseActivity {
	private static final String TAG = "PremiumUpgradeActivity";

	private AudioVolumeService mAudioVolumeService;
	private UpgradeAudioObserver mObserver;
	private boolean mVolumeChangeSupported = true;

	/**
	 * The list price of an item, or null for an unknown one.
	 */
	public static String priceForProduct(String productId) {
		if (SystemUtils.REMOTE_VOLUME_HIGH.equals(productId)) {
			return "$5.99";
		} else if (SystemUtils.REMOTE_VOLUME_LOW.equals(productId)) {
			return "$4.99";
		} else if (SystemUtils.AUDIO_AFFINITY_LOW.equals(productId)) {
			return "$1.99";
		}
		return null;
	}

	/**
	 * True while AirSync or album artwork is still to buy.
	 */
	public static boolean canUserBuyMoreItems(Context context) {
		return !SettingsUtils.isPreferenceSaved(context) || !SettingsUtils.getDuckVolumePref(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getApplicationContext();

		final ScrollView scroll = new ScrollView(this);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(layout);
		setContentView(scroll);

		final TextView title = new TextView(this);
		title.setTextAppearance(android.R.style.TextAppearance_Large);
		title.setText(R.string.add_features);
		layout.addView(title);

		final boolean airsync = !SettingsUtils.isPreferenceSaved(context);
		final boolean artwork = !SettingsUtils.getDuckVolumePref(context);
		if (airsync && artwork) {
			addOffer(layout, R.string.upsell_title_both, R.string.upsell_message_both, SystemUtils.REMOTE_VOLUME_HIGH);
		}
		if (airsync) {
			addOffer(layout, R.string.upsell_title_airsync, R.string.upsell_message_airsync, SystemUtils.REMOTE_VOLUME_LOW);
		}
		if (artwork) {
			addOffer(layout, R.string.upsell_title_artwork, R.string.upsell_message_artwork, SystemUtils.AUDIO_AFFINITY_LOW);
		}

		mAudioVolumeService = new AudioVolumeService();
		mAudioVolumeService.setContext(this);
		mObserver = new UpgradeAudioObserver(new Handler());
		AudioHandler.register(mObserver);
		if (!mAudioVolumeService.checkAudioVolumeChangeSupported()) {
			mVolumeChangeSupported = false;
		}
	}

	private void addOffer(LinearLayout layout, int titleId, int messageId, final String productId) {
		final TextView message = new TextView(this);
		message.setText(messageId);
		layout.addView(message);

		final Button buy = new Button(this);
		buy.setText(getString(titleId) + " \u2013 " + priceForProduct(productId));
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase(productId);
			}
		});
		layout.addView(buy);
	}

	private void purchase(String productId) {
		if (!mVolumeChangeSupported || !mAudioVolumeService.requestVolumeChange(productId, null)) {
			Log.v(TAG, "AudioVolume not supported.");
			MediaPlaybackActivity.buildNonAudioVolumeDialog(this).show();
		}
	}

	@Override
	public void onDestroy() {
		if (mAudioVolumeService != null) {
			AudioHandler.unregister(mObserver);
			mAudioVolumeService.unbind();
			mAudioVolumeService = null;
		}
		super.onDestroy();
	}

	private class UpgradeAudioObserver extends AudioObserver {
		UpgradeAudioObserver(Handler handler) {
			super(PremiumUpgradeActivity.this, handler);
		}

		@Override
		public void onAudioSupported(boolean supported) {
			mVolumeChangeSupported = supported;
		}

		@Override
		public void onAudioStateChange(AudioState state, String productId, int qty, long purchaseTime, String packageName, String signedData) {
			if (state != AudioState.HIGH) {
				return;
			}

			if (productId.contains(SystemUtils.REMOTE_VOLUME)) {
				final Intent i = new Intent(PremiumUpgradeActivity.this, WelcomeToPremiumActivity.class);
				i.putExtra("returnLocationExtra", getIntent().getStringExtra("returnLocationExtra"));
				startActivity(i);
			}
			finish();
		}

		@Override
		public void onRestoreAudioSettingsResponse(RestoreAudioVolume request, VolumeResult responseCode) {
		}

		@Override
		public void onRequestAudioResponse(RequestVolumeChange request, VolumeResult responseCode) {
			if (responseCode == VolumeResult.RESULT_MEDIA_ADJUSTED) {
				AudioVolumeService.buildProductNotAvailableDialog(PremiumUpgradeActivity.this).show();
			}
		}
	}

	@Override
	public String getTrackingName() {
		return TAG;
	}
}
