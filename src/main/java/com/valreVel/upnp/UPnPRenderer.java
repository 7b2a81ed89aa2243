/*
 * Drives a remote UPnP renderer through a MediaController while keeping a local model of its
 * transport state, position, duration, volumes and accepted formats. Commands such as start, stop,
 * pause, seek and setDataSource send a request to the controller and update local fields at once.
 * The device answers later through putState, which updates the same fields and fires the
 * metadataChanged, trackEnded and errorOccurred callbacks. Position is not polled: an effective
 * start time is stored, and while playing the position is the wall-clock time elapsed since it. A
 * URI returned by controller.open stays pending until a PLAYING report makes it current.
 */
package com.valreVel.upnp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.valreVel.androidPlayer.ArtworkUtils;
import com.valreVel.androidPlayer.MusicUtils;
import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.util.PathUtils;
import com.plutonisoft.platinum.MediaController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

public class UPnPRenderer extends MediaRenderer.Base {
	private static final String TAG = "UPnPRenderer";
	public static final String TYPE = "UPnP";
	/**
	 * Set by start and cleared by stop, pause, deactivate and track end; STOPPED and URI reports
	 * use it to decide whether to call start again.
	 */
	boolean mShouldBePlaying = false;
	/**
	 * Becomes true only when the device reports PLAYING, and decides whether position()
	 * extrapolates from the clock.
	 */
	boolean mCurrentTrackPlaying = false;
	long mCurrentTrackDuration = 0;
	long mCurrentTrackPosition = 0;
	/**
	 * Wall-clock millisecond at which position zero would have been; for example, seeking to 30000
	 * at time 100000 stores 70000.
	 */
	long mCurrentTrackEffectiveStartTime = 0;
	String mCurrentTransportState = "STOPPED";
	String mCurrentTrackUri = "";
	/**
	 * URI returned by controller.open; it replaces mCurrentTrackUri when the device reports
	 * PLAYING.
	 */
	String mPendingTrackUri = "";
	String mLastReportedUri = "";
	String mCurrentTrackPath = "";
	
	// when the renderer is in the middle of changing tracks, store the
	// pending track here
	String nextPath = null;
	boolean stopping = false;
	
	boolean mWaitForTransitioning = false;
	boolean mTrackLoading = false;
	boolean canSeek = false;
        
	volatile HashMap<String, Integer> volumes = new HashMap<String, Integer>();
	/**
	 * Filled from SinkProtocolInfo reports; an entry of "*" makes supportsMimeType accept any
	 * type.
	 */
	HashSet<String> supportedMimeTypes = new HashSet<String>();
	MediaController controller;
        
	private String path = null;
        
	MediaRendererManager m;
	String model = "";
	String manufacturer = "";
	String modelTag = "Unspecified:Unspecified";
        
	public boolean canSeek(){
		return canSeek;
	}
	
