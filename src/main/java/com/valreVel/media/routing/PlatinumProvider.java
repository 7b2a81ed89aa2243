/*
 * Publishes DLNA media renderers found by the Platinum MediaController as remote-playback media
 * routes, and drives playback on them. Discovery requests arrive in onDiscoveryRequestChanged and
 * go as messages to a private HandlerThread, which starts, refreshes or stops the controller's
 * search. Controller callbacks post onto the handler from getHandler(), where they fill
 * rendererInfos, store renderer state variables and rebuild the route descriptor. Each selected
 * route gets a PlatinumRouteController, which sends commands and turns the state-variable changes
 * passed on by the callbacks into transport state, position and volume. Both maps are keyed by
 * renderer uuid, which is also the route id.
 */
package com.valreVel.media.routing;

import android.content.Context;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.util.Log;
import com.plutonisoft.platinum.MediaController;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as its own Handler.Callback, so messages sent to the private handler are processed by
 * handleMessage on the HandlerThread.
 */
public final class PlatinumProvider extends BaseRouteProvider implements Handler.Callback {

    private static final String LOG_TAG = "PlatinumProvider";

    // saved renderer info
    public static class MediaRendererInfo {
	/**
	 * Cached data for one discovered renderer; stateVariables maps variable names to the last
	 * non-empty string value the callbacks reported for it.
	 */
	public String name;
	public String description;
	public HashMap stateVariables = new HashMap();
	/**
	 * Holds whichever of Volume or Volume:Master was last reported; it stays null until one
	 * arrives, and getVolume returns 0 until then.
	 */
	public String volumeVariable;
	/**
	 * Set from the CurrentTransportActions list; seekTo refuses to seek while this is false.
	 */
	public boolean seekSupported;

	public MediaRendererInfo(String name, String description) {
	    this.name = name;
	    this.description = description;
	}

	/**
	 * Parses the stored RelTime value as a plain long; returns -1 when it is absent or does not
	 * parse, after logging the bad value.
	 */
	public long getRelTime() {
	    String relTime = (String)stateVariables.get("RelTime");
	    if (relTime != null) {
		try {
		    return Long.parseLong(relTime);
		} catch (Exception e) {
		    Log.e(LOG_TAG, "error parsing RelTime: " + relTime);
		}
	    }
	    return -1;
	}

	/**
	 * Converts the renderer's volume to the route's 0 to 50 range by halving, so a reported 75
	 * gives 37; returns 0 when no volume variable is known or the value does not parse.
	 */
	public int getVolume() {
	    if (volumeVariable == null) return 0;
	    String volume = (String)stateVariables.get(volumeVariable);
	    if (volume != null) {
		try {
		    // the route's volume range is half of the renderer's
		    return Integer.parseInt(volume)/2;
		} catch (Exception e) {
		    Log.e(LOG_TAG, "error parsing Volume: " + volume);
		}
	    }
	    return 0;
	}
    }

    public MediaController mediaController = null;
    public HandlerThread handlerThread = null;
    public Handler handler = null;
    /**
     * Renderer uuid to MediaRendererInfo; the callbacks add and remove entries on the provider
     * handler, and buildDescriptor publishes one route per entry.
     */
    public HashMap rendererInfos = new HashMap();
    /**
     * Route id to its PlatinumRouteController; a non-empty map keeps the search running when
     * discovery is withdrawn and blocks removal of the matching renderer.
     */
    public HashMap routeControllers = new HashMap();

    /**
     * Control filters given to every published route: one filter for remote playback of audio over
     * http or https with the play, seek, status, pause, resume and stop actions.
     */
    public static final ArrayList intentFilters;

    static {
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
	intentFilter.addAction(MediaControlIntent.ACTION_PLAY);
	intentFilter.addAction(MediaControlIntent.ACTION_SEEK);
	intentFilter.addAction(MediaControlIntent.ACTION_GET_STATUS);
	intentFilter.addAction(MediaControlIntent.ACTION_PAUSE);
	intentFilter.addAction(MediaControlIntent.ACTION_RESUME);
	intentFilter.addAction(MediaControlIntent.ACTION_STOP);
	intentFilter.addDataScheme("http");
	intentFilter.addDataScheme("https");
	addMimeType(intentFilter, "audio/*");

	intentFilters = new ArrayList();
	intentFilters.add(intentFilter);
    }

