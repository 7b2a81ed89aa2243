package com.valreVel.androidPlayer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The tap-to-share screen. NfcHelper opens it with this device's offer (SHARE_FILE: send it) or
 * with the peer's offer read from NFC (NDEF_DISCOVERED: fetch the peer's file, and send this
 * device's own offer if it has one); ShareService opens it to have Bluetooth switched on
 * (BT_REQUEST) and from its notification. It shows the state ShareService publishes through
 * ValreVelApplication and can cancel the transfer.
 */
public class ShareActivity extends Activity implements ValreVelApplication.ShareProgressListener {
	private final static String TAG = "ShareActivity";

	static final String ACTION_BT_REQUEST = "com.valreVel.androidPlayer.BT_REQUEST";
	static final String ACTION_BT_REQUEST_COMPLETE = "com.valreVel.androidPlayer.BT_REQUEST_COMPLETE";
	static final String OFFER_MIME_TYPE = "application/valrevel-taptoshare";

	private static final int REQUEST_ENABLE_BT = 1;

	private TextView mSendView;
	private ProgressBar mSendProgress;
	private TextView mReceiveView;
	private ProgressBar mReceiveProgress;
	private View mCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_progress);
		mSendView = (TextView) findViewById(R.id.share_send_state);
		mSendProgress = (ProgressBar) findViewById(R.id.share_send_progress);
		mReceiveView = (TextView) findViewById(R.id.share_receive_state);
		mReceiveProgress = (ProgressBar) findViewById(R.id.share_receive_progress);
		mCancelButton = findViewById(R.id.share_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent(ShareService.ACTION_CANCEL_SHARE).setPackage(getPackageName()));
			}
		});
		findViewById(R.id.share_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ValreVelApplication app = (ValreVelApplication) getApplicationContext();
		app.setShareProgressListener(this);
		onShareProgress(app.getShareState());
		// A running ShareService answers with its current state.
		sendBroadcast(new Intent(ShareService.ACTION_ANNOUNCE_STATE).setPackage(getPackageName()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ValreVelApplication) getApplicationContext()).setShareProgressListener(null);
	}

	private void handleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (action == null)
			return;
		Log.d(TAG, "handling " + action);
		if (ShareService.ACTION_SHARE_FILE.equals(action)) {
			Intent send = new Intent(intent);
			send.setClass(this, ShareService.class);
			startService(send);
		} else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Intent receive = receiveIntent(intent);
			if (receive != null)
				startService(receive);
		} else if (ACTION_BT_REQUEST.equals(action)) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	/**
	 * The RECEIVE_SHARED intent for ShareService made from the peer's offer (the first record of the
	 * first NDEF message, JSON), carrying on this device's own offer (mymediaid, mynicename,
	 * mytoken); null when the tag holds no offer.
	 */
	private Intent receiveIntent(Intent tap) {
		Parcelable[] messages = tap.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null || messages.length == 0 || !(messages[0] instanceof NdefMessage))
			return null;
		NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
		if (records.length == 0 || records[0].getTnf() != NdefRecord.TNF_MIME_MEDIA
				|| !OFFER_MIME_TYPE.equals(new String(records[0].getType(), Charset.forName("UTF-8"))))
			return null;
		try {
			JSONObject offer = new JSONObject(new String(records[0].getPayload(), Charset.forName("UTF-8")));
			if (!"offer".equals(offer.optString("action")))
				return null;
			Intent receive = new Intent(this, ShareService.class);
			receive.setAction(ShareService.ACTION_RECEIVE_SHARED_FILE);
			receive.putExtra("token", offer.optString("token", null));
			receive.putExtra("filename", offer.optString("filename", null));
			receive.putExtra("type", offer.optString("type", null));
			receive.putExtra("addr", offer.optString("addr", null));
			receive.putExtra("btmac", offer.optString("btmac", null));
			receive.putExtra("bssid", offer.optString("bssid", null));
			receive.putExtra("nicename", offer.optString("nicename", null));
			receive.putExtra("size", offer.optLong("size", -1));
			receive.putExtra("mymediaid", tap.getLongExtra("mymediaid", -1));
			receive.putExtra("mynicename", tap.getStringExtra("mynicename"));
			receive.putExtra("mytoken", tap.getStringExtra("mytoken"));
			return receive;
		} catch (JSONException e) {
			Log.d(TAG, "Not an offer", e);
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			// ShareService waits for this whether or not Bluetooth was switched on.
			sendBroadcast(new Intent(ACTION_BT_REQUEST_COMPLETE).setPackage(getPackageName()));
		}
	}

	@Override
	public void onShareProgress(ShareService.State state) {
		if (state == null) {
			showLine(mSendView, mSendProgress, ShareService.State.NOT, 0, R.string.share_sending, R.string.share_sent, state);
			showLine(mReceiveView, mReceiveProgress, ShareService.State.NOT, 0, R.string.share_receiving, R.string.share_received, state);
			mCancelButton.setEnabled(false);
			return;
		}
		showLine(mSendView, mSendProgress, state.send_state, state.send_progress, R.string.share_sending, R.string.share_sent, state);
		showLine(mReceiveView, mReceiveProgress, state.receive_state, state.receive_progress, R.string.share_receiving, R.string.share_received, state);
		mCancelButton.setEnabled(isRunning(state.send_state) || isRunning(state.receive_state));
	}

	private static boolean isRunning(int s) {
		return s == ShareService.State.PREPARING || s == ShareService.State.PROGRESSING || s == ShareService.State.SCANNING;
	}

	private void showLine(TextView text, ProgressBar bar, int s, int progress, int running, int done, ShareService.State state) {
		if (s == ShareService.State.NOT) {
			text.setVisibility(View.GONE);
			bar.setVisibility(View.GONE);
			return;
		}
		String line;
		switch (s) {
			case ShareService.State.PREPARING:
				line = getString(R.string.share_waiting);
				break;
			case ShareService.State.PROGRESSING:
				line = getString(running);
				if (state.method == ShareService.State.METHOD_BT)
					line += " " + getString(R.string.share_over_bluetooth);
				else if (state.method == ShareService.State.METHOD_WIFI)
					line += " " + getString(R.string.share_over_wifi);
				break;
			case ShareService.State.SCANNING:
				line = getString(R.string.share_adding_to_library);
				break;
			case ShareService.State.SUCCEEDED:
				line = getString(done);
				break;
			default:
				line = getString(state.canceled ? R.string.share_canceled : R.string.share_failed);
				break;
		}
		text.setText(line);
		text.setVisibility(View.VISIBLE);
		bar.setVisibility(s == ShareService.State.PROGRESSING ? View.VISIBLE : View.GONE);
		bar.setProgress(progress);
	}
}
