/*
 * Drives a remote AirPlay receiver as a media renderer by sending HTTP commands over raw sockets
 * and by listening for state events that the receiver pushes back. Each command is wrapped in an
 * AirplayRequest and queued on CommandHelper, a Handler on a background looper. CommandHelper
 * sends the commands one at a time over a reused client connection and passes each response to
 * that request's handleResponse override. A second thread, ReverseHttpListener, opens its own
 * socket and upgrades it with POST /reverse. It then serves the receiver's pushed plists, updating
 * the shared playback fields and firing callbacks. activate must run before any command is queued,
 * because mCommandHelper exists only while the worker is active.
 */
package com.valreVel.upnp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valreVel.androidPlayer.MusicUtils;
import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.NetUtils;
import com.valreVel.util.Plist;
import com.valreVel.util.PlistParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.impl.io.SocketOutputBuffer;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HttpDateGenerator;

public class AirPlayRenderer extends MediaRenderer.Base {
	
	static final String TAG = "AirPlayRenderer";
	/**
	 * One parser instance serves every renderer, both for /playback-info responses on the worker
	 * thread and for pushed events on the listener thread.
	 */
	static final PlistParser parser = new PlistParser();

    /**
     * The playback fields below are written by the caller's thread, the command worker and the
     * reverse listener. All times are in milliseconds.
     */
    boolean mReadyToPlay = false;
    boolean mCurrentTrackPlaying = false;
    long mCurrentTrackDuration = 0;
    long mCurrentTrackPosition = 0;
    /**
     * Wall-clock time at which playback would have begun at position 0. For example, position
     * 30000 read at time T gives T-30000. Zero means unknown, and position() then stops
     * extrapolating.
     */
    long mCurrentTrackEffectiveStartTime = 0;

    private String path = null;
    
    String model=null;
	
	private static final String PLAY_COMMAND = "/play";
	private static final String PHOTO_COMMAND = "/photo";
	/**
	 * Filled in by setDataSource with this device's Wi-Fi host address, the media row id and the
	 * extension taken from the file's local path.
	 */
	private static final String SERVER_URL_TEMPLATE = "http://%s:1900/content://airtwist/content/%d/media%s";

    private static final int PROCESS_COMMAND = 1;
    private static final int QUIT_WORKER = 2;
	
	public static final String TYPE = "Airplay";

	CommandHelper mCommandHelper = null;
	MusicUtils.BackgroundWorker mCommandWorker = null;

    ReverseHttpListener reverseListener = null;
	
	boolean mActive = false;
	
	/**
	 * GET /scrub whose handler queues itself again one second later for as long as
	 * mCurrentTrackPlaying stays true. The poll chain ends on the first response after playback
	 * stops, or when QUIT_WORKER clears the queue.
	 */
	AirplayRequest scrubPollRequest = new AirplayRequest(new HttpGet("/scrub")) {
		@Override
		public void handleResponse(HttpResponse r) {
			// poll while playing
			if (mCurrentTrackPlaying) {
				mCommandHelper.sendMessageDelayed(mCommandHelper.obtainMessage(PROCESS_COMMAND, scrubPollRequest), 1000);
			}
		}
	};
	
	private long mSeekOnPlaybackStart = 0;
	