    public static void registerProvider(Context context) {
	BaseRouteProvider.addProvider(context, PlatinumProvider.class);
    }

    /**
     * Rethrows the checked MalformedMimeTypeException as a RuntimeException so the static
     * initializer can call it; a bad type makes class loading fail.
     */
    private static void addMimeType(IntentFilter intentFilter, String mimeType) {
	try {
	    intentFilter.addDataType(mimeType);
	}
	catch (IntentFilter.MalformedMimeTypeException ex) {
	    throw new RuntimeException(ex);
	}
    }

    @Override
    public boolean handleMessage(final Message msg) {
	Context context = getContext();
	switch (msg.what) {
	case 1:
	    // stop searching
	    mediaController.stopSearching();
	    // we need to run this on thread the provider is managing
	    getHandler().post(new Runnable() {
		    @Override
		    public void run() {
			clearRenderers();
		    }
		});
		return true;
	case 2:
	    // search now or start searching
	    final Boolean activeScan = (Boolean)msg.obj;
	    // A running search is refreshed only for active scans and left alone for passive ones;
	    // when not running, the search starts with mediaCallbacks as the receiver.
	    if (mediaController.isRunning()) {
		if (activeScan) {
		    mediaController.searchNow();
		}
	    } else {
		mediaController.startSearching(mediaCallbacks);
	    }
	    return true;
	}
	return false;
    }

