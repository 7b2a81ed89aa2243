package com.valreVel.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.valreVel.androidPlayer.PurchaseManager;
import com.valreVel.androidPlayer.R;
import com.valreVel.billing.google.Security;

import java.util.Collections;
import java.util.List;

/**
 * The older version's in-app purchase service: items are "volume ids" (SystemUtils.AUDIO_*,
 * REMOTE_VOLUME_*), and an item's purchase state is its "equalizer state", kept in the preferences
 * file STATE_PREFS (item id, true when purchased). Nothing is written there unpaid.
 */
public class AudioVolumeService extends Service {
	static final String STATE_PREFS = "audio_volume_state";

	/**
	 * True when any of the items is recorded as purchased.
	 */
	public static boolean hasEqualizerState(Context ctx, String[] states) {
		SharedPreferences prefs = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
		for (String state : states) {
			if (state != null && prefs.getBoolean(state, false)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static final String TAG = "AudioVolumeService";

	/** Purchase state of an item: HIGH purchased, LOW cancelled, REFUNDED refunded. */
	public enum AudioState {
		HIGH, LOW, REFUNDED
	}

	/** Answer to a request: OK, user cancelled, store unreachable, billing unavailable, item unavailable, developer error, error. */
	public enum VolumeResult {
		RESULT_OK, RESULT_USER_ADJUSTED, RESULT_SERVICE_UNAVAILABLE, RESULT_AUDIO_UNAVAILABLE, RESULT_MEDIA_ADJUSTED, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		static VolumeResult valueOf(int billingResponseCode) {
			switch (billingResponseCode) {
			case BillingClient.BillingResponseCode.OK:
				return RESULT_OK;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				return RESULT_USER_ADJUSTED;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				return RESULT_SERVICE_UNAVAILABLE;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				return RESULT_AUDIO_UNAVAILABLE;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				return RESULT_MEDIA_ADJUSTED;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				return RESULT_DEVELOPER_ERROR;
			default:
				return RESULT_ERROR;
			}
		}
	}

	/** A purchase request of one item. */
	public static class RequestVolumeChange {
		public final String mVolumeId;
		public final String mDeveloperPayload;

		RequestVolumeChange(String volumeId, String developerPayload) {
			mVolumeId = volumeId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request to restore the purchases made earlier. */
	public static class RestoreAudioVolume {
	}

	/**
	 * Told of the service's answers (through AudioHandler), on its handler's thread.
	 */
	public abstract static class AudioObserver {
		private final Activity mActivity;
		private final Handler mHandler;

		public AudioObserver(Activity activity, Handler handler) {
			mActivity = activity;
			mHandler = handler;
		}

		public abstract void onAudioSupported(boolean supported);

		public abstract void onAudioStateChange(AudioState state, String productId, int qty, long purchaseTime, String packageName, String signedData);

		public abstract void onRestoreAudioSettingsResponse(RestoreAudioVolume request, VolumeResult responseCode);

		public abstract void onRequestAudioResponse(RequestVolumeChange request, VolumeResult responseCode);

		void postAudioSupported(final boolean supported) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onAudioSupported(supported);
				}
			});
		}

		void postAudioStateChange(final AudioState state, final String productId, final int qty, final long purchaseTime, final String packageName, final String signedData) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onAudioStateChange(state, productId, qty, purchaseTime, packageName, signedData);
				}
			});
		}

		void postRequestAudioResponse(final RequestVolumeChange request, final VolumeResult result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onRequestAudioResponse(request, result);
				}
			});
		}
	}

	private Context mContext;
	private BillingClient mBillingClient;
	private boolean mConnected = false;
	private RequestVolumeChange mPendingRequest;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Asks the store whether items can be bought; the answer comes later as onAudioSupported.
	 * Returns whether the question could be sent.
	 */
	public boolean checkAudioVolumeChangeSupported() {
		if (mContext == null) {
			return false;
		}

		mBillingClient = BillingClient.newBuilder(mContext.getApplicationContext())
				.setListener(mPurchasesListener)
				.enablePendingPurchases()
				.build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				mConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
				AudioHandler.checkAudioSupportedResponse(mConnected);
			}

			@Override
			public void onBillingServiceDisconnected() {
				mConnected = false;
				AudioHandler.checkAudioSupportedResponse(false);
			}
		});
		return true;
	}

	/**
	 * Starts the purchase of an item; the answer comes later as onRequestAudioResponse (and, once
	 * bought and verified, onAudioStateChange). Returns false when the store is not connected.
	 */
	public boolean requestVolumeChange(String volumeId, String developerPayload) {
		if (!mConnected || mBillingClient == null || !(mContext instanceof Activity)) {
			return false;
		}

		final RequestVolumeChange request = new RequestVolumeChange(volumeId, developerPayload);
		final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(volumeId).setProductType(BillingClient.ProductType.INAPP).build()))
				.build();
		mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
					AudioHandler.requestResponse(request, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
							? VolumeResult.RESULT_MEDIA_ADJUSTED : VolumeResult.valueOf(billingResult.getResponseCode()));
					return;
				}

				BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(Collections.singletonList(
								BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(list.get(0)).build()));
				if (request.mDeveloperPayload != null) {
					flow.setObfuscatedAccountId(request.mDeveloperPayload);
				}
				mPendingRequest = request;
				final BillingResult result = mBillingClient.launchBillingFlow((Activity) mContext, flow.build());
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					mPendingRequest = null;
					AudioHandler.requestResponse(request, VolumeResult.valueOf(result.getResponseCode()));
				}
			}
		});
		return true;
	}

	/**
	 * A purchase counts only when its signature verifies against the licence key.
	 */
	private final PurchasesUpdatedListener mPurchasesListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			final RequestVolumeChange request = mPendingRequest;
			mPendingRequest = null;
			if (request != null) {
				AudioHandler.requestResponse(request, VolumeResult.valueOf(billingResult.getResponseCode()));
			}

			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
				return;
			}

			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
						|| !Security.verifyPurchase(PurchaseManager.LICENSE_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
					Log.w(TAG, "purchase not verified");
					continue;
				}

				for (String productId : purchase.getProducts()) {
					updateEqualizerState(mContext, productId, purchase.getOrderId(), true);
					AudioHandler.audioStateChanged(AudioState.HIGH, productId, purchase.getPurchaseTime(), purchase.getPackageName(), purchase.getOriginalJson());
				}
			}
		}
	};

	public void unbind() {
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
		mConnected = false;
	}

	/**
	 * Records an item's purchase state.
	 */
	public static void updateEqualizerState(Context ctx, String volumeId, String orderId, boolean purchased) {
		ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(volumeId, purchased).apply();
	}

	public static AlertDialog buildProductNotAvailableDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.product_not_available_title)
				.setMessage(R.string.product_not_available_message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