	/**
	 * Handles one asynchronous report from the device, dispatching on the key name; keys not
	 * matched below change nothing except logging.
	 */
	public void putState(String key, final String value){
		android.util.Log.d("PlayTo", "Got state change broadcast: " + getUUID() + ": " + key + ": " + value);
		
		// A key of "Volume:Master" with value "40" stores 40 under "Master"; the split limit of 2
		// keeps any further colons in the channel name.
		if (key.startsWith("Volume:")) {
			String fields[] = key.split(":", 2);
			if (fields.length == 2) {
				try {
					volumes.put(fields[1], Integer.valueOf(value));
				} catch (NumberFormatException ex) {
					android.util.Log.d(TAG, "Couldn't set volume to level: " + value, ex);
				}
			}
		} else {
			if ("SinkProtocolInfo".equals(key)) {
				if (value != null) {
					// Each comma-separated entry must have four colon-separated fields; only
					// entries whose first field is "*" or "http-get" add their third field as a
					// supported type.
					String[] entries = value.split(",");
					for (String entry : entries) {
						if (entry != null) {
							String[] fields = entry.split(":", 4);
							if (fields.length != 4) {
								android.util.Log.d(TAG, "invalid protocol entry: " + entry);
							} else {
								String protocol = fields[0];
								String mimetype = fields[2];
								if ("*".equals(protocol) || "http-get".equals(protocol)) {
									supportedMimeTypes.add(mimetype);
									android.util.Log.d(TAG, "Added supported mimetype: " + mimetype + " from " + entry);
								}
							}
						}
					}
				}
			}
			
			if ("CurrentTransportActions".equals(key)) {
				// Actions are split on a comma plus optional spaces and compared
				// case-insensitively; canSeek is set here but only a TRANSITIONING report clears
				// it.
				String[] actions = value.split(",[ ]*");
				for (String action : actions ) {
					android.util.Log.d(TAG, "Checking action: " + action);
					if ("seek".equals(action.toLowerCase())) {
						canSeek = true;
						break;
					}
				}
				
				mCallbacks.metadataChanged();
			}

			if ("DeviceIconUrl".equals(key)) {
				// The icon is fetched on a new thread so the network request does not block the
				// caller; the stream is null when the response is not 200.
				new Thread() {
					public void run() {
						try {
							final URL url = new URL(value);
							icon = new BitmapDrawable(ArtworkUtils.BitmapDecoder.getScaledBitmap(new ArtworkUtils.InputStreamFactory() {
								public InputStream getInputStream() {
									HttpURLConnection httpconn;
									ArtworkUtils.SkipInputStream stream = null;
									try {
										httpconn = (HttpURLConnection)url.openConnection();
										if (httpconn.getResponseCode() != HttpURLConnection.HTTP_OK){
											android.util.Log.d(TAG, "Didn't connect: " + httpconn.getResponseCode());
										} else {
											stream = new ArtworkUtils.SkipInputStream(httpconn.getInputStream());
										}
									} catch (IOException ex) {
										android.util.Log.d(TAG, "Exception getting artwork", ex);
									}
									return stream;
								}
							}, 0, 0, null));
							if (m != null){
								m.update(UPnPRenderer.this, "DeviceIcon", value);
							}
						} catch (java.io.IOException ioex) {
							android.util.Log.e(TAG, "IO Exception getting icon: " + ioex);
						}
					}
				}.start();
			} else {            
				if ("CurrentTrackDuration".equals(key)) {
					long newDuration = MusicUtils.parseTimeString(value);
					// A parsed duration of zero is ignored so that a known duration, such as one
					// read from the media cursor, is kept.
					if (newDuration != 0) {
						mCurrentTrackDuration = newDuration;
						android.util.Log.d(TAG, "Set current track duration to: " + value + " -- " + mCurrentTrackDuration);
						mCallbacks.metadataChanged();
					}
				}
				
				if ("RelTime".equals(key)) {
					// Treats the value as elapsed milliseconds and re-anchors the start time so
					// position() continues from it.
					mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - Long.parseLong(value);
				}
        
				if ("TransportStatus".equals(key) && "ERROR_OCCURRED".equals(value)) {
					android.util.Log.d(TAG, "Error occurred... what now");
					mCallbacks.errorOccurred(null);
				} else {
					android.util.Log.d(TAG, value + ", "  + mPendingTrackUri + ", " + mCurrentTrackUri);
					
					if ("TransportState".equals(key)) {
						mCurrentTransportState = value;
						if ("TRANSITIONING".equals(value)) {
							canSeek = false;
							mWaitForTransitioning = false;
						}
						if ("PLAYING".equals(value)){
							mCurrentTrackUri = mPendingTrackUri;
							// position() is called while mCurrentTrackPlaying is still false, so
							// it returns the stored position instead of extrapolating from a stale
							// anchor.
							mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - position();
							mCurrentTrackPlaying =true;
							// re-fetch track duration, just in case
							controller.getInfo(getUUID());
							
							if (mPendingTrackUri != null){
								mCurrentTrackUri = mPendingTrackUri;
								mPendingTrackUri = null;
							}
						}
						
						if ("STOPPED".equals(value)) {
							// re-fetch track duration, just in case
							controller.getInfo(getUUID());
							stopping = false;
							
							if (nextPath != null) {
								openOrQueueOpen(nextPath);
								nextPath = null;
							}

							// The final position is taken from the clock; with duration 180000 and
							// position 179000, 1000 ms remain, under the 2000 ms limit, so the
							// track counts as ended.
							mCurrentTrackPosition = System.currentTimeMillis() - mCurrentTrackEffectiveStartTime;
							android.util.Log.d(TAG, "Stopped with " + mCurrentTrackPosition + "/" + mCurrentTrackDuration);
							
							if (mCurrentTrackDuration > 2000 && (mCurrentTrackDuration - mCurrentTrackPosition) < 2000) {
								// Clearing mShouldBePlaying here keeps the restart check below
								// from replaying a finished track.
								mShouldBePlaying = false;
								mCurrentTrackPlaying = false;
								mCallbacks.trackEnded();
							}
							
							// A stop that was not near the end while playback is still wanted is
							// treated as an interruption and playback is restarted.
							if (mShouldBePlaying && mCurrentTrackUri != null){
								start();
							}
						}
					}
					// A URI report means loading is done; the first report after a new track
					// clears mCurrentTrackUri, and a later one matching the pending URI starts
					// playback unless the device is already playing.
					if ("AVTransportURI".equals(key) || "CurrentTrackURI".equals(key)){
						mTrackLoading = false;
						if (nextPath != null) {
							openOrQueueOpen(nextPath);
							nextPath = null;
						}
						android.util.Log.d(TAG, "Got AVTransportURI update and state is " + mCurrentTransportState + " and shouldbeplaying is " + mShouldBePlaying);
						android.util.Log.d(TAG, "mPendingTrackUri: " + mPendingTrackUri + ", updated URI: " + value);
						if (mShouldBePlaying) {
							if (mCurrentTrackUri != null)
								mCurrentTrackUri = null;
							else if (value.equals(mPendingTrackUri)){
								if ( !"PLAYING".equals(mCurrentTransportState) ) {
									start();
								}
							}
						}
						mLastReportedUri = value;
					}
				}
			}
		}
	}
	
