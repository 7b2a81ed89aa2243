/*
 * Moves one media file between two devices. A send listens on a TCP server socket and a Bluetooth
 * RFCOMM server at the same time. A receive first tries TCP to the peer's address and falls back
 * to Bluetooth. Each handled intent may start a SendThread that runs both listeners in parallel,
 * while the intent's own thread does the receive. Both directions copy in 4096-byte chunks, share
 * one State object and push it to the application through publishProgress after each change. A
 * broadcast receiver lets other components ask for a state announcement, cancel by closing the
 * open sockets, or release the gate that blocks while Bluetooth is being switched on.
 */
package com.valreVel.androidPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.DeviceUtils;
import com.valreVel.util.ForegroundIntentService;
import com.valreVel.util.PathUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Implements the scanner client so that a fully received file can be scanned and its new content
 * URI reported back through State.
 */
public class ShareService extends ForegroundIntentService implements MediaScannerConnection.MediaScannerConnectionClient {

	private final static String TAG = "ShareService";

	public static final String ACTION_SHARE_FILE = "com.valreVel.action.SHARE_FILE";
	public static final String ACTION_RECEIVE_SHARED_FILE = "com.valreVel.action.RECEIVE_SHARED";
	public static final String ACTION_ANNOUNCE_STATE = "com.valreVel.action.ANNOUNCE_STATE";
	public static final String ACTION_CANCEL_SHARE = "com.valreVel.action.CANCEL_SHARE";