	/**
	 * Formats seconds with six decimals and US symbols, so a locale with a comma decimal separator
	 * cannot change URLs or headers. For example, 1500 ms becomes 1.5 and is written as
	 * "1.000000"-style text: "1.500000".
	 */
	DecimalFormat timeFormatter = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));


	
	public boolean isActive() { return mActive; }
		
    public AirPlayRenderer(String uuid, String name, String model) {
		super(uuid, name, TYPE);
		this.model = model;
	}

    @Override
    public boolean canSeek() {
        return true;
    }

	/**
	 * Returns true only when this call started the worker and listener, and false if they were
	 * already running. showPhoto uses that result to decide whether to tear them down afterwards.
	 * Synchronized with destroyWorkerThread and the QUIT_WORKER cleanup.
	 */
	private synchronized boolean createWorkerThread() {
		boolean madeOwnWorkerThread = true;
		if (!mActive) {
			mActive = true;
		    mCommandWorker = new MusicUtils.BackgroundWorker("AirplayCommandWorker");
		    mCommandHelper = new CommandHelper(mCommandWorker.getLooper());
            reverseListener = new ReverseHttpListener(this);
            reverseListener.start();
		}
		else {
			madeOwnWorkerThread = false;
		}
		
		return madeOwnWorkerThread;
	}
	
	/**
	 * Quits through a queued message, so requests already queued ahead of it are still sent.
	 * Clearing mActive also ends the listener's loop at its next isActive check.
	 */
	private synchronized void destroyWorkerThread() {
		if (mActive) {
			mActive = false;
            mCommandHelper.sendEmptyMessage(QUIT_WORKER);
		}
        if (reverseListener != null) {
            reverseListener.interrupt();
            reverseListener = null;
        }
		Log.d(TAG, "Destroyed worker thread");
	}


	@Override
	public void activate(Context context, MediaRenderer.Callbacks cb) {
		super.activate(context, cb);	
		createWorkerThread();
	}

    /**
     * The UUID holds a URI whose host and port address the receiver. Each call opens a new
     * connection, so the command and reverse channels get separate sockets.
     */
    Socket getSocket() throws IOException, UnknownHostException {
        Log.d(TAG, "Getting socket from URI: " + getUUID());
        Uri uri = Uri.parse(getUUID());
        Socket s = new Socket(uri.getHost(),uri.getPort());
        return s;
    }
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		destroyWorkerThread();
	}
	
	/**
	 * Pairs a request with the code that consumes its response. handleResponse runs on the worker
	 * thread after the response header has been read, plus the body when Content-Length is
	 * positive. The default implementation only logs.
	 */
	private static class AirplayRequest {
		HttpRequest request = null;
		
		public AirplayRequest(HttpRequest req) {
			this.request = req;
		}

		public void handleResponse(HttpResponse r) {
			Log.d(TAG, "Got response: " + r.getStatusLine());
			Log.d(TAG, "Entity: " + r.getEntity());
		}
		
		public HttpRequest getRequest() { return request; }
	}
		
	@Override
	public boolean isInitialized() {
		return true;
	}

	/**
	 * Asynchronous: it only queues GET /playback-info, and the fields below are updated later on
	 * the worker thread.
	 */
	public void getInfo() {
		HttpGet g = new HttpGet("/playback-info");
		/*
            The following info is read from the GET /playback-info response:
            - seek position ("position", in seconds as floating number)
            - duration of media object  ("duration" in seconds as floating number)
            - whether a media object is ready to play ("readyToPlay", a boolean value)
            - playback rate ("rate")
         */
		AirplayRequest areq = new AirplayRequest(g) {
			@Override
			public void handleResponse(HttpResponse r) {
				HttpEntity ent = r.getEntity();
				if (ent != null) {
					Plist p = null;
					try {
						p = parser.parse(ent.getContent());
					} catch (IOException ioe) {
						Log.e(TAG, "Unable to parse playback-info plist response", ioe);
						return;
					}
					if (p != null && p.getRootElement() != null) {
						Log.d(TAG, "Plist: " + p.toString());
						// A non-zero rate means playing. A missing rate leaves
						// mCurrentTrackPlaying as it was.
						Double rate = p.getDouble("rate");
                        if (rate != null) {
						    mCurrentTrackPlaying = (rate != 0.0);
                        }
                        Double newDuration = p.getDouble("duration");
						Boolean readyToPlay = p.getBoolean("readyToPlay");
						// A missing readyToPlay key keeps the previous readiness value.
						mReadyToPlay = (readyToPlay != null) ? ("true".equals(readyToPlay.toString()) ? true : false ) : mReadyToPlay;
						// If the receiver reports playing but not ready, the stored /play request
						// is queued again.
						if (currentPlayCommand != null && mCurrentTrackPlaying && (readyToPlay == null || !mReadyToPlay)) {
                            mCommandHelper.sendMessage(mCommandHelper.obtainMessage(PROCESS_COMMAND, currentPlayCommand));
						}

                        Log.d(TAG, "newDuration: " + newDuration);
                        // A zero or missing duration keeps the earlier value, such as the
                        // media-store duration from setDataSource. Seconds become milliseconds, so
                        // 215.5 becomes 215500.
                        if (newDuration != null && newDuration != 0.0) {
							mCurrentTrackDuration = (long)(newDuration * 1000);
						}
						Double newPosition = p.getDouble("position");
						if (newPosition != null) {
							// A reported position re-anchors the start time, so position()
							// extrapolates from the device's value.
							mCurrentTrackPosition = (long)(newPosition * 1000);
							mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - mCurrentTrackPosition;
						}
                        Log.d(TAG, "newPosition: " + newPosition);
                        mCallbacks.metadataChanged();
					}
					else {
						Log.e(TAG, "null plist");
					}
				}
				
				
			}
			
		};
		mCommandHelper.doCommand(areq);
	}

	@Override
	public long seek(long pos) {
		double rpos = 1.0*pos / 1000.0;
		String uri = "/scrub?position=" + timeFormatter.format(rpos);
		HttpPost req = new HttpPost(uri);
		
		Log.d(TAG, "Seek to " + pos + ": " + uri);
		
		AirplayRequest areq = new AirplayRequest(req) {
			@Override
			public void handleResponse(HttpResponse r) {					
				Log.d(TAG, "handling seek response: " + r);
				Log.d(TAG, "r.getStatusLine(): " + r.getStatusLine());
				if (r.getStatusLine().getStatusCode() != 200) {
					getInfo();
				}
			}				
		};
		
		if (!mReadyToPlay) {
			pos = 0;
		}
		else {
			mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - pos;
			mCurrentTrackPosition = pos;
			mCommandHelper.doCommand(areq);
		}
		return pos;
	}
	
	@Override
	public String getDataSource() {
		return path;
	}

	@Override
	public boolean supportsMimeType(String mime) {
		return true;
	}
	
	/**
	 * Builds POST /play whose text body holds header-style lines from NetUtils.bodyForHeaders.
	 * startOffset in milliseconds is written as seconds, so 0 becomes "0.000000". Returns null if
	 * the StringEntity cannot be built.
	 */
	private HttpPost httpPostWithPlayCommand(String mediaUri, String contentType, long startOffset) {
		double rstart = 1.0*startOffset / 1000.0;
		
		// create body header
		HttpPost shouldBePost = null;
	    HashMap<String, String> headers = new HashMap<String, String>();
	    headers.put("Content-Location", mediaUri);
	    headers.put("Content-Type", contentType);
	    headers.put("Start-Position", timeFormatter.format(rstart));
		try {
			StringEntity entity = new StringEntity(NetUtils.bodyForHeaders(headers));
			shouldBePost = new HttpPost(PLAY_COMMAND);
			shouldBePost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			shouldBePost = null;
		}
		
		return shouldBePost;
	}
    
    @Override
    public void showPhoto(Context context, String path, final MediaRenderer.PhotoCallbacks cb) {
    	Log.d(TAG, "Showing photo: " + path);
    	HttpPost shouldBePost = null;
    	
    	if (path.startsWith(DtMediaStore.Media.CONTENT_URI.toString())) {
    		String[] cols = new String[] {
    				"_id", "Type",
    				"Duration", "LocalPath"
    		};
			Cursor c = null;
			try {
				c = context.getContentResolver().query(Uri.parse(path), cols, null, null, null);
				if (c.moveToFirst()) {
					int dtMediaTypeValue = c.getInt(1);
					if (dtMediaTypeValue == DtMediaStore.MediaType.Image.Value()) {
						Log.d(TAG, "Found image type");
						try {
							InputStream is = context.getContentResolver().openInputStream(Uri.parse(path));
							InputStreamEntity e = new InputStreamEntity(is, is.available());
							shouldBePost = new HttpPost(PHOTO_COMMAND);
							shouldBePost.setEntity(e);
							Log.d(TAG, "Created req for " + is.available());
						}
						catch (FileNotFoundException fnfe) {
							Log.d(TAG, "image not found", fnfe);
						} 
						catch (IOException ioe) {
							Log.d(TAG, "exception sending image", ioe);
						}
					}
				}
			}
			finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}
    	
    	if (shouldBePost == null) {
    		Log.d(TAG, "null req");
    	}
    	else {
    		// the worker thread is torn down again once the photo has been sent, if this call started it
    		final boolean madeOwnWorkerThread = createWorkerThread();
    		Log.d(TAG, "Made own worker thread? " + madeOwnWorkerThread);
			AirplayRequest areq = new AirplayRequest(shouldBePost) {
				@Override
				public void handleResponse(HttpResponse r) {
					Log.d(TAG, "COMPLETE: mActive = " + mActive);
					if (cb != null) {
						cb.photoTransferComplete();
					}
					// The mActive check avoids posting a second quit when deactivate has already
					// torn the worker down.
					if (mActive && madeOwnWorkerThread) {
						Log.d(TAG, "Photo sharing destroy worker thread");
						destroyWorkerThread();
					}
				}				   
			};			
			mCommandHelper.doCommand(areq);
    	}
    	
    }

    /**
     * The last /play request sent, kept so that getInfo can queue it again while the receiver is
     * not ready.
     */
    AirplayRequest currentPlayCommand = null;

	@Override
	public void setDataSource(Context context, String path, long startoffset) {
		Log.d(TAG, "Airplay opening: " + path);
		
		HttpPost shouldBePost = null;
        mReadyToPlay=false;
        mCurrentTrackDuration = 0;
        mCurrentTrackPosition = 0;
        mCurrentTrackEffectiveStartTime = 0;
		
		if (path.startsWith("http://")) {
			// The MIME type is guessed from the file name and falls back to video/mp4 when
			// unknown.
			String mime = URLConnection.guessContentTypeFromName(path);
			if (mime == null) {
				mime = "video/mp4";
			}
			shouldBePost = httpPostWithPlayCommand(path, mime, startoffset);
		}
		
		if (path.startsWith(DtMediaStore.Media.CONTENT_URI.toString())) {
			// The receiver fetches the media from this device, so the URL must use the Wi-Fi
			// address it can reach.
			InetAddress addr = NetUtils.getWifiAddress(context);
			if (addr == null) {
				Log.e(TAG, "don't have a WiFi address");
				return;
			}
			String sgi = addr.getHostAddress();
			
    		String[] cols = new String[] {
    				"_id", "Type",
    				"Duration", "LocalPath"
    		};
			Cursor c = null;
			try {
				c = context.getContentResolver().query(Uri.parse(path), cols, null, null, null);
				if (c == null) {
					Log.e(TAG, "failed to get cursor");
					return;
				}
				if (c.moveToFirst()) {
					int dtMediaTypeValue = c.getInt(1);
					// Only video and audio rows produce a request; other types leave shouldBePost
					// null.
					if (dtMediaTypeValue == DtMediaStore.MediaType.Video.Value() || dtMediaTypeValue == DtMediaStore.MediaType.Audio.Value()) {
						long id = c.getLong(0);
						// The store's Duration column seeds the duration until /playback-info
						// reports a non-zero value.
						mCurrentTrackDuration = c.getLong(2);
						String location = c.getString(3);
						// The extension keeps its leading dot; for example, "/x/clip.mp4" gives
						// ".mp4".
						String ext = location.substring(location.lastIndexOf("."));
						String mime = URLConnection.guessContentTypeFromName("media." + ext);
						if (mime == null) {
							mime = "video/mp4";
						}
						String mediaUri = String.format(SERVER_URL_TEMPLATE, sgi, id, ext);
						shouldBePost = httpPostWithPlayCommand(mediaUri, mime, startoffset);
					}
				} else {
					Log.d(TAG, "Empty cursor returned");
				}
			}
			finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}
		
		if (shouldBePost == null) {
			Log.d(TAG, "null req");
		} else {
			currentPlayCommand = new AirplayRequest(shouldBePost);
			mCommandHelper.doCommand(currentPlayCommand);
			GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
			if(gah != null){
				gah.trackEvent("AirPlay", "Play", model, 0);
			}
			this.path = path;
		}
	}

	@Override
	public long duration() {
		return mCurrentTrackDuration;
	}

	/**
	 * While playing with a known start time, the position is derived from the clock. For example,
	 * a start anchored 12000 ms ago returns 12000. Otherwise the last stored value is returned.
	 */
	@Override
	public long position() {
		// update the playback position
		if (mCurrentTrackPlaying && mCurrentTrackEffectiveStartTime != 0) {
			mCurrentTrackPosition = (System.currentTimeMillis() - mCurrentTrackEffectiveStartTime);
		}
		return mCurrentTrackPosition;
	}

	@Override
	public void start() {
		Log.d(TAG, "start");
		// Rate 1 is sent only if the track is not already flagged as playing. getInfo then always
		// runs to resync the flag and the position with the device.
		if (!mCurrentTrackPlaying) {
			mCurrentTrackPlaying = true;
			HttpPost req = new HttpPost("/rate?value=1.000000");
			AirplayRequest areq = new AirplayRequest(req);
			mCommandHelper.doCommand(areq);
		}
        getInfo();
	}

	@Override
	public void pause() {
		Log.d(TAG, "pause");
		// The flag is cleared at once, without waiting for the device to confirm; the listener's
		// pushed state can change it later.
		mCurrentTrackPlaying = false;
		HttpPost req = new HttpPost("/rate?value=0.000000");
		mCommandHelper.doCommand(new AirplayRequest(req));
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop");
		mCurrentTrackPlaying = false;
		HttpPost req = new HttpPost("/stop");
		mCommandHelper.doCommand(new AirplayRequest(req));		
	}

	@Override
	public boolean isPlaying() {
		return mCurrentTrackPlaying;
	}
	
    /**
     * All messages run in order on the single worker looper thread. As a result requests go out
     * one at a time, and socket and asClient are only touched from that thread.
     */
    private class CommandHelper extends Handler {
    	
    	Socket socket = null;
    	DefaultHttpClientConnection asClient = null;
        public CommandHelper(Looper looper) {
            super(looper);
        }
        
        public void doCommand(AirplayRequest req) {
            sendMessage(obtainMessage(PROCESS_COMMAND, req));
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case PROCESS_COMMAND:
            	AirplayRequest next = (AirplayRequest) msg.obj;
            	HttpRequest nextRequest = next.getRequest();
				Log.d(TAG, "Got request: " + nextRequest.getRequestLine());
            	HttpEntityEnclosingRequest nextEntityRequest = null;
            	if (nextRequest instanceof HttpEntityEnclosingRequest) { 
            		nextEntityRequest = (HttpEntityEnclosingRequest) nextRequest;
            	}
            	
            	// A bare DefaultHttpClientConnection runs no protocol interceptors, so the headers
            	// are set by hand. The body length comes from the entity, or is 0 when there is no
            	// body.
            	nextRequest.setHeader("User-Agent", "MediaControl/1.0");
            	if (nextEntityRequest == null || nextEntityRequest.getEntity() == null) {
            		nextRequest.setHeader("Content-Length", "0");
            	}
            	else {
            		nextRequest.setHeader("Content-Length", ""+nextEntityRequest.getEntity().getContentLength());
            		
            	}
            	
				// The connection is opened lazily and reopened once the socket is closed. If
				// connecting fails, this request is dropped and the next message tries again.
				if (asClient == null || socket == null || socket.isClosed()) {
		            try {
		            	Log.d(TAG, "Creating new command socket, currently have: " + socket + ", " + asClient);
		                socket = getSocket();
		                
		            	asClient = new DefaultHttpClientConnection();
		            	asClient.bind(socket, new BasicHttpParams());
		            	Log.d(TAG, "New timeout: " + asClient.getSocketTimeout());
		            } catch (Exception e) {
		            	Log.d(TAG, "Failed to create http connections: " + e);
		            	break;
		            }
				}
				
				try {
				
					asClient.sendRequestHeader(nextRequest);
					if (nextEntityRequest != null) {
						asClient.sendRequestEntity(nextEntityRequest);
					}
					asClient.flush();
					
					HttpResponse response = asClient.receiveResponseHeader();
					
					// The body is read only when Content-Length parses to a positive number. A
					// missing or bad header leaves len at 0, so handleResponse sees no entity;
					// getInfo then updates nothing.
					int len = 0;
					try {
						len = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
					}
					catch (Exception e) {
						Log.d(TAG, "Couldn't get valid content length: " + e);
					}
	            	if (len > 0) {
	            		asClient.receiveResponseEntity(response);
	            	}
	            	next.handleResponse(response);
	            	// Whatever body the handler left unread is drained, so the next response on
	            	// this shared connection starts at its header.
	            	HttpEntity responseEntity = response.getEntity();
	            	if (responseEntity != null) {
	            		responseEntity.consumeContent();
	            	}
	            	Log.d(TAG, "Finished: " + nextRequest.getRequestLine());
				} catch (HttpException e) {
					Log.e(TAG, "Failed to do it cuz: " + e);
				} catch (IOException ioe) {
					Log.e(TAG, "Command failed: " + ioe);
					Log.e(TAG, "Failed: " + nextRequest.getRequestLine());
					try {
						socket.close();
					} catch (IOException ce) {
					}
					asClient = null;
				} catch (IllegalStateException e) {
					Log.e(TAG, "Command failed: " + e);
				}
            	

	            Log.d(TAG,"Request executed: " + nextRequest.getRequestLine());
            	
            	break;
            case QUIT_WORKER:
                // Pending messages are dropped, including any delayed /scrub poll, and the looper
                // stops. The fields are cleared only if they still point at this helper, so a
                // worker created afterwards by createWorkerThread is not wiped out.
                removeCallbacksAndMessages(null);
                getLooper().quit();
                synchronized (AirPlayRenderer.this) {
                    if (mCommandHelper == this) {
                        mCommandHelper = null;
                        mCommandWorker = null;
                    }
                }
                break;
            default:
            	break;
            }
        }
    }

    /**
     * A nested static thread holding an explicit renderer reference. One 200 OK response object is
     * reused for every reply, with its Date header refreshed each time.
     */
    private static class ReverseHttpListener extends Thread {
        final HttpDateGenerator mDateGenerator = new HttpDateGenerator();

        AirPlayRenderer renderer;
        final BasicHttpResponse mOkResponse;


        public ReverseHttpListener(AirPlayRenderer renderer) {
            this.renderer = renderer;
            mOkResponse = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), 200, "OK");
            mOkResponse.addHeader("Content-Length", "0");
        }

        @Override
        public void run() {
            DefaultHttpServerConnection asServer = null;
            Socket reverseSocket = null;
            SocketOutputBuffer serverOutputBuffer = null;
            HttpResponseWriter responseWriter = null;

            while (renderer.isActive()) {
                try {
                    // Reconnects when there is no socket or server connection. It sends POST
                    // /reverse with Upgrade PTTH/1.0 and needs status 101; any other status ends
                    // the thread. After the upgrade, the same socket is bound as a server
                    // connection so the receiver can send requests over it.
                    if (reverseSocket == null || asServer == null || reverseSocket.isClosed() || !asServer.isOpen()) {
                        reverseSocket = renderer.getSocket();
                        // Replies are written through this separate buffer and writer on the same
                        // socket, not through asServer.
                        serverOutputBuffer = new SocketOutputBuffer(reverseSocket, 1024, new BasicHttpParams());
                        responseWriter = new HttpResponseWriter(serverOutputBuffer, null, null);
                        DefaultHttpClientConnection asClient = new DefaultHttpClientConnection();
                        asClient.bind(reverseSocket, new BasicHttpParams());
                        HttpPost reverser = new HttpPost("/reverse");
                        reverser.setHeader("Upgrade", "PTTH/1.0");
                        reverser.setHeader("Connection", "Upgrade");
                        reverser.setHeader("Content-Length", "0");
                        reverser.setHeader("User-Agent", "MediaControl/1.0");

                        asClient.sendRequestHeader(reverser);
                        asClient.sendRequestEntity(reverser);
                        asClient.flush();
                        HttpResponse reverseResponse = asClient.receiveResponseHeader();
                        Log.d(TAG, "Reverser request returned: " + reverseResponse.getStatusLine());
                        if (reverseResponse.getStatusLine().getStatusCode() != 101) {
                            Log.d(TAG, "Reversing failed");
                            break;
                        }
                        asServer = new DefaultHttpServerConnection();
                        asServer.bind(reverseSocket, new BasicHttpParams());
                    }
                    Log.d(TAG, "Waiting for next reverse request header");
                    // Blocks until the receiver pushes an event.
                    HttpRequest reverseReq = asServer.receiveRequestHeader();
                    HttpEntity e = null;
                    if (reverseReq instanceof HttpEntityEnclosingRequest) {
                        Log.d(TAG, "Entity");
                        asServer.receiveRequestEntity((HttpEntityEnclosingRequest)reverseReq);
                        e = ((HttpEntityEnclosingRequest) reverseReq).getEntity();
                        Log.d(TAG, "Reverse connection got: " + e.getContentLength());
                        // The body is read as a plist whose dictionary may carry state, reason and
                        // error keys.
                        Plist p = parser.parse(e.getContent());

                        Log.d(TAG, "Got plist: " + p);

                        Plist.Object root = p.getRootElement();
                        Log.d(TAG, "Root of plist: " + root);
                        if (root instanceof Plist.Dict) {
                            Log.d(TAG, "Plist root is a dict");
                            Plist.Dict droot = (Plist.Dict)root;
                            Plist.Object s = droot.get("state");
                            Plist.Object r = droot.get("reason");
                            Plist.Object err = droot.get("error");
                            // Any error key is reported, with a null argument, whatever its value.
                            if (err != null) {
                                renderer.mCallbacks.errorOccurred(null);
                            }

                            if (s != null) {
                                Log.d(TAG, "State: " + s.toString());
                            }
                            if (r != null) {
                                Log.d(TAG, "reason " + r.toString());
                            }
                            if (s != null) {
                                final String stateValue = s.toString();
                                if ("loading".equals(stateValue)) {
                                    // Loading clears the start time, so position() holds its value
                                    // until playing re-anchors it.
                                    renderer.mCurrentTrackEffectiveStartTime = 0;
                                } else if ("playing".equals(stateValue)) {
                                    Log.d(TAG, "PLAYING");
                                    // The start time is anchored only when it has been cleared,
                                    // using the last known position. For example, position 5000 at
                                    // time T gives T-5000.
                                    if (renderer.mCurrentTrackEffectiveStartTime == 0) {
                                        renderer.mCurrentTrackEffectiveStartTime = System.currentTimeMillis() - renderer.mCurrentTrackPosition;
                                    }
                                    renderer.mCurrentTrackPlaying = true;
                                    renderer.mReadyToPlay = true;
                                    // Pulls the duration and exact position from the device now
                                    // that playback has begun.
                                    renderer.getInfo();
                                    renderer.mCallbacks.playStateChanged(true);
                                } else if ("paused".equals(stateValue)) {
                                    Log.d(TAG, "PAUSED");
                                    renderer.mCurrentTrackPlaying = false;
                                    renderer.mCurrentTrackEffectiveStartTime = 0;
                                    renderer.mCallbacks.playStateChanged(false);
                                } else if ("stopped".equals(stateValue)) {
                                    renderer.mCurrentTrackPlaying = false;
                                    renderer.mCurrentTrackEffectiveStartTime = 0;
                                    // A stop with reason "ended" counts as the track finishing;
                                    // any other stop is reported as paused playback.
                                    if (r != null && "ended".equals(r.toString())) {
                                        Log.d(TAG, "ENDED");
                                        renderer.mCallbacks.trackEnded();
                                    } else {
                                        Log.d(TAG, "STOPPED");
                                        renderer.mCallbacks.playStateChanged(false);
                                    }
                                }

                            }
                        }
                        else {
                            Log.d(TAG, "Plist response wasn't a dict... not sure what to do.");
                        }
                    } else {
                        Log.d(TAG, "No Entity");
                    }

                    // Every pushed request, with or without a body, gets 200 OK. The Date header
                    // is replaced rather than added, so it does not pile up on the shared
                    // response.
                    mOkResponse.removeHeaders("Date");
                    mOkResponse.addHeader("Date", mDateGenerator.getCurrentDate());
                    responseWriter.write(mOkResponse);
                    serverOutputBuffer.flush();

                } catch(ConnectionClosedException e) {
                    Log.d(TAG, "Reverse connection closed. Quitting thread. Connection.isOpen: " + asServer.isOpen());
                    break;
                } catch(Exception e) {
                    Log.d(TAG, "Problem getting request from reverse connection: ", e);
                    try {
                        Thread.sleep(5000);
                    } catch(InterruptedException intE) {
                    }
                }
            } //run loop
        }
    }
}