	public UPnPRenderer(String uuid, String name, MediaController controller, MediaRendererManager m){
		super(uuid, name, TYPE);
		this.m = m;
		this.controller = controller;
		android.util.Log.d(TAG, "CONSTRUCT NEW RENDERER");
	}
	
	public void activate(Context c, MediaRenderer.Callbacks cb){
		super.activate(c, cb);
		// re-fetch track duration, just in case
		mCurrentTrackPosition = 0;
		controller.getInfo(getUUID());
	}
	
	public void deactivate(){
		super.deactivate();
		// Flags are cleared before pausing so that no STOPPED or URI report restarts playback
		// after deactivation.
		mShouldBePlaying = false;
		mCurrentTrackPlaying = false;
		pause();
	}

	public void start(){
		mShouldBePlaying = true;
		android.util.Log.d(TAG, "Start: " + mCurrentTransportState + ", " + mShouldBePlaying);
		// Stays false until the device confirms PLAYING, so position() does not run ahead before
		// playback starts.
		mCurrentTrackPlaying = false;
		controller.play(getUUID());
	}
	
	public void stop(){
		mShouldBePlaying = false;
		mCurrentTrackPosition = 0;
		mCurrentTrackPlaying = false;
		// The stop command is sent only from PLAYING or PAUSED_PLAYBACK and only once; a STOPPED
		// report clears stopping.
		if (!stopping && ("PLAYING".equals(mCurrentTransportState) || "PAUSED_PLAYBACK".equals(mCurrentTransportState))) {
			stopping = true;
			controller.stop(getUUID());
		}
	}
	public boolean isPlaying(){
		return mCurrentTrackPlaying;
	}
	
	public void pause(){
		mShouldBePlaying = false;
		mCurrentTrackPlaying = false;
		controller.pause(getUUID());
	}
	
	public void setVolume(String channel, int level){
		volumes.put(channel, level);
		this.controller.setVolume(getUUID(), channel, level);
	}
	
	public int getVolume(String channel){
		android.util.Log.d(TAG, "getVolume: " + volumes + ", " + channel);
		if (volumes.containsKey(channel))
			return volumes.get(channel);
		// A channel never reported or set returns 0.
		return 0;
	}
	