	/**
	 * Held only during sendFile and receiveFile. onCreate makes it non-reference-counted, so one
	 * release ends it even when the send and receive copies both acquired it.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Each action is checked independently,
	 * and only the matching branch runs because the action strings differ.
	 */
	BroadcastReceiver updateRequestListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_ANNOUNCE_STATE.equals(action)) {
					publishProgress();
				}
				if ("com.valreVel.androidPlayer.BT_REQUEST_COMPLETE".equals(action)) {
					Log.d(TAG, "BT_EQUEST_COMPLETE");
					// Wakes a sender or receiver blocked in the second btgate.acquire after it
					// asked ShareActivity to enable Bluetooth.
					btgate.release();
				}
				// Closing the sockets makes blocked accept, connect or read calls throw
				// IOException, and closeAll's cancel flags stop the copy loops at their next
				// chunk.
				if (ACTION_CANCEL_SHARE.equals(action)) {
					state.canceled = true;
					Log.d(TAG, "STATE.canceled set to true " + state);
					Log.d(TAG, "CANCELING");
					closeAll();
				}
			}
		}
	};
	/**
	 * Which directions are active; showNotification combines them to pick the notification text
	 * and to decide when to leave the foreground.
	 */
	boolean sending = false;
	boolean receiving = false;

	/**
	 * Set by the first thread that asks for Bluetooth; later callers skip both the request and the
	 * wait.
	 */
	boolean requestedBt = false;

	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * One permit used as a gate: the requester takes it, then blocks on a second acquire until the
	 * BT_REQUEST_COMPLETE broadcast releases it.
	 */
	Semaphore btgate = new Semaphore(1);

	/**
	 * Set by sendFile when a copy ends without an IOException. Both sender threads share it, so
	 * either transport succeeding marks the whole send as succeeded.
	 */
	boolean success = false;

	/**
	 * Single mutable object shared by all threads and handed to the application on each
	 * publishProgress.
	 */
	State state = new State();

	public ShareService() {
		// Passes a null name to the superclass; the named constructor below forwards its argument
		// instead.
		super(null);
	}

	public ShareService(String name) {
		super(name);
	}

	public void onCreate() {
		super.onCreate();
		// publishProgress drops every update until this is set.
		app = (ValreVelApplication) getApplicationContext();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "ShareService");
		// Without this, every acquire would need its own matching release.
		mWakeLock.setReferenceCounted(false);
		IntentFilter f = new IntentFilter();
		f.addAction(ACTION_ANNOUNCE_STATE);
		f.addAction(ACTION_CANCEL_SHARE);
		f.addAction("com.valreVel.androidPlayer.BT_REQUEST_COMPLETE");
		registerReceiver(updateRequestListener, f);
	}

	private static final int SENDER_NOTIFICATION_ID = 31337;
	private static final int RECEIVER_NOTIFICATION_ID = 31338;
	// we use a single notification for the present time for all shares

	Notification status = new Notification();
	boolean started = false;
	/**
	 * Records whether the sending or receiving side is active. When neither is, it leaves the
	 * foreground state. Otherwise it rebuilds the notification: both active shows the combined
	 * message, and one active shows its own label with the given name.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(boolean showIt, int type, String name) {
		if (type == SENDER_NOTIFICATION_ID)
			sending = showIt;
		if (type == RECEIVER_NOTIFICATION_ID)
			receiving = showIt;
		Log.d(TAG, "Call showNotification: sending:" + sending + ", recving:" + receiving);
		if (!sending && !receiving) {
			// stop it
			started = false;
			stopForegroundCompat(type);
		} else {
			RemoteViews views;
			// Chooses a status-bar layout by device model and platform version. Every branch
			// provides the same view ids that are set below.
			if(DeviceUtils.isSamsungFascinate()) {
				views = new RemoteViews(getPackageName(),R.layout.samsung_fascinate_statusbar);
			} else if(DeviceUtils.isSamsungGalaxy()) {
				views = new RemoteViews(getPackageName(),R.layout.samsung_galaxy_statusbar);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				views = new RemoteViews(getPackageName(),R.layout.samsung_galaxy_statusbar);
			} else {
				views = new RemoteViews(getPackageName(),R.layout.statusbar);
			}
			views.setImageViewResource(R.id.icon, R.drawable.stat_notify_doubletap);
			views.setViewVisibility(R.id.artwork, View.GONE);
			if (sending && receiving) {
				views.setTextViewText(R.id.trackname,
						getResources().getString(R.string.share_notification_both));
				views.setTextViewText(R.id.artistalbum,
						getResources().getString(R.string.share_notification_both_message));
			}
			if (sending && !receiving) {
				views.setTextViewText(R.id.trackname,
						getResources().getString(R.string.share_notification_sending));
				views.setTextViewText(R.id.artistalbum, name);
			}
			if (!sending && receiving) {
				views.setTextViewText(R.id.trackname,
						getResources().getString(R.string.share_notification_receiving));
				views.setTextViewText(R.id.artistalbum, name);
			}
			status.contentView = views;
			status.flags |= Notification.FLAG_ONGOING_EVENT;
			status.icon = R.drawable.stat_notify_doubletap;
			Intent i = new Intent(this, ShareActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tapping the notification opens ShareActivity in a new task.
			status.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
			Log.d(TAG, "starting new foreground notification");
			if(!started) {
				startForeground(type, status);
			}
		}
	}

	/**
	 * Runnable that closes one Closeable when run, such as when posted as a delayed timeout. It
	 * drops its reference after a successful close, so a second run does nothing.
	 */
	static public class Closer implements Runnable {
		Closeable c;

		public Closer(Closeable c) {
			this.c = c;
		}

		public void run() {
			Log.d(TAG, "Closing BT socket due to manual timeout " + c);
			if (c != null) {
				try {
					c.close();
					c = null;
				} catch (IOException ex) {
					Log.d(TAG, "Failed");
				}
			}
		}
		
	}

	/**
	 * Accepts any of the four socket kinds the service uses. It ignores null and swallows
	 * IOException, so teardown can pass sockets that are already closed or were never opened.
	 */
	private void tryClose(Object s) {
		if(s==null) {
			Log.d(TAG, "s is null, return");
		} else
		try {
			if(s instanceof BluetoothServerSocket) {
				Log.d(TAG, "Closing bluetooth server socket");
				((BluetoothServerSocket) s).close();
			}
			if(s instanceof BluetoothSocket) {
				Log.d(TAG, "Closing bluetooth socket");
				Log.d(TAG, "remote device: " + ((BluetoothSocket)s).getRemoteDevice());
				((BluetoothSocket) s).close();
			}
			if(s instanceof Socket) {
				Log.d(TAG, "Closing socket");
				((Socket) s).close();
			}
			if(s instanceof ServerSocket) {
				Log.d(TAG, "Closing server socket");
				((ServerSocket) s).close();
			}
		} catch(IOException ex) {}
	}

	public void onDestroy() {
		// Released first because the lock is not reference-counted and would otherwise stay held
		// after the service is gone.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// Drops pending runnables, such as a posted Closer, so none run after destruction.
		handler.removeCallbacksAndMessages(null);
		Log.d(TAG, "Destroying service");
		unregisterReceiver(updateRequestListener);
		closeAll();
		super.onDestroy();
	}

	boolean wifiStarted = false;
	boolean cancelSend = false;
	boolean cancelReceive = false;
	
	/**
	 * Closing the listening and connected sockets unblocks threads waiting in accept, connect or
	 * read. The two flags stop sendFile and receiveFile at their next chunk, and nothing here
	 * lowers them again.
	 */
	private void closeAll() {
		Log.d(TAG, "closeAll closign btssocket");
		tryClose(btssocket);
		Log.d(TAG, "closeAll closign ssocket");
		tryClose(ssocket);
		Log.d(TAG, "closeAll closign socket");
		tryClose(socket);
		cancelSend = true;
		cancelReceive = true;
		Log.d(TAG, "closeAll closign rsocket");
		tryClose(rsocket);
	}

	/**
	 * Reads the peer's offer (token, file name, type, TCP address, Bluetooth MAC, size, BSSID) and
	 * this device's own media to send. A send runs on its own thread while this thread receives,
	 * and this method joins the sender before returning.
	 */
	protected void onHandleIntent(Intent intent) {
		String shareUUID = intent.getStringExtra("token");
		String fileName = intent.getStringExtra("filename");
		String type = intent.getStringExtra("type");
		String addr = intent.getStringExtra("addr");
		String btaddr = intent.getStringExtra("btmac");
		// -1 means no size was given; receiveFile then counts any byte total as complete, since
		// received >= -1 always holds.
		long size = intent.getLongExtra("size", -1);
		String niceName = intent.getStringExtra("nicename");
		String bssid = intent.getStringExtra("bssid");
		long myMediaId = intent.getLongExtra("mymediaid", -1);
		String myNiceName = intent.getStringExtra("mynicename");
		String myToken = intent.getStringExtra("mytoken");
		String action = intent.getAction();
		Log.d(TAG, "Share service is handling intent: " + action);
		Log.d(TAG, "Media is " + myMediaId + ", " + myNiceName);

		boolean tryBT = false;
		// Without a token the receive state is reported as NOT, but handling continues.
		if (shareUUID == null) {
			Log.d(TAG, "No share UUID");
			state.receive_state = State.NOT;
			publishProgress();
		}
		// A cancel intent marks the state and closes the sockets before anything new is started.
		if (action.equals(ACTION_CANCEL_SHARE)) {
			state.canceled = true;
			Log.d(TAG, "STATE.canceled set to true " + state);
			closeAll();
		}
		Thread sendThread = null;
		// -1 is the default when no media id was supplied, so a send starts only when this device
		// has something to offer.
		if (myMediaId != -1) {
			state.send_state = State.PREPARING;
			publishProgress();
			sendThread = new SendThread(myMediaId, myToken, myNiceName);
			sendThread.start();
		}
		if (action.equals(ACTION_RECEIVE_SHARED_FILE)) {
			state.receive_state = State.PREPARING;
			publishProgress();
			Log.d(TAG, "Receiving shared file: wifi");
			showNotification(true, RECEIVER_NOTIFICATION_ID, niceName);
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			String myBssid = wifiInfo.getBSSID();
			// WiFi is tried only when this device is on the same access point as the sender,
			// matched by the BSSID the sender supplied; otherwise Bluetooth is used directly.
			if (myBssid == null || !myBssid.equals(bssid)) {
				// not connected to wifi, or not the right one -> skip
				Log.d(TAG, "Bssid didn't match, skipping wifi attempt");
				tryBT = true;
			} else {
				if (!receiveWiFi(addr, fileName, size, shareUUID, type)) {
					tryBT = true;
				} else {
					// success
					publishProgress();
				}
			}
		}
		// Reached when WiFi was skipped or failed.
		if (tryBT) {
			Log.d(TAG, "Receiving shared file: bluetooth");
			if (mBluetoothAdapter.isEnabled()) {
				if (!receiveBT(btaddr, fileName, size, shareUUID, type)) {
					state.receive_state = State.FAILED;
				}
				publishProgress();
			} else {
				try {
					// Takes the permit, asks ShareActivity to enable Bluetooth, blocks until the
					// completion broadcast releases it, then returns the permit so the gate is
					// open again. Holding btgate's monitor makes a concurrent sendBT wait here
					// until the request ends.
					synchronized (btgate) {
						if (!requestedBt) {
							requestedBt = true;
							btgate.acquire();
							// not enabled - request it from the main activity
							Intent i = new Intent(this, ShareActivity.class);
							i.setAction("com.valreVel.androidPlayer.BT_REQUEST");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							Log.d(TAG, "Waiting for semaphore");
							btgate.acquire();
							btgate.release();
							Log.d(TAG, "Got semaphore");
						}
					}
				} catch (InterruptedException ex) {
					return;
				}
				// retry
				if (mBluetoothAdapter.isEnabled()) {
					if (!receiveBT(btaddr, fileName, size, shareUUID, type)) {
						state.receive_state = State.FAILED;
					}
				} else {
					// BT is not enabled
					state.receive_state = State.FAILED;
					publishProgress();
				}
			}
		}
		// Clears only the receiver flag; the notification stays while the sender is still active.
		showNotification(false, RECEIVER_NOTIFICATION_ID, null);
		if (sendThread != null) {
			try {
				sendThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs both transports for one outgoing file, then turns the shared success flag into the
	 * final send state once both have returned.
	 */
	class SendThread extends Thread {

		long mediaid = -1;
		String shareUUID = null;
		String name;
		
		public SendThread(long mediaid, String shareUUID, String name) {
			this.mediaid = mediaid;
			this.shareUUID = shareUUID;
			this.name = name;
		}
		@Override
		public void run() {
			showNotification(true, SENDER_NOTIFICATION_ID, name);
			// sendWiFi returns at once with a started thread. sendBT may first sleep five seconds
			// and wait for a Bluetooth enable request before it starts its own.
			Thread wt = sendWiFi(mediaid, shareUUID, name);
			Thread btt = sendBT(mediaid, shareUUID, name);

			try {
				Log.d(TAG, "Waiting for sender threads to finish: " + wt + ", " + btt);
				if(wt != null) {
					wt.join();
				}
				if(btt != null) {
					btt.join();
				}
			} catch (InterruptedException e) {
			}
			Log.d(TAG, "Threads finished: " + success);
			if (success) {
				state.send_state = ShareService.State.SUCCEEDED;
				publishProgress();
			} else {
				state.send_state = ShareService.State.FAILED;
				publishProgress();
			}
			showNotification(false, SENDER_NOTIFICATION_ID, name);
		}
	}

	/**
	 * A random UUID kept on the instance. The send and receive methods take the token as a
	 * parameter, and that parameter shadows this name.
	 */
	final UUID shareUUID = UUID.randomUUID();
	/**
	 * Service record name under which the Bluetooth server registers.
	 */
	String NAME = "DTtaptoshare";

	/**
	 * Starts a thread that waits up to 30 seconds for one RFCOMM connection on the token UUID and
	 * streams the file over it. When Bluetooth is off it sleeps five seconds first. If no WiFi
	 * connection arrived in that time, it asks for Bluetooth and returns null when the wait is
	 * interrupted or Bluetooth stays off.
	 */
	Thread sendBT(final long mediaid, final String shareUUID, final String name) {
		Thread t = null;
		
		if (!mBluetoothAdapter.isEnabled()) {
			Log.d(TAG,"No BT, returning");
			try {
				// give 5 seconds to see if Wifi works
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
			}

			if (!wifiStarted) {
				// nada! ask for bluetooth
				try {
					synchronized (btgate) {
						if (!requestedBt) {
							requestedBt = true;
							btgate.acquire();
							Intent i = new Intent(this, ShareActivity.class);
							i.setAction("com.valreVel.androidPlayer.BT_REQUEST");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							Log.d(TAG, "Waiting for seamphore");
							btgate.acquire();
							btgate.release();
							Log.d(TAG, "Got semaphore");
						}
					}
				} catch (InterruptedException ex) {
					return t;
				}
				if (!mBluetoothAdapter.isEnabled()) {
					return t;
				}
			}
		}

		t = new Thread() {
			public void run() {
				try {
					Looper.prepare();

					Log.d(TAG, "Waiting for connection on BT UUID " + shareUUID);
					// A null token cannot form a UUID, so the send is marked failed at once.
					if (shareUUID == null) {
						state.send_state = ShareService.State.FAILED;
						publishProgress();
						return;
					}
					btssocket = mBluetoothAdapter
							.listenUsingInsecureRfcommWithServiceRecord(NAME, UUID.fromString(shareUUID));
					// Blocks up to 30000 ms. A WiFi connection closes btssocket from the other
					// thread, which ends this accept with an IOException.
					btsocket = btssocket.accept(30 * 1000);
					Log.d(TAG,"CREATED btsocket");
					OutputStream os = btsocket.getOutputStream();
					// Only one receiver is served, so the listener is closed once a client
					// connects.
					btssocket.close();
					state.method = ShareService.State.METHOD_BT;
					publishProgress();
					sendFile(mediaid, os, "BT");
					Log.d(TAG, "closing btsocket in sender");
					tryClose(btsocket);
					publishProgress();
				} catch (IOException ex) {
					Log.d(TAG, "SEnder Failed to get connection via BT: ", ex);
				}
			}
		};
		
		t.start();
		return t;
	}

	/**
	 * Starts a thread that listens on TCP port 9969 for 15 seconds and accepts one connection. A
	 * timeout or socket error just ends the thread, leaving Bluetooth to carry the file.
	 */
	Thread sendWiFi(final long mediaid, final String shareUUID, final String name) {
		Thread t = new Thread() {
			public void run() {
				OutputStream os;
				try {
					ssocket = new ServerSocket(9969);
					ssocket.setSoTimeout(15 * 1000);
					Log.d(TAG, "Waiting for connection on " + "port 9969");
					socket = ssocket.accept();
					ssocket.close();
					os = socket.getOutputStream();
				} catch (IOException ex) {
					Log.i(TAG, "Didn't get a wifi connection", ex);
					return;
				}

				try {
					// Tells sendBT not to request Bluetooth and closes its listener, so WiFi takes
					// over once a connection arrives.
					wifiStarted = true;
					// WiFi started so kill BT server
					tryClose(btssocket);
					state.method = ShareService.State.METHOD_WIFI;
					publishProgress();
					// Read timeout of 15 s on the connected socket.
					socket.setSoTimeout(15 * 1000);
					sendFile(mediaid, os, "WiFi");
					socket.close();
				} catch (IOException e) {
					state.send_state = ShareService.State.FAILED;
				}
			}
		};
		t.start();
		return t;
	}

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that constructs
	 * the service.
	 */
	Handler handler = new Handler();
	/**
	 * Kept as fields rather than locals so closeAll can reach them from the receiver thread to
	 * cancel a transfer.
	 */
	BluetoothServerSocket btssocket = null;
	ServerSocket ssocket = null;
	Socket socket = null; 
	BluetoothSocket btsocket = null;
	Socket rsocket = null;
	BluetoothSocket btrsocket = null;

	/**
	 * The same State object is handed over each time, so the application always sees its current
	 * fields.
	 */
	void publishProgress() {
		if (app != null)
			app.publishShareProgress(state);
	}

	/**
	 * NOT through SCANNING are the codes for each direction's state, METHOD_* names the transport
	 * in use, and progress is in percent from 0 to 100. A received file passes PREPARING,
	 * PROGRESSING and SCANNING, then SUCCEEDED once the scanner reports back.
	 */
	static public class State {
		public static final int NOT = 0;
		public static final int PREPARING = 1;
		public static final int PROGRESSING = 2;
		public static final int SUCCEEDED = 3;
		public static final int FAILED = 4;
		public static final int SCANNING = 5;

		public static final int METHOD_BT = 0;
		public static final int METHOD_WIFI = 1;
		public static final int METHOD_UNKNOWN = 2;

		public int send_progress = 0;
		public int receive_progress = 0;
		public int send_state = NOT;
		public int receive_state = NOT;
		public int method = METHOD_UNKNOWN;
		public boolean canceled = false;
		public Uri shareUri = null;
	}

	ValreVelApplication app = null;

	/**
	 * Chunk size for every read and write in sendFile and receiveFile, on both transports.
	 */
	public static int BTBUFSIZE = 4096;

	/**
	 * Connects as an RFCOMM client to the sender's MAC on the token UUID, retrying for up to 30
	 * seconds, then hands the stream to receiveFile. Returns true once receiveFile has run,
	 * whatever its outcome. Returns false for a disabled adapter, a null address, a cancel, a
	 * timeout or a socket error.
	 */
	boolean receiveBT(String addr, String fileName, long size, String token, String type) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Log.d(TAG, "Bluetooth not enabled");
			return false;
		}
		if (addr == null) {
			Log.d(TAG, "Can't connect to null address");
			return false;
		}
		try {
			BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(addr);
			Log.d(TAG, "Creating bluetooth socket on " + token);
			// UUID.fromString throws IllegalArgumentException for a malformed token, as
			// getRemoteDevice does for a malformed address; both are caught below.
			btrsocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(token)
					);
			InputStream is;
			// keep retrying for at most 30 seconds
			long endAt = System.currentTimeMillis() + 30 * 1000;
			boolean connected = false;
			// Each failed attempt pauses one second, so an unreachable sender gets about 30
			// attempts, fewer when connect itself blocks for a while.
			while (System.currentTimeMillis() < endAt) {
				try {
					Log.d(TAG, "Try BT ");
					btrsocket.connect();
					connected = true;
					break;
				} catch (IOException ex) {
					// A cancel closes the sockets and sets this flag; checking it here ends the
					// retry loop early.
					if (state.canceled) {
						return false;
					}
					try {
						// wait 1 second
						Thread.sleep(1000);
					} catch (InterruptedException ex2) {
					}
					Log.d(TAG, "No connection. Try again", ex);
				}
			}
			if (state.canceled) {
				return false;
			}
			if (!connected) {
				Log.d(TAG, "Couldn't connect via BT");
				return false;
			}
			is = btrsocket.getInputStream();
			Log.d(TAG, "BT Receiving file... " + size);
			state.method = State.METHOD_BT;
			publishProgress();
			receiveFile(is, size, fileName, type, "BT");
			return true;
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "Failed to create BT socket", ex);
		} catch (IOException ex) {
			Log.d(TAG, "Failed receiving BT", ex);
		}
		publishProgress();
		return false;
	}

	/**
	 * Connects to the sender's TCP port 9969 with up to five attempts of 15 s each, pausing 2 s
	 * after each failure. Returns true once receiveFile has run. An IOException while opening the
	 * stream is reported as FAILED.
	 */
	boolean receiveWiFi(String addr, String fileName, long size, String token, String type) {
		if (addr == null)
			return false;
		try {
			Log.d(TAG, "Connecting to " + addr + ":9969");
			int i = 0;
			// try up to 5 times
			for (i = 0; i < 5; i++) {
				try {
					rsocket = new Socket();
					rsocket.connect(new InetSocketAddress(addr, 9969), 15 * 1000);
					break;
				} catch (IOException ex) {
					Log.d(TAG, "Will try wifi " + (5 - i) + " more times");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ex2) {
					}
				}
			}
			// A successful connect breaks out with i below 5, so i reaches 5 only after all five
			// attempts failed.
			if (i >= 5) {
				Log.d(TAG, "Couldn't connect");
				return false;
			}
			Log.d(TAG, "Connected!");
			state.method = State.METHOD_WIFI;
			publishProgress();
			InputStream is = rsocket.getInputStream();
			Log.d(TAG, "Wifi Receiving file... " + size);
			receiveFile(is, size, fileName, type, "WiFi");
		} catch (IOException ex) {
			Log.d(TAG, "Failed receiving WiFi: ", ex);
			state.receive_state = State.FAILED;
			publishProgress();
			return false;
		}
		return true;
	}

	static final String AUDIO_FOLDER = "Music";
	static final String VIDEO_FOLDER = "Video";
	static final String IMAGE_FOLDER = "Images";

	/**
	 * Writes the stream into a type-specific folder under preferred storage and refuses names that
	 * escape it. It reports percent progress, then scans the finished file or deletes a short one.
	 * The wake lock is released on both return paths.
	 */
	private void receiveFile(InputStream is, long size, String name, String type, String analytics_method_tag) {
		mWakeLock.acquire();
		File file = PathUtils.getPreferredStorageDirectory();
		if (type.equals("audio"))
			file = new File(file, AUDIO_FOLDER);
		else if (type.equals("video"))
			file = new File(file, VIDEO_FOLDER);
		else if (type.equals("image"))
			file = new File(file, IMAGE_FOLDER);
		// Unknown types are written directly into the storage root; mkdirs creates the folder when
		// it is absent.
		file.mkdirs();
		state.receive_state = State.PROGRESSING;
		publishProgress();

		int received = 0;

		MediaScannerConnection mScannerConnection = new MediaScannerConnection(getApplicationContext(), this);
		// Connected before the copy so that the scanner is ready when the file is complete.
		mScannerConnection.connect();

		File file1 = new File(file, name);
		// Rejects a peer-supplied name, such as one containing "../", whose path resolves outside
		// the target folder.
		if (!isInsideFolder(file, file1)) {
			Log.d(TAG, "Rejecting file name " + name);
			mScannerConnection.disconnect();
			try {
				is.close();
			} catch (IOException ex) {
			}
			state.receive_state = State.FAILED;
			publishProgress();
			mWakeLock.release();
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(file1);
			byte[] buf = new byte[BTBUFSIZE];
			while (true) {
				if(cancelReceive)
					break;
				int len = is.read(buf);
				if (len <= 0)
					break;
				fos.write(buf, 0, len);
				received += len;
				if (size > 0) {
					// Uses long arithmetic so large files don't overflow int. With size 8192 and
					// 4096 bytes received, 100*4096/8192 gives 50. Only changes of a whole percent
					// are published.
					int new_progress = (int) (100L * received / size);
					if (new_progress != state.receive_progress) {
						state.receive_progress = new_progress;
						publishProgress();
					}
				}
			}
			if(cancelReceive) {
				state.canceled = true;
				state.receive_state = State.FAILED;
				is.close();
			}
		} catch (IOException ex) {
			// disconnected
			if( "Connection reset by peer".equals(ex.getMessage()))
				state.canceled = true;
			if( "Software caused connection abort".equals(ex.getMessage()))
				state.canceled = true;
			// The two messages checked above mean the connection was ended by the other side or a
			// local close, so the transfer is also flagged as canceled.
			Log.d(TAG,"Error receving file", ex);
			state.receive_state = State.FAILED;
			publishProgress();
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
		Log.d(TAG, "Expected " + size + " recevied " + received);
		// A transfer counts as complete when at least the announced size arrived; with size -1 any
		// count passes.
		if (received >= size) {
			state.receive_state = State.SCANNING;

			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if(gah != null) {
				gah.trackEvent("doubleTap", "Receive", analytics_method_tag, 1);
			}

			publishProgress();
			// If the scanner has not connected yet, the file is kept but not scanned, and the
			// state stays SCANNING.
			if (mScannerConnection != null && mScannerConnection.isConnected()) {
				Log.d(TAG,"Scanning " + file1.getPath());
				String mimeType = PathUtils.getMimeTypeFromExtension(file1.getName());
				mScannerConnection.scanFile(file1.getPath(), mimeType);
			} else {
				Log.d(TAG,"Scanner not ready");
			}

		} else {
			// Fewer bytes than announced means the partial file is deleted, so it isn't mistaken
			// for a complete one, and the receive fails.
			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if(gah != null) {
				gah.trackEvent("doubleTap", "Receive", analytics_method_tag, 0);
			}

			// failed - delete it
			file1.delete();
			state.receive_state = State.FAILED;
			publishProgress();
		}

		mWakeLock.release();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. It requires a trailing
	 * separator so that "/sd/Music2/a" is not treated as inside "/sd/Music". An IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Streams the media item with the given id from the app's content provider to the given
	 * stream, tracking percent progress. It sets success when the copy ends without an
	 * IOException.
	 */
	private void sendFile(long mediaid, OutputStream os, String analytics_method_tag) {
		mWakeLock.acquire();
		state.send_state = State.PROGRESSING;
		publishProgress();
		try {
			Uri fileUri = Uri.withAppendedPath(DtMediaStore.Media.CONTENT_URI, "" + mediaid);
			Log.d(TAG, "Opening file uri: " + mediaid);
			InputStream fileInputStream = getContentResolver().openInputStream(fileUri);
			// available() is taken as the total for progress; when it reports 0, no progress is
			// published.
			int size = fileInputStream.available();
			byte[] buf = new byte[BTBUFSIZE];
			int sent = 0;
			Log.d(TAG, "Sending file: " + size);
			while (true) {
				if(cancelSend)
					break;
				int len_in = fileInputStream.read(buf);
				if (len_in <= 0)
					break;
				os.write(buf, 0, len_in);
				sent += len_in;
				if (size != 0) {
					int new_progress = (int) (100L * sent / size);
					if (new_progress != state.send_progress) {
						state.send_progress = new_progress;
						publishProgress();
					}
				}
			}
			if(cancelSend) {
				state.canceled = true;
				state.send_state = State.FAILED;
				os.close();
			}
			os.flush();
			success = true;
			
			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if(gah != null) {
				gah.trackEvent("doubleTap", "Send", analytics_method_tag, 1);
			}

		} catch (IOException ex) {
			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if(gah != null) {
				gah.trackEvent("doubleTap", "Send", analytics_method_tag, 0);
			}

			// As on the receive side, "Broken pipe" and "Connection reset by peer" show the other
			// end closed the connection and are also recorded as a cancel.
			Log.e(TAG, "Failed to send file: ", ex);
			Log.e(TAG, "Cause: " + ex.getCause());
			Log.e(TAG, "Message: " + ex.getMessage());
			if( "Broken pipe".equals(ex.getMessage()))
				state.canceled = true;
			if( "Connection reset by peer".equals(ex.getMessage()))
				state.canceled = true;
			state.send_state = State.FAILED;
		}

		mWakeLock.release();
	}

	/**
	 * Nothing to do here; receiveFile checks isConnected itself once the copy ends.
	 */
	public void onMediaScannerConnected() {
	}

	/**
	 * Last step of a successful receive: records the new content URI, broadcasts it for other
	 * components, and marks the receive as SUCCEEDED.
	 */
	public void onScanCompleted(String scannedFile, Uri newContentUri) {
		Log.d(TAG,"onScanCompleted: " + scannedFile + ", " + newContentUri);
		Intent scanIntent = new Intent("com.valreVel.intent.action.SCAN_FILE");
		scanIntent.setData(newContentUri);
		state.shareUri = newContentUri;
		Log.d(TAG,"App: " + this.getApplicationContext().hashCode());
		Log.d(TAG,"Resolved: " + scanIntent.resolveType(getApplicationContext()));
		this.sendBroadcast(scanIntent);
		state.receive_state = State.SUCCEEDED;
		publishProgress();
	}

}
