/*
 * Publishes either the track that is playing or a chosen video as an NFC foreground push message,
 * and opens ShareActivity once a peer is reached. offerAudioFiles starts everything: it registers
 * for the player's track and play-state broadcasts, pushes an offer for the current track, and
 * listens for NFC link-state broadcasts. cleanup undoes those registrations. Each offer is a
 * three-record NDEF message led by a JSON offer with a fresh random token, and its details are
 * also copied onto the shared mShareActivityIntent. ShareActivity starts either three seconds
 * after a link activation, through startSender, or at once from maybeStartSharing on an NDEF tap,
 * which cancels the pending delayed start.
 */
package com.valreVel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.util.Log;

import com.valreVel.androidPlayer.ValreVelApplication;
import com.valreVel.androidPlayer.ShareActivity;
import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcHelper {
    private final static String TAG = "NfcHelper";

    /**
     * Null when the device has no NFC adapter; the offer and cleanup paths test it and skip all
     * NFC work in that case.
     */
    NfcAdapter mAdapter = null;
    private boolean receiverRegistered = false;
    private boolean mMediaChangeReceiverRegistered = false;
    Intent mShareActivityIntent = null;
    String myToken;
    /**
     * The value -1 means nothing is offered. newOfferRecord sets this field, and offerAudioFile
     * resets it to -1 when playback stops. Both the link receiver and startSender refuse to start
     * sharing while it is -1.
     */
    long mMediaId;
    String mNiceName;

    static long mCurrentVideoId = -1;
    
    /**
     * Assigned in the link receiver's instance initializer, so it exists once the helper is
     * constructed and posts to the constructing thread's looper.
     */
    Handler handler;

    /**
     * Runs from the delayed post. It stamps this side's media id, nice name and token onto the
     * share intent and opens ShareActivity. It does nothing if offering was switched off or
     * nothing is offered. Either way it clears starting, so a later link activation can schedule
     * it again.
     */
    Runnable startSender = new Runnable() {
	@Override
	public void run() {
	    if (!offering || mMediaId == -1) {
		starting = false;
		return;
	    }
	    mShareActivityIntent.putExtra("mymediaid", mMediaId);
	    mShareActivityIntent.putExtra("mynicename", mNiceName);
	    mShareActivityIntent.putExtra("mytoken", myToken);
	    mOwner.startActivity(mShareActivityIntent);
	    // Drops any further queued copy, so one link activation opens the activity at most once.
	    handler.removeCallbacks(startSender);
	    starting = false;
	}
    };

    /**
     * Set while a delayed startSender is pending, so repeated link-activated broadcasts do not
     * queue several starts.
     */
    boolean starting = false;
    
    BroadcastReceiver mNfcLinkActivityReceiver = new BroadcastReceiver() {
	{
	    handler = new Handler();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (null == intent)
		return;
	    String action = intent.getAction();
	    Log.d(TAG, "Received message: " + action);
	    if (action.equals("android.nfc.action.LLCP_LINK_STATE_CHANGED")) {
		int state = intent.getIntExtra("android.nfc.extra.LLCP_LINK_STATE", -1);
		Log.d(TAG, "Link state: " + state);
		// state 0: link activated
		if (state == 0 &&
			!starting && mMediaId != -1) {
		    Log.d(TAG, "Starting Nfc sender in 3s");
		    starting = true;
		    // A tap handled by maybeStartSharing within these 3000 ms cancels this post and starts
		    // sharing directly instead.
		    handler.postDelayed(startSender,3000);
		} 
	    }
	}
    };

    Activity mOwner = null;

    /**
     * Guards offering between cleanup and the media-change receiver, so a broadcast that arrives
     * during cleanup cannot push a new offer after offering is cleared.
     */
    Object offerLock = new Object();
    
    public NfcHelper(Activity owner) {
	// Built once and reused. Every offer overwrites its extras, so it always describes the most
	// recent offer when startSender launches it.
	mShareActivityIntent = new Intent(owner.getApplicationContext(), ShareActivity.class);
	mShareActivityIntent.setAction("com.valreVel.action.SHARE_FILE");
	InetAddress addr = NetUtils.getWifiAddress(owner);
	mAdapter = NfcAdapter.getDefaultAdapter(owner);
	if (addr != null)
	    mAddress = addr.getHostAddress();
	mOwner = owner;
    }

    public void cancelStartSender() {
	starting = false;
	Log.d(TAG, "Canceled sender!");
	handler.removeCallbacks(startSender);
    }

    String mAddress = null;
    
    /**
     * Stores the offered id and name in the fields read by startSender and maybeStartSharing, and
     * mints a new UUID token on every call. The Wi-Fi BSSID and address are best effort: if the
     * lookup throws, they are simply absent from the offer.
     */
    private android.nfc.NdefRecord newOfferRecord(long mediaid, long size, String audioTrackFn, String filename, String nicename) {
	mMediaId = mediaid;
	mNiceName = nicename;
	JSONObject offer = new JSONObject();
	myToken = UUID.randomUUID().toString();
	try {
	    WifiManager wifi = (WifiManager) mOwner.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifi.getConnectionInfo();
	    String bssid = wifiInfo.getBSSID();
	    offer.put("bssid", bssid);
	    
	    InetAddress addr = NetUtils.getWifiAddress(mOwner);
	    if (addr != null) {
		String address = addr.getHostAddress();
		Log.d(TAG, "nfc sending address: " + address);
		offer.put("addr", address);
		mShareActivityIntent.putExtra("addr", address);
	    }
	}catch(Exception ex) {
	    Log.d(TAG, "Unable to get current bssid: ", ex);
	}

	String jsonString = null;
	
	// The Bluetooth address is read from the cached preference first. Only when that is missing is
	// it taken from the adapter and saved, so later offers reuse the stored value.
	String btmac = PrefUtils.getStringPrefCached(mOwner, "btmac", null);
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	if (btmac == null && mBluetoothAdapter != null) {
	    btmac = mBluetoothAdapter.getAddress();
	    Log.d(TAG, "Got address: " + btmac);
	    PrefUtils.setStringPref(mOwner, "btmac", btmac);
	}
	if (btmac == null)
	    Log.d(TAG, "Couldn't get bt address");
	
	try {
	    offer.put("action", "offer");
	    offer.put("mediaid", mediaid);
	    offer.put("size", size);
	    offer.put("filename", filename);
	    offer.put("type", audioTrackFn);
	    offer.put("token", myToken);
	    // With org.json, putting a null value removes the key, so an unknown Bluetooth address
	    // leaves "btmac" out of the JSON.
	    offer.put("btmac", btmac);
	    offer.put("nicename", nicename);
	    mShareActivityIntent.putExtra("btmac", btmac);
	    mShareActivityIntent.putExtra("filename", filename);
	    mShareActivityIntent.putExtra("nicename", nicename);
	    mShareActivityIntent.putExtra("size", size);
	    mShareActivityIntent.putExtra("mediaid", mediaid);
		
	    jsonString = offer.toString();
	}catch (JSONException e) {
	    Log.d(TAG, "Problem encoding JSON offer");
	}

	byte[] data = jsonString.getBytes(Charset.forName("UTF-8"));
	String mime = "application/valrevel-taptoshare";
	byte[] type = mime.getBytes(Charset.forName("UTF-8"));
	Log.d(TAG, "Sending TNF_MIME_MEDIA");
	// A MIME-typed record: the type field holds the MIME string's bytes, the id is empty, and the
	// payload is the UTF-8 JSON offer.
	return new android.nfc.NdefRecord(android.nfc.NdefRecord.TNF_MIME_MEDIA,type,
		new byte[0],data);
    }

    private android.nfc.NdefRecord marketLinkMessage() {
	String text = "    Click below to get valreVel from the Android Market";

	// A well-known text record carrying the plain message bytes as its payload.
	return (new android.nfc.NdefRecord(android.nfc.NdefRecord.TNF_WELL_KNOWN, android.nfc.NdefRecord.RTD_TEXT,
                new byte[0], text.getBytes(Charset.forName("UTF-8"))));
    }

    private android.nfc.NdefRecord marketLinkRecord() {
	String link = "market://details?id=com.valreVel.androidPlayer";
	// An absolute-URI record: the store link is both the type and the payload.
	return new android.nfc.NdefRecord(android.nfc.NdefRecord.TNF_ABSOLUTE_URI,
		link.getBytes(Charset.forName("UTF-8")), new byte[0],
		link.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns the "Size" column of the media row for trackid, or -1 when the query yields no
     * cursor or no rows. The cursor is closed on every path.
     */
    private long getFileSize(long trackid) {
	Cursor mediaCursor = null;
	try {
	    mediaCursor = mOwner.getContentResolver().query(
		    Uri.withAppendedPath(
			    DtMediaStore.Media.CONTENT_URI,
			    String.valueOf(trackid)),
				    new String[] {
		    "Size"
	    }, null, null, null);

	    if (mediaCursor == null || mediaCursor.getCount() <= 0)
		return -1;
	    mediaCursor.moveToFirst();
	    long result = mediaCursor.getLong(0);
	    return result;
	}finally {
	    if (mediaCursor != null)
		mediaCursor.close();
	}
    }

    /**
     * Returns the last path segment of the row's LocalPath, so "/sdcard/Music/a.mp3" gives
     * "a.mp3"; returns null when there is no matching row.
     */
    private String getTrackFileName(long audioId) {
	String trackName = null;
	Cursor mediaCursor = null;
	try {
	    mediaCursor = mOwner.getContentResolver().query(
		    Uri.withAppendedPath(
			    DtMediaStore.Media.CONTENT_URI,
			    String.valueOf(audioId)),
				    new String[] {
		    "LocalPath AS Location"
	    }, null, null, null);
	    if (mediaCursor == null || mediaCursor.getCount() <= 0)
		return trackName;
	    mediaCursor.moveToFirst();
	    trackName = mediaCursor.getString(0);
	    String[] elements = trackName.split(File.separator);
	    if (elements == null)
		return trackName;
	    trackName = elements[elements.length - 1];
	}finally {
	    if (mediaCursor != null)
		mediaCursor.close();
	}
	return trackName;
    }

    /**
     * Sets offering and registers the media receiver before the first offer, so later track or
     * play-state changes re-offer. The link receiver is registered at most once across calls,
     * tracked by receiverRegistered.
     */
    public void offerAudioFiles() {
    	if (mAdapter != null) {
    	    offering = true;
    	    IntentFilter iFilter = new IntentFilter("com.valreVel.androidPlayer.metachanged");
		    iFilter.addAction("com.valreVel.androidPlayer.playstatechanged");
		    mOwner.registerReceiver(mMediaChangeReceiver, iFilter);
		    mMediaChangeReceiverRegistered = true;
	    	offerAudioFile();
	    	if (!receiverRegistered) {
	    		IntentFilter filter = new IntentFilter();
		    	filter.addAction("android.nfc.action.LLCP_LINK_STATE_CHANGED");
		
		    	filter.addAction("android.nfc.action.RF_FIELD_ON_DETECTED");
		    	filter.addAction("android.nfc.action.RF_FIELD_OFF_DETECTED");
		    	filter.addAction("android.nfc.action.TRANSACTION_DETECTED");
		    	
			    mOwner.registerReceiver(mNfcLinkActivityReceiver, filter);
			    receiverRegistered = true;
	    	}
		
			// With FLAG_ACTIVITY_SINGLE_TOP, NFC intents reach the already running owner activity.
			// The null filters and tech lists ask for every tag to be dispatched to it.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					mOwner, 0, new Intent(mOwner, mOwner.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				
			Log.d(TAG, "enableForegroundDispatch " + mOwner + ", " + pendingIntent);
			
			mAdapter.enableForegroundDispatch(mOwner, pendingIntent, null, null);
    	}
    }
    
    /**
     * Re-offers on every metadata or play-state broadcast. Synchronizing on the receiver lets
     * cleanup wait for a running onReceive before unregistering it.
     */
    BroadcastReceiver mMediaChangeReceiver = new BroadcastReceiver() {
    	@Override
    	public synchronized void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.valreVel.androidPlayer.metachanged".equals(action) ||
    			"com.valreVel.androidPlayer.playstatechanged".equals(action)) {
    			synchronized(offerLock) {
    				if (offering)
    					offerAudioFile();
    			}
    		}
    	}
    };
    
    boolean offering = false;
    
    /**
     * When playback stops, it withdraws the push and marks nothing as offered. Only while playing
     * with a known track does it build a fresh offer, so each track change gets a new token.
     */
    private void offerAudioFile() {
    	if (mAdapter != null) {
    		if (!ValreVelApplication.isPlaying()) {
        	    if (mMediaId != -1) {
        	    	Log.d(TAG, "not playing, disabling ndef push");
        	    	mAdapter.disableForegroundNdefPush(mOwner);
        	    	mMediaId = -1;
        	    }
        	}
        	else {
        	    long trackId = ValreVelApplication.getCurrentAudioId();
        	    String nicename = ValreVelApplication.getCurrentTrackName();
        	    if (trackId != -1) {
        	    	offerFile("audio", trackId, getFileSize(trackId), getTrackFileName(trackId), nicename);
        	    }
        	}
    	}
    }
    
    /**
     * Uses the last path segment as both file name and nice name, and the file's length on disk as
     * the size. For example, "/mnt/sdcard/v.mp4" yields "v.mp4".
     */
    public void offerVideoFile(long posId, String path) {
    	offering = true;
    	if (posId != -1 && path != null) {
    		String fileName = path.substring(12);
			String[] elements = path.split(File.separator);
			if (elements != null)
			    fileName = elements[elements.length - 1];
    		offerFile("video", posId, new File(path).length(), fileName, fileName);
    	}
    }
    
    private void offerFile(String type, long posId, long size, String filename, String nicename) {
    	if (mAdapter != null) {
    		// Record order: the JSON offer first, then the text message, then the store link.
    		android.nfc.NdefMessage msg = new android.nfc.NdefMessage(new android.nfc.NdefRecord[] {
	    			newOfferRecord(posId, size, type, filename, nicename),
	    			marketLinkMessage(),
	    			marketLinkRecord()
	    		});
       	    mAdapter.enableForegroundNdefPush(mOwner, msg);
        }
   }

    /**
     * Clears offering under offerLock before anything else, so a concurrent media broadcast cannot
     * push a new offer once the push has been disabled here. Each receiver is unregistered only if
     * its flag shows it is registered.
     */
    public void cleanup() {
    	synchronized(offerLock) {
    		offering = false;
    	}
		if (mAdapter != null) {
		    Log.d(TAG, "Disable NFC push");
		    synchronized(mMediaChangeReceiver) {
		    	if (mMediaChangeReceiverRegistered) {
		    		mOwner.unregisterReceiver(mMediaChangeReceiver);
		    		mMediaChangeReceiverRegistered = false;
		    	}
		    }
		    mAdapter.disableForegroundNdefPush(mOwner);
		    if (receiverRegistered) {
			    mOwner.unregisterReceiver(mNfcLinkActivityReceiver);
			    receiverRegistered = false;
		    }
		}
    }

    /**
     * Acts only on ACTION_NDEF_DISCOVERED. It cancels any delayed start and forwards the incoming
     * intent, still carrying the peer's NDEF data, to ShareActivity with this side's id, name and
     * token added.
     */
    public void maybeStartSharing(Intent intent) {
	    if (intent == null || intent.getAction() == null)
		return;
	    Log.d(TAG, "Checking to see if we should start.... " + intent.getAction());
	    if (intent.getAction().equals(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED)) {
		    // got a tap
	    	cancelStartSender();
		    Log.d(TAG, "Putting media id as mymediaid " + mMediaId);
		    intent.putExtra("mymediaid", mMediaId);
		    intent.putExtra("mynicename", mNiceName);
		    intent.putExtra("mytoken", myToken);
		    intent.setClass(mOwner.getApplicationContext(), ShareActivity.class);
		    mOwner.startActivity(intent);
	    }
    }
}