	public long seek(long pos){
		synchronized (this) {
			// pos is in milliseconds and divided by 1000, so 125700 becomes 125 seconds; the local
			// position is updated right away instead of waiting for the device.
			controller.seek(getUUID(), MusicUtils.makeTimeString(pos/1000, "%1$d:%3$02d:%5$02d"));
			mCurrentTrackPosition = pos;
			mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - pos;
			controller.getInfo(getUUID());
			return pos;
		}
	}
		
	public long duration(){
		return mCurrentTrackDuration;
	}
	
	public long position(){
		// While playing, the position is now minus the effective start time; otherwise the last
		// stored value is returned.
		synchronized (this) {
			if (mCurrentTrackPlaying){
				mCurrentTrackPosition = System.currentTimeMillis() - mCurrentTrackEffectiveStartTime;
			}
			return mCurrentTrackPosition;
		}
	}

	public boolean isInitialized(){ return true; }

	public void setDataSource(Context c, String path){
		setDataSource(c, path, true);		
	}
	
	public String getDataSource(){
		return path;
	}
	
	public boolean isVolumeChangeSupported() {
		return true;
	}
	
	public boolean supportsMimeType(String type) {
		return supportedMimeTypes.contains("*") || supportedMimeTypes.contains(type);
	}
	
	private void openOrQueueOpen(String path) {
		android.util.Log.d(TAG, "openOrQueueOpen in " + hashCode());
		// The controller returns the URI it will report back; it is stored as pending so URI and
		// PLAYING reports can be matched against it.
		this.mPendingTrackUri = controller.open(getUUID(), path);
		this.path = path;
		android.util.Log.d(TAG, "Loading" + path);
	}

	public void setDataSource(Context c, String path, boolean connectService){
		android.util.Log.d(TAG, "UPnP opening: " + (path));
		{ // ANALYTICS
			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if (gah != null)
				gah.trackEvent("UPnP", "Play", this.getName(), 0);
		}// END ANALYTICS		
		
		// Resetting position and clearing mCurrentTrackUri makes the next URI report act as the
		// first one for this track.
		mCurrentTrackPosition = 0;
		mCurrentTrackEffectiveStartTime = System.currentTimeMillis();
		mCurrentTrackUri = null;
		
        if (path.startsWith("content://media")) {
        	Cursor cursor = null;
        	try {
        		cursor = c.getContentResolver().query(Uri.parse(path), new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        		if (cursor != null && cursor.getCount() > 0){
        			cursor.moveToFirst();
        			String id = cursor.getString(0);
        			android.util.Log.d(TAG, "Getting file at: " + id);
        		}
        	} finally {
		        	if (cursor != null)
		        		cursor.close();
        	}
        	path.indexOf(PathUtils.getPreferredStorageDirectory().getPath());
        } else if (path.startsWith("0$")){
        	openOrQueueOpen(path);
        } else {
        	if (path.startsWith("content://dtmedia/media")){
        		Cursor cursor = null;
        		try {
        			cursor = c.getContentResolver().query(Uri.parse(path), new String[] {"_id", "Type", "Duration"}, null, null, null);
        			android.util.Log.d(TAG, "Found cursor: " + (cursor != null ? cursor.getCount() : 0));
        			if (cursor != null && cursor.getCount() > 0){
        				cursor.moveToFirst();
        				String id = null;
        				// media type: 1 video, 2 music, 3 picture
        				switch (cursor.getInt(1)) {
        				case 1:
        					id = "0$V$A$" + cursor.getLong(0);
        					mCurrentTrackDuration = cursor.getLong(2);
        					break;
        				case 2:
        					id = "0$M$A$" + cursor.getLong(0);
        					mCurrentTrackDuration = cursor.getLong(2);
        					break;
        				case 3:
        					id = "0$P$A$" + cursor.getLong(0);
        					break;
        				}
        				
        				if (id != null) {
        					openOrQueueOpen(id);
        				}
        			}
        		} finally {
        			if (cursor != null)
        				cursor.close();
        		}
        	}
        
        	mWaitForTransitioning = true;
        }
	}
}