    /**
     * The MediaController is created before the thread and handler exist, so handleMessage always
     * finds it set.
     */
    public PlatinumProvider(Context context) {
	super(context);

	// initialize Platinum media controller
	mediaController = new MediaController();

	// create thread to run Platinum on
	handlerThread = new HandlerThread("PlatinumProvider");
	handlerThread.start();
	// Passing this as the callback sends the handler's messages to handleMessage on the new
	// thread's looper.
	handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Drops all route controllers and renderers; the descriptor is rebuilt only if renderers were
     * present, so an already empty provider publishes nothing new.
     */
    private void clearRenderers() {
	routeControllers.clear();
	if (rendererInfos.size() > 0) {
	    rendererInfos.clear();
	    buildDescriptor();
	}
    }

    /**
     * Built lazily on the first getDlnaProfile call and shared by all instances;
     * fallbackDlnaProfiles holds alternatives for some types.
     */
    public static HashMap dlnaProfiles = null;
    public static HashMap fallbackDlnaProfiles = null;

    /**
     * Returns the profile part of protocolInfo for a MIME type. Device types 1 and 2 try the
     * fallback map first, type 3 maps audio/wav to *, and type 4 has its own value for two image
     * types; everything else uses the main map, and an unknown type yields *. For example, type 1
     * with audio/mpeg gives DLNA.ORG_PN=MP3;DLNA.ORG_OP=01, type 0 gives the main map's longer MP3
     * entry, and audio/flac gives *.
     */
    public static String getDlnaProfile(int deviceType, String mimeType) {
	if (dlnaProfiles == null) {
	    dlnaProfiles = new HashMap<>();
	    dlnaProfiles.put("image/gif", "DLNA.ORG_PN=GIF_LRG");
	    dlnaProfiles.put("image/jpeg", "DLNA.ORG_PN=JPEG_LRG");
	    dlnaProfiles.put("image/jp2", "DLNA.ORG_PN=JPEG_LRG");
	    dlnaProfiles.put("image/png", "DLNA.ORG_PN=PNG_LRG");
	    dlnaProfiles.put("image/bmp", "DLNA.ORG_PN=BMP_LRG");
	    dlnaProfiles.put("image/tiff", "DLNA.ORG_PN=TIFF_LRG");
	    // default audio profile
	    final String audioProfile = "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000";
	    final String l16StereoProfile = "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000";
	    dlnaProfiles.put("audio/L16", l16StereoProfile);
	    dlnaProfiles.put("audio/L16;rate=44100;channels=2", l16StereoProfile);
	    dlnaProfiles.put("audio/L16;rate=44100;channels=1", l16StereoProfile);
	    dlnaProfiles.put("audio/L16;rate=32000;channels=1", l16StereoProfile);
	    dlnaProfiles.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("audio/wav", audioProfile);
	    dlnaProfiles.put("audio/x-wav", audioProfile);

	    final String videoTranscodeProfile = "DLNA.ORG_OP=01;DLNA.ORG_CI=0";
	    final String videoProfile = videoTranscodeProfile + ";DLNA.ORG_FLAGS=01500000000000000000000000000000";
	    dlnaProfiles.put("video/avi", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/mp4", "DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/mpeg", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/quicktime", videoTranscodeProfile + ";DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/x-ms-wmv", "DLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/x-msvideo", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/x-ms-asf", videoTranscodeProfile + ";DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    dlnaProfiles.put("video/x-matroska", videoTranscodeProfile);
	    dlnaProfiles.put("video/x-flv", videoTranscodeProfile);

	    fallbackDlnaProfiles = new HashMap<>();
	    fallbackDlnaProfiles.put("video/quicktime", videoProfile);
	    fallbackDlnaProfiles.put("video/mp4", videoProfile);
	    fallbackDlnaProfiles.put("audio/wav", audioProfile);
	    fallbackDlnaProfiles.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000");
	    fallbackDlnaProfiles.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01");
	    fallbackDlnaProfiles.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
	}

	switch (deviceType) {
	case 1:
	case 2:
	    final String fallbackProfile = (String)fallbackDlnaProfiles.get(mimeType);
	    if (fallbackProfile != null) {
		return fallbackProfile;
	    }
	    break;
	case 3:
	    if ("audio/wav".equals(mimeType)) {
		return "*";
	    }
	    break;
	case 4:
	    if ("image/jpg".equals(mimeType) ||
		"image/png".equals(mimeType)) {
		return "DLNA.ORG_OP=01";
	    }
	    break;
	}

	final String profile = (String)dlnaProfiles.get(mimeType);
	if (profile != null) {
	    return profile;
	}

	return "*";
    }

    /**
     * Per-route controller created in onCreateRouteController; it shares rendererInfo with the
     * provider, so values written by the callbacks are visible here, and it schedules its timers
     * on the provider handler.
     */
    public final class PlatinumRouteController extends MyRouteController {

	/**
	 * transportState holds the codes set in onTransportStateChanged, starting at 1, the code used
	 * for STOPPED; previousState keeps the last different value and stateChangedAt the time it
	 * changed.
	 */
	public int transportState = 1;
	public long stateChangedAt = System.currentTimeMillis();
	public int previousState = transportState;
	/**
	 * pendingUri is the URI sent by loadItem until the renderer reports it as CurrentTrackURI,
	 * when it moves to currentTrackUri; pendingState holds a PLAYING state that arrived in
	 * between.
	 */
	public String currentTrackUri, pendingUri, pendingState;
	public MediaRendererInfo rendererInfo = null;

	// media state
	public long positionOffset, positionTimestamp;
	/**
	 * stoppedAt lets updateItem tell apart a stop sent here; volumeChangedAt and volume cache the
	 * last value set, so volume steps within one second build on it.
	 */
	public long stoppedAt;
	public long volumeChangedAt;
	public int volume;

	public PlatinumRouteController(Context context,
				       String routeId,
				       MediaRendererInfo rendererInfo) {
	    super(context, routeId);
	    this.rendererInfo = rendererInfo;
	}

	/**
	 * Requests position info once per run and does not reschedule itself; seekTo and each PLAYING
	 * state post it again.
	 */
	public Runnable positionPoller = new Runnable() {
		@Override
		public void run() {
		    mediaController.getPositionInfo(routeId);
		}
	    };

	/**
	 * Sends play one second after a load unless the renderer already reports TransportState
	 * PLAYING, so renderers that stay idle after opening a URI still start.
	 */
	public Runnable playIfStopped = new Runnable() {
		@Override
		public void run() {
		    String state = (String)rendererInfo.stateVariables.get("TransportState");
		    if (!"PLAYING".equals(state)) {
			mediaController.play(routeId);
		    }
		}
	    };

	@Override
	public void loadItem(PlaylistItem item) {
	    item.setPosition(0);
	    item.setState(3);
	    currentTrackUri = null;
	    pendingUri = item.getUri().toString();
	    positionOffset = -1;
	    positionTimestamp = -1;
	    mediaController.open2(routeId, pendingUri, buildDidlMetadata(item));

	    getHandler().removeCallbacks(positionPoller);
	    getHandler().removeCallbacks(playIfStopped);
	    getHandler().postDelayed(playIfStopped, 1000);
	}

	/**
	 * Splits whole seconds into h:mm:ss with the hours unpadded; for example, 3725 gives 1:02:05
	 * and 59 gives 0:00:59.
	 */
	public final String formatTime(long seconds) {
	    long hours = 0, minutes = 0;
	    if (seconds >= 3600) {
		hours = (seconds/3600);
		seconds -= (hours*3600);
	    }
	    if (seconds >= 60) {
		minutes = (seconds/60);
		seconds -= (minutes*60);
	    }
	    return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Example: a seek to 30000 ms at time 100000 sets the offset to 70000. While playing, a call
	 * at 105000 returns 35000; while paused, the timestamp 100000 keeps it at 30000. With both
	 * fields at -1 the result is 0.
	 */
	public final long getPosition() {
	    long position = 0;
	    if (positionTimestamp != -1) {
		position = positionTimestamp - positionOffset;
	    } else if (positionOffset != -1) {
		position = System.currentTimeMillis() - positionOffset;
	    }
	    return position;
	}

	public final boolean hasTrack() {
	    // we have a track if uri is set or pending is set
	    return currentTrackUri != null || pendingUri != null;
	}

	@Override
	public void stopPlayback() {
	    // Nothing is sent without a loaded or pending track. Stopping cancels both timers, so no
	    // play or position request follows, and records stoppedAt for updateItem.
	    if (!hasTrack()) { return; }
	    getHandler().removeCallbacks(positionPoller);
	    getHandler().removeCallbacks(playIfStopped);
	    stoppedAt = System.currentTimeMillis();
	    mediaController.stop(routeId);
	}

	@Override
	public void startPlayback() {
	    if (!hasTrack()) { return; }
	    mediaController.play(routeId);
	}

	@Override
	public void pausePlayback() {
	    if (!hasTrack()) { return; }
	    mediaController.pause(routeId);
	}

	@Override
	public boolean seekTo(PlaylistItem item, long position) {
	    if (!hasTrack()) { return false; }
	    if (!rendererInfo.seekSupported) {
		Log.v(LOG_TAG, "media renderer does not support seeking");
		return false;
	    }
	    item.setPosition(position);
	    // adjust position based on this
	    long now = System.currentTimeMillis();
	    positionOffset = now - position;
	    // freeze the position while paused
	    positionTimestamp = transportState == 2 ? now : -1;
	    // send seek command
	    mediaController.seek(routeId, formatTime(position/1000));
	    // setup timer to get position
	    getHandler().removeCallbacks(positionPoller);
	    getHandler().postDelayed(positionPoller, 3000);
	    return true;
	}

	/**
	 * Builds a DIDL-Lite item string for open2 from the item's metadata bundle. Absent strings are
	 * skipped; an absent track number or size reads as 0, so the track number is omitted and the
	 * size is written as 0. On an IOException the result is an empty string.
	 */
	public final String buildDidlMetadata(PlaylistItem item) {
	    final String mimeType = item.getMimeType();
	    final BaseBundle md = item.getMetadata();
	    final String title = md.getString("android.media.metadata.TITLE");
	    final String artist = md.getString("android.media.metadata.ARTIST");
	    final String composer = md.getString("android.media.metadata.COMPOSER");
	    final String album = md.getString("android.media.metadata.ALBUM_TITLE");
	    final String albumArtist = md.getString("android.media.metadata.ALBUM_ARTIST");
	    final int trackNumber = md.getInt("android.media.metadata.TRACK_NUMBER");
	    final String arturi = md.getString("android.media.metadata.ARTWORK_URI");
	    final long duration = md.getLong("android.media.metadata.DURATION");
	    final long size = md.getLong("Size");
	    try {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument(null, null);
		serializer.startTag(null, "item");
		serializer.attribute(null, "id", item.getUri().toString());
		serializer.attribute(null, "parentID", "");
		serializer.attribute(null, "restricted", "1");
		if (title != null) {
		    serializer.startTag(null, "dc:title");
		    serializer.text(title);
		    serializer.endTag(null, "dc:title");
		}
		if (artist != null) {
		    serializer.startTag(null, "dc:creator");
		    serializer.text(artist);
		    serializer.endTag(null, "dc:creator");
		    serializer.startTag(null, "upnp:artist");
		    serializer.attribute(null, "role", "Performer");
		    serializer.text(artist);
		    serializer.endTag(null, "upnp:artist");
		}
		if (composer != null) {
		    serializer.startTag(null, "upnp:artist");
		    serializer.attribute(null, "role", "Composer");
		    serializer.text(composer);
		    serializer.endTag(null, "upnp:artist");
		}
		if (album != null) {
		    serializer.startTag(null, "upnp:album");
		    serializer.text(album);
		    serializer.endTag(null, "upnp:album");
		}
		if (albumArtist != null) {
		    serializer.startTag(null, "upnp:artist");
		    serializer.attribute(null, "role", "AlbumArtist");
		    serializer.text(albumArtist);
		    serializer.endTag(null, "upnp:artist");
		}
		if (trackNumber > 0) {
		    serializer.startTag(null, "upnp:originalTrackNumber");
		    serializer.text(String.valueOf(trackNumber));
		    serializer.endTag(null, "upnp:originalTrackNumber");
		}
		if (arturi != null) {
		    serializer.startTag(null, "upnp:albumArtURI");
		    serializer.attribute(null, "dlna:profileID", "JPEG_TN");
		    serializer.text(arturi);
		    serializer.endTag(null, "upnp:albumArtURI");
		}
		serializer.startTag(null, "res");
		// Duration is in milliseconds and is written as h:mm:ss.mmm, so 185250 becomes
		// 0:03:05.250.
		serializer.attribute(null, "duration", String.format("%s.%03d", formatTime(duration/1000), (duration%1000)));
		serializer.attribute(null, "size", String.valueOf(size));
		// Device type 0 matches no special case, so only the main profile map or * is used.
		serializer.attribute(null, "protocolInfo", String.format("http-get:*:%s:%s", mimeType, PlatinumProvider.getDlnaProfile(0, mimeType)));
		serializer.text(item.getUri().toString()); // uri
		serializer.endTag(null, "res");
		serializer.startTag(null, "upnp:class");
		serializer.text("object.item.audioItem.musicTrack");
		serializer.endTag(null, "upnp:class");
		serializer.endTag(null, "item");
		serializer.endDocument();
		// The prefix checked is exactly 22 characters long, so substring(22) removes only that
		// prefix; output without it is returned unchanged.
		final String rv = writer.toString();
		// strip xml header line
		return rv.startsWith("<?xml version='1.0' ?>") ? rv.substring(22) : rv;
	    } catch(IOException e) {
		return "";
	    }
	}

	@Override
	public void onUpdateVolume(int delta) {
	    Log.v(LOG_TAG, routeId + ": update volume by " + delta);
	    long now = System.currentTimeMillis();
	    if ((now - volumeChangedAt) < 1000) {
		onSetVolume(volume + delta);
	    } else {
		onSetVolume(rendererInfo.getVolume() + delta);
	    }
	}

	@Override
	public void onSetVolume(int volume) {
	    Log.v(LOG_TAG, routeId + ": set volume to " + volume);
	    if (volume < 0) {
		volume = 0;
	    } else if (volume > 50) {
		volume = 50;
	    }
	    this.volume = volume;
	    volumeChangedAt = System.currentTimeMillis();
	    // the renderer's volume range is twice the route's
	    mediaController.setVolume(routeId, "Master", volume*2);
	}

	@Override
	public void onUnselect(int reason) {
	    routeControllers.remove(routeId);
	    if (reason != 1) {
		stopPlayback();
	    }
	}

	@Override
	public void updateItem(PlaylistItem item) {
	    // map the transport state to the item state
	    switch (transportState) {
	    case 1:
		if ((System.currentTimeMillis() - stoppedAt) < 1000) {
		    item.setState(5);
		} else if (previousState == 3) {
		    item.setState(4);
		}
		break;
	    case 2:
		item.setState(2);
		break;
	    case 3:
		item.setState(1);
		break;
	    case 6:
		item.setState(3);
		break;
	    case 7:
		item.setState(7);
		break;
	    }
	    item.setPosition(getPosition());
	}

	/**
	 * Called on the provider handler after the new value is stored. URI variables are handled even
	 * with no track; all other variables are ignored until a track is loaded or pending. A PLAYING
	 * state that arrives before the renderer confirms the pending URI waits in pendingState and is
	 * replayed once CurrentTrackURI matches.
	 */
	public void onStateVariableChanged(String variable) {
	    String value = (String)rendererInfo.stateVariables.get(variable);
	    if ("AVTransportURI".equals(variable)) {
		if (value.equals(pendingUri)) {
		    // fire a timer which checks if we're PLAYING
		    getHandler().removeCallbacks(playIfStopped);
		    getHandler().postDelayed(playIfStopped, 1000);
		    return;
		}
	    }
	    // check for track uri change
	    else if ("CurrentTrackURI".equals(variable)) {
		// if equal to pending then new track is now ready
		if (value.equals(pendingUri)) {
		    pendingUri = null;
		    currentTrackUri = value;
		    // if we now have a pending state further process it
		    if (pendingState != null) {
			onTransportStateChanged(pendingState);
			pendingState = null;
		    }
		    return;
		}
		// if we have an active track and change then process it
		else if (currentTrackUri != null && !currentTrackUri.equals(value)) {
		    currentTrackUri = null;
		    // notify the media router
		    MediaRouter.getInstance(getContext()).unselect(0);
		    return;
		}
	    }
	    // if not active stop processing
	    else if (!hasTrack()) {
		Log.v(LOG_TAG, "ignoring state variable change: " + variable);
		return;
	    }
	    // check for transport error
	    else if ("TransportStatus".equals(variable)) {
		if ("ERROR_OCCURRED".equals(value)) {
		    onTransportStateChanged(value);
		}
	    } else if ("TransportState".equals(variable)) {
		// ensure uri is effective prior to processing PLAYING state
		if (currentTrackUri == null && "PLAYING".equals(value)) {
		    Log.v(LOG_TAG, "postponing StateChanged(PLAYING) until track ready");
		    pendingState = value;
		} else {
		    onTransportStateChanged(value);
		}
	    }
	    // process relative time changes
	    else if ("RelTime".equals(variable)) {
		// RelTime resets the offset so getPosition counts from the renderer's value: while
		// playing, the offset becomes now minus RelTime; while paused, the timestamp is also
		// frozen at now.
		if (transportState == 3) {
		    positionTimestamp = -1;
		    positionOffset = System.currentTimeMillis() - rendererInfo.getRelTime();
		} else if (transportState == 2) {
		    positionOffset = (positionTimestamp = System.currentTimeMillis()) - rendererInfo.getRelTime();
		}
		// cleanup our stored RelTime state variable
		rendererInfo.stateVariables.remove("RelTime");
	    }
	}

	/**
	 * Turns a renderer state string into the internal code and adjusts timers. PLAYING schedules
	 * one position poll, PAUSED_PLAYBACK requests the position at once, TRANSITIONING cancels the
	 * poller, and STOPPED and ERROR_OCCURRED clear the position. Unknown strings change nothing
	 * and skip updateStatus; previousState and stateChangedAt move only on a real change.
	 */
	public void onTransportStateChanged(String state) {
	    int oldState = transportState;
	    switch (state) {
	    case "ERROR_OCCURRED":
		transportState = 7;
		positionOffset = -1;
		positionTimestamp = -1;
		break;
	    case "STOPPED":
		transportState = 1;
		positionOffset = -1;
		positionTimestamp = -1;
		break;
	    case "PAUSED_PLAYBACK":
		transportState = 2;
		mediaController.getPositionInfo(routeId);
		break;
	    case "PLAYING":
		transportState = 3;
		getHandler().postDelayed(positionPoller, 1000);
		break;
	    case "TRANSITIONING":
		transportState = 6;
		getHandler().removeCallbacks(positionPoller);
		break;
	    default:
		Log.v(LOG_TAG, "onTransportStateChanged unhandled: " + state);
		return;
	    }
	    if (transportState != oldState) {
		stateChangedAt = System.currentTimeMillis();
		previousState = oldState;
	    }
	    Log.v(LOG_TAG, "onTransportStateChanged: " + state);
	    updateStatus();
	}
    }

    /**
     * Receives renderer events from the MediaController; each handler posts its work onto the
     * provider handler, so their changes to rendererInfos and routeControllers happen on that
     * handler's thread.
     */
    public MediaController.Callbacks mediaCallbacks = new MediaController.Callbacks() {

	    @Override
	    public boolean mediaRendererAdded(final String uuid,
					      final String name,
					      final String description) {
		Log.v(LOG_TAG, "mediaRendererAdded uuid="+uuid+" name="+name);
		// run the following code on the provider's handler
		getHandler().post(new Runnable() {
			public void run() {
			    // if this already exists we don't care
			    if (rendererInfos.containsKey(uuid)) return;
			    // save description of this media renderer
			    rendererInfos.put(uuid, new MediaRendererInfo(name, description));
			    // get media renderer properties
			    mediaController.getInfo(uuid);
			    // update catalog descriptor
			    buildDescriptor();
			}
		    });
		return true;
	    }

	    @Override
	    public void mediaRendererRemoved(final String uuid) {
		Log.v(LOG_TAG, "mediaRendererRemoved uuid="+uuid);
		getHandler().post(new Runnable() {
			// Removal is skipped while a controller exists for the renderer, so a route in use
			// stays published.
			public void run() {
			    // check if this route has an active controller
			    if (routeControllers.containsKey(uuid)) return;
			    // try to remove from the renderer map
			    if (rendererInfos.remove(uuid) != null) {
				// if it was there then update the descriptor
				buildDescriptor();
			    }
			}
		    });
	    }

	    @Override
	    public void mediaRendererStateVariableChanged(final String uuid,
							  final String variable,
							  final String value) {
		Log.v(LOG_TAG, "mediaRendererStateVariableChanged uuid="+uuid+" name="+variable+" value="+value);
		// don't care if either variable or value is empty
		if (TextUtils.isEmpty(variable) ||
		    TextUtils.isEmpty(value)) {
		    return;
		}
		// The value is stored even when no controller exists, so a controller created later sees
		// the latest state.
		getHandler().post(new Runnable() {
			public void run() {
			    MediaRendererInfo info = (MediaRendererInfo)rendererInfos.get(uuid);
			    if (info != null) {
				info.stateVariables.put(variable, value);
				if ("Volume".equals(variable) ||
				    "Volume:Master".equals(variable)) {
				    info.volumeVariable = variable;
				    // republish routes with the new volume
				    buildDescriptor();
				}
				// track whether the renderer supports seeking
				if ("CurrentTransportActions".equals(variable)) {
				    // convert comma separated value list to lower case and trim whitespace per entry
				    List<String> actions = Arrays.stream(value.toLowerCase().split(",")).map(String::trim).toList();
				    // For example, Play, Seek ,Stop becomes play, seek and stop and sets
				    // seekSupported; X_DLNA_SeekTime counts as well.
				    info.seekSupported = actions.contains("seek") || actions.contains("x_dlna_seektime");
				}
				// get route controller
				PlatinumRouteController controller = (PlatinumRouteController)routeControllers.get(uuid);
				// pass effective state variable change to controller
				if (controller != null) {
				    controller.onStateVariableChanged(variable);
				}
			    } else {
				Log.e(LOG_TAG, "could not find media renderer info for uuid=" + uuid);
			    }
			}
		    });
	    }
	};

    /**
     * Rebuilds the whole provider descriptor from rendererInfos: one route per renderer, with its
     * uuid as id, the shared control filters, and the current volume with a maximum of 50 to match
     * the clamp in onSetVolume.
     */
    private void buildDescriptor() {
	Context context = getContext();
	MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
	MediaRendererInfo info;

	for (String uuid : (Set<String>)rendererInfos.keySet()) {
	    info = (MediaRendererInfo)rendererInfos.get(uuid);
	    builder.addRoute(new MediaRouteDescriptor.Builder(uuid, info.name)
		      .setDescription("DLNA")
		      .setConnectionState(2)
		      .addControlFilters(intentFilters)
		      .setPlaybackStream(3)
		      .setPlaybackType(1)
		      .setVolumeHandling(1)
		      .setVolume(info.getVolume())
		      .setVolumeMax(50)
		      .build());
	}

	setDescriptor(builder.build());
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
	// Pending messages are dropped first, so only the newest request takes effect.
	handler.removeCallbacksAndMessages(null);

	if (request != null) {
	    handler.sendMessage(handler.obtainMessage(2, (Boolean)request.isActiveScan()));
	} else {
	    // no discovery requested: stop searching unless a route is in use
	    if (routeControllers.size() == 0) {
		handler.sendEmptyMessage(1);
	    }
	}
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
	PlatinumRouteController controller = (PlatinumRouteController)routeControllers.get(routeId);
	if (controller == null) {
	    MediaRendererInfo info = (MediaRendererInfo)rendererInfos.get(routeId);
	    if (info != null) {
		controller = new PlatinumRouteController(getContext(), routeId, info);
		routeControllers.put(routeId, controller);
	    } else {
		Log.e(LOG_TAG,	"could not get renderer info for routeId: " + routeId);
	    }
	}
	return controller;
    }
}
