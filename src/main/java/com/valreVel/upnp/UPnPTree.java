/*
 * Serves the device's media library as a UPnP content directory by keeping an in-memory tree of
 * containers whose leaf containers hold stubs that fill themselves from content-provider queries.
 * initTree builds fixed containers under a root with ID "0": shared files, music (all tracks, by
 * album, by artist, by rating, by playlist), photos and videos. getNode turns a "$"-separated
 * object ID into a node by walking children from the root and populating each node it reaches, and
 * the browse and search callbacks sort and page the resolved container's children.
 * processFileRequest answers HTTP requests for media, shared files and thumbnails matched on
 * "airtwist" URIs. Content observers registered while populating raise the container and system
 * update IDs and report them to the server.
 */
package com.valreVel.upnp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayer.ArtworkUtils;
import com.valreVel.helpers.GoogleAnalyticsHelper;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.PathUtils;
import com.valreVel.widget.R;
import com.plutonisoft.platinum.BrowseInfo;
import com.plutonisoft.platinum.MediaContainer;
import com.plutonisoft.platinum.MediaObject;
import com.plutonisoft.platinum.MediaServer;
import com.plutonisoft.platinum.ResponseBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Extends MediaServer and implements its Callbacks, answering browse, search, update-ID and file
 * requests with the tree held here.
 */
public class UPnPTree extends MediaServer implements MediaServer.Callbacks {
	public static final String TAG = "UPnPTree";
	/**
	 * UPnP class names stored as each node's objectClass; populated items and containers copy the
	 * objectClass of the stub that creates them.
	 */
	static final String musicContainer = "object.container.music";
	static final String musicAlbum = "object.container.album.musicAlbum";
	static final String photoAlbum = "object.container.album.photoAlbum";
	static final String musicArtist = "object.container.person.musicArtist";
	static final String audioItem = "object.item.audioItem";
	static final String videoItem = "object.item.videoItem";
	static final String anyItem = "object.item";
	static final String anyContainer = "object.container";

    static final String imageItem = "object.item.imageItem";
    static final String photoItem = "object.item.imageItem.photo";

    static final String photoContainer = "object.container.photo";
	static final String storageFolder = "object.container.storageFolder";
	static final String playlistContainer = "object.container.playlistContainer";
    /**
     * These arrays become containers' searchClasses, which getSearchClasses hands to the server.
     */
    static final String[] audioItemArray = new String[] {audioItem};
    static final String[] videoItemArray = new String[] {videoItem};
    static final String[] photoItemArray = new String[] {photoItem};
    static final String[] allItemClasses = new String[] {audioItem,videoItem,photoItem};

    static final String[] allAudioClasses = new String[] {audioItem,musicAlbum,musicArtist,playlistContainer};
    static final String[] albumAudioClasses = new String[] {audioItem,musicAlbum,musicArtist};
    static final String[] artistAudioClasses = new String[] {audioItem,musicAlbum};

    /**
     * activityTask is the pending reset of activityFlag; at most one is kept live on
     * activityResetTimer because each new one cancels the last.
     */
    static TimerTask activityTask;
    static boolean activityFlag = false;
    static Timer activityResetTimer = new Timer();

	/**
	 * Default child order: compares titles case-insensitively when both are present, otherwise
	 * albums, otherwise artists, otherwise treats the pair as equal. For example two objects with
	 * null titles and albums "beta" and "Alpha" sort Alpha first.
	 */
	static Comparator<DTMediaObject> titleComparator = new Comparator<DTMediaObject>() {
		public int compare(DTMediaObject object1, DTMediaObject object2) {
			if (object1.title != null && object2.title != null)
				return object1.title.compareToIgnoreCase(object2.title);
			else if (object1.album != null && object2.album != null)
				return object1.album.compareToIgnoreCase(object2.album); 
			else if (object1.artist != null && object2.artist != null)
				return object1.artist.compareToIgnoreCase(object2.artist); 
			else 
				return 0;
		}
	};
	
	/**
	 * Orders ascending by playOrder with explicit comparisons rather than subtraction, so extreme
	 * values cannot overflow; album and playlist stubs install it and the containers they create
	 * inherit it.
	 */
	static Comparator<DTMediaObject> playOrderComparator = new Comparator<DTMediaObject>() {
		public int compare(DTMediaObject object1, DTMediaObject object2) {
			return object1.playOrder < object2.playOrder ? -1 : object1.playOrder > object2.playOrder ? 1 : 0;
		}
	};

	/**
	 * Read by each container observer: while true a content change is postponed 15 seconds instead
	 * of being applied at once, and the update runnable sets it back to false.
	 */
	static boolean deferUpdates = false;
	
	private UPnPService service;
	private Context context;
	/**
	 * Root container with ID "0" and no parent; every object ID built by getIdStartingWith begins
	 * with it, and getNode falls back to it for paths whose first part isn't "0".
	 */
	DTMediaContainer root = new DTMediaContainer("0", "Root", anyContainer, null, this);
	Handler delayHandler;
	String deviceName;

	/**
	 * Aliases from short container IDs that clients may ask for to paths in this tree; the reverse
	 * map lets an update on a tree path also be announced under its alias.
	 */
	private static final HashMap<String, String> msContainerMappings = new HashMap<String, String>();
	private static final HashMap<String, String> reverseMsContainerMappings = new HashMap<String, String>();
	
	static {
		// Two aliases point at the by-playlist container, so the reverse map built below keeps
		// only one of them for "0$M$E", whichever the HashMap iterates last.
		msContainerMappings.put("13", "0$M$E");
		msContainerMappings.put("F", "0$M$E");
		msContainerMappings.put("4", "0$M$A");
		msContainerMappings.put("15", "0$V$A");
		msContainerMappings.put("16", "0$P$A");
		msContainerMappings.put("6", "0$M$C");
		msContainerMappings.put("7", "0$M$B");
		msContainerMappings.put("5", "0$M$G");
		
		for (String key : msContainerMappings.keySet())
			reverseMsContainerMappings.put(msContainerMappings.get(key), key);
	}
	
    /**
     * Counts the children already in the container's map, which includes what its stubs added
     * while getNode populated it, but not stub rows that were never populated. A null mapping (an
     * artist search on "1") or an unknown ID gives 0.
     */
    public int getChildrenCount(String containerID, String searchCriteria) { 
    	containerID = getContainerMapping(containerID, searchCriteria);
    	if (containerID == null) 
    		return 0;
    	    		
    	DTMediaObject container = getNode(containerID);
    	if (container == null) 
    		return 0;
    		
    	return container.children.values().size();
    }
    
	/**
	 * A null mapping reports 0, an ID that resolves to no node reports the system update ID,
	 * otherwise the container's own counter, which its update runnable raises on each content
	 * change.
	 */
	public int getUpdateID(String objectID) {
		objectID = getContainerMapping(objectID, null);
		if (objectID == null) 
			return 0;
						
    	DTMediaObject container = getNode(objectID);
    	if (container == null) 
    		return systemUpdateId;
    	
    	// Reports the container's current update ID
    	int ret = container.updateId;
    	return ret;
    }	
	
	/**
	 * Shared zero-item answer with total, count and update ID all 0, returned when a browse target
	 * is missing, not a container or empty, or when a search maps to null.
	 */
	public final static BrowseInfo emptyResult = new DTBrowseInfo(new DTMediaObject[] {}, 0, 0, 0);
    
    /**
     * The ID is mapped only inside getNode; a found node comes back alone with total and returned
     * counts of 1 and its own update ID.
     */
    public BrowseInfo onBrowseMetadata(String objectID, String userAgent, String filter, int index, int count, String sortCriteria) {
   		DTMediaObject o = getNode(objectID);
   		Log.d(TAG, "Got node: " + o);
   		if (o != null)  
   			return new DTBrowseInfo(new DTMediaObject[] {o}, 1, 1, o.updateId);
   		else
   	    	return new DTBrowseInfo(new DTMediaObject[] {}, 0, 0, 0);
    }    
    
    /**
     * Raised by each container's update runnable and reported to the server; also the fallback
     * update ID for objects that cannot be resolved.
     */
    public int systemUpdateId = 1;
	
	/**
	 * Calls onChange(false) on each registered observer, which runs that container's update at
	 * once, or defers it when deferUpdates is set, as if its source had changed.
	 */
	public synchronized static void updateAllObservers() {
		if (DTMediaContainer.observerList != null) {
			for (ContentObserver c : DTMediaContainer.observerList) {
				c.onChange(false);
			}
		}
	}
    
    /**
     * Unregisters each observer, logging and skipping any that throws, then empties the shared
     * list so registerObserver creates and registers a fresh observer the next time a container
     * populates.
     */
    public synchronized static void close(ContentResolver resolver) {
    	for (ContentObserver c : DTMediaContainer.observerList) {
    		try {
   				resolver.unregisterContentObserver(c);
    		}
    		catch (Exception e) {
    			Log.e(TAG, "Failed to unregister a content observer");
    		}
    	}
    	DTMediaContainer.observerList.clear();
    }

    public static boolean getRecentActivityFlag() {
    	return activityFlag;
    }
    
    /**
     * Each call restarts a ten-minute window: the previous reset task is cancelled and purge drops
     * cancelled tasks from the timer queue, then a new task clears the flag after 10 * 60 * 1000 =
     * 600,000 ms. The flag therefore stays true until ten minutes pass with no lookup, browse,
     * search or file request.
     */
    public static void setRecentActivityFlag() {
    	Log.d(TAG, "MARKING ACTIVITY");
    	activityFlag = true;
    	    	    	
    	activityResetTimer.purge();
    	if (activityTask != null) {
    		activityTask.cancel();
    		activityTask = null;
    	}
    	
    	activityTask = new TimerTask() {
			@Override
			public void run() {
		    	Log.d(TAG, "CLEARING ACTIVITY");
		    	activityFlag = false;
			}    		
    	};
    	activityResetTimer.schedule(activityTask, 10 * 60 * 1000);
    }
    
    /**
     * ID of the last media item served through the content branch; repeated requests for the same
     * item, such as several reads of one file, record only one analytics event.
     */
    long lastStreamedId = -1;
    
    /**
     * delayHandler runs on the service's main looper and carries deferred observer updates;
     * initTree runs before any lookup, since getNode starts from root's children.
     */
    public UPnPTree(String name, UPnPService service) {
    	this.service = service;
    	this.context = service.getApplicationContext();
    	delayHandler = new Handler(service.getMainLooper());
		deviceName = name;
    	
		Log.d(TAG, "Calling initTree");
        initTree(service.getApplicationContext());
    }
    
	/**
	 * Every lookup counts as activity and restarts the service's lock timer. A null ID returns the
	 * root; otherwise the ID is mapped and split on "$", and each part selects a child of the
	 * current node, which is then populated under its own lock so that its stubs fill its children
	 * before the next part is looked up.
	 */
	public DTMediaObject getNode(final String objectID) {
		setRecentActivityFlag();
		if (service != null)
			service.resetLockTimer();

		DTMediaObject ret;
		if (objectID == null) {
			Log.d(TAG, "Object ID is null, returning root");
			ret = root;
		}
		else {
			// Example: "13" maps to "0$M$E" and splits into "0", "M", "E"; the walk takes root's M
			// child, then M's E child, and populating E runs its playlist stub so the playlists
			// become E's children.
			String path = getContainerMapping(objectID, null);
			
			// split takes a regular expression, so '$' has to be escaped.
			String[] parts = path.split("\\$");
			
			// A path not rooted at "0", including an empty ID, falls back to the root rather than
			// failing.
			if (!parts[0].equals("0"))
			{
				Log.e(TAG, "Object ID " + path + " is invalid, return root");
				ret = root;
			}
			else {
				int length = parts.length;
				// Root is trivially resolved
				ret = root;
				// Handle the rest of the parts 
				for (int i = 1; ret != null && i < length; i++) {
					Log.d(TAG, "Traverse to " + parts[i]);
					// A part with no matching child makes ret null, which ends the loop so the
					// method returns null; the browse callbacks turn that into an empty answer.
					ret = ret.traverseToChild(parts[i]);
					if (ret != null) {
						synchronized (ret) {
							ret.populate();
						}
					}
					Log.d(TAG, "Result is: " + ret);
				}
				Log.d(TAG, "Returning something: " + ret);
			}
		}
		return ret;

	}
	
	/**
	 * Resolves the container, sorts its children with its childComparator and returns the
	 * requested window, with the total child count and the container's update ID. Only objects
	 * already in the children map are listed, which the populate step in getNode takes care of.
	 */
	public BrowseInfo onBrowseDirectChildren(String objectID, String userAgent, String filter, int index, int count, String sortCriteria) {		
		objectID = getContainerMapping(objectID,null);

		setRecentActivityFlag();
		Log.d(TAG, "filter: " + filter);
		Log.d(TAG, "starting at: " + index);
		Log.d(TAG, "how many: " + count);
		Log.d(TAG, "sorted with: " + sortCriteria);
		
		if (service != null)
			service.resetLockTimer();

		DTMediaObject node = getNode(objectID);
		
		// Also catches a null node, since instanceof is false for null.
		if (! (node instanceof DTMediaContainer)) {
			Log.d(TAG, "Parent is not container, returning empty result");
			return emptyResult;
		}
				
		DTMediaContainer parent = (DTMediaContainer) node;
		Map<String,DTMediaObject> children = parent.children;
		Log.d(TAG, "Making results with " + children.size() + " children of " + parent + "(" + parent.title + ")");
		
		if (children.size() == 0) {
			Log.d(TAG, "Creating Empty Result...");
    	 	return emptyResult;
		}

		// Sorting				
		List<DTMediaObject> resultList = new ArrayList<DTMediaObject>(parent.children.values());
		// Sorting is done on a copy on each call; the children map itself has no order.
		Collections.sort(resultList, parent.childComparator);
		Log.d(TAG, "resultList 0 is: " + resultList.get(0).getTitle());
		
		// An index equal to the size is accepted and yields an empty page below.
		if (index < 0 || index > resultList.size()) {
			return new DTBrowseInfo(new DTMediaObject[] {}, resultList.size(), 0, parent.updateId);
		}
		
		// End of the window: when no more than count items remain after index the window runs to
		// the end, otherwise it stops at index + count, with a negative count treated as 0.
		// Example: 10 children, index 4, count 3 gives end 7 and items 4 to 6; count 20 keeps end
		// 10 and returns 6 items.
		int longestLength = resultList.size();
		if (count < longestLength - index) {
			longestLength = index + Math.max(count, 0);
		}
			
		DTMediaObject[] toReturn = resultList.subList(index, longestLength).toArray(new DTMediaObject[longestLength-index]);
		
		return new DTBrowseInfo(toReturn, resultList.size(), toReturn.length, parent.updateId);
	
	}

	/**
	 * Searches on the root ask for whole categories: a derivedfrom clause for audio, photo or
	 * video items sends them to the matching "all" container, tested in that order. An artist
	 * search on "1" returns null, which callers turn into an empty or zero answer. Otherwise the
	 * alias table is applied and unknown IDs pass through unchanged.
	 */
	private String getContainerMapping(String objectID, String search) {
		String ret;
		if (search != null) {
			if ("0".equals(objectID)) {
				if (search.contains("upnp:class derivedfrom \"object.item.audioItem\""))
					return "0$M$A";
				if (search.contains("upnp:class derivedfrom \"object.item.imageItem.photo\""))
					return "0$P$A";
				if (search.contains("upnp:class derivedfrom \"object.item.videoItem\""))
					return "0$V$A";
			}
			if ("1".equals(objectID) && search.contains("upnp:artist")) {
				return null;
			}
		}
		
		if (msContainerMappings.containsKey(objectID))
			ret = msContainerMappings.get(objectID);
		else
			ret = objectID;
		return ret;
	}
	
	/**
	 * Searches are answered as browses: a search that maps to a different ID browses that
	 * container's children, and a search inside the by-artist branch browses the "A" (all tracks)
	 * child of its target, so "0$M$C$12" becomes "0$M$C$12$A".
	 */
	public BrowseInfo onSearchContainer(String objectID, String search, String filter, int index, int count, String sortCriteria) {
		setRecentActivityFlag();
        Log.d(TAG, "Search in: " + objectID);
        Log.d(TAG, "Search: " + search);
        Log.d(TAG, "Filters: " + filter);
        Log.d(TAG, "Range: " + index + " to " + index + count);
        Log.d(TAG, "Sort: " + sortCriteria);

		if (service != null)
			service.resetLockTimer();
		
		Log.d(TAG, "MAPPING " + objectID);
		String oldObjectID = objectID;
		objectID = getContainerMapping(objectID, search);
		Log.d(TAG, "MAPPED TO " + objectID);
		
		if (objectID == null)
			return emptyResult;
		
		// A mapped container is answered by browsing its direct children.
		if (!objectID.equals(oldObjectID))
			return onBrowseDirectChildren(objectID, search, filter, index, count, sortCriteria);
		
		// By-artist.
		if (objectID.startsWith("0$M$C"))
			return onBrowseDirectChildren(objectID + "$A", search, filter, index, count, sortCriteria);
		else
			return onBrowseDirectChildren(objectID, search, filter, index, count, sortCriteria);
	}
	
	/**
	 * Decodes only the image header, so no pixels are allocated, and returns the MIME type
	 * BitmapFactory detects. Reading consumes the stream, so the caller has to open a new one for
	 * the body.
	 */
	public static String getMimeType(InputStream is) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		Log.d(TAG, "Got mimetype: " + o.outMimeType);
		return o.outMimeType;
	}
	
	/**
	 * Opens the artwork twice: the first stream is read by getMimeType and closed, because its
	 * position has moved, and a fresh stream becomes the response body. Returns false only when
	 * the first open finds no artwork; the second open is not checked, so the thumbnail branch's
	 * fallback sees null data if it fails.
	 */
	public boolean getArt(DTResponseBuffer result, long artID, ArtworkUtils.ArtworkKind kind) {
		InputStream is = ArtworkUtils.getArtworkStream(context, artID, kind, true);
		if (is == null)
			return false;
		result.setMimeType(getMimeType(is));
		try {
			is.close();
		} catch (IOException e) {}
		is = ArtworkUtils.getArtworkStream(context, artID, kind, true);
		result.setData(is);
		return true;		
	}
	
	/**
	 * Codes returned by matcher for the three kinds of file URI.
	 */
	private static final int URI_CONTENT = 0;
	private static final int URI_THUMB = 1;
	private static final int URI_SHARED = 2;
	private static final String[] locationProjection = new String[] { "LocalPath" };
	private static final String[] albumProjection = new String[] { "AlbumId" };

	static UriMatcher matcher;
	
	static {		
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Patterns on authority "airtwist": content/<number>/<any segment>, shared/<number> and
		// thumb/<any segment>/<number>. The # segments match digits only, so the parsing in
		// processFileRequest receives numeric text.
		matcher.addURI("airtwist", "content/#/*",URI_CONTENT);
		matcher.addURI("airtwist", "shared/#",URI_SHARED);
		matcher.addURI("airtwist", "thumb/*/#",URI_THUMB);
	}

	/**
	 * Registry of shared files keyed by the number putShare hands out; the shared branch of
	 * processFileRequest looks files up here by that number.
	 */
	final static HashMap<Integer, DTMediaItem> fileMap = new HashMap<Integer, DTMediaItem>();
	static int mapId = 0;
	/**
	 * Registers a file for sharing and returns its number, the first being 1. The object class
	 * follows the prefix of the MIME type from the file name's extension, falling back to plain
	 * object.item; the item has no parent, so it is not placed in the tree, and its extension
	 * field holds the whole file name, which the shared branch opens as a path.
	 */
	public static final synchronized int putShare(String fileName) {
		mapId++;
		String mimeType = PathUtils.getMimeTypeFromExtension(fileName);
		String objectClass = "object.item";
		if (mimeType.startsWith("video"))
			objectClass = "object.item.videoItem";
		if (mimeType.startsWith("audio"))
			objectClass = "object.item.audioItem";
		if (mimeType.startsWith("image"))
			objectClass = "object.item.imageItem.photo";
		
		DTMediaItem m = new DTMediaItem("0$S$" + mapId, fileName, objectClass, null);
		m.contentPath = "content://airtwist/shared/" + mapId;
		m.extension = fileName;
		fileMap.put(mapId, m);
		return mapId;
	}
	
    /**
     * Serves one HTTP request: holds the service's locks for the whole call and releases them in
     * finally, together with any cursor. A missing file is logged and the buffer is returned as it
     * stands, possibly with no data and the default MIME type; an IllegalStateException makes the
     * answer null. ifModifiedSince is not consulted.
     */
    public ResponseBuffer processFileRequest(String url, String query, String userAgent, long ifModifiedSince) {
        Uri uri = Uri.parse(url);
        Log.d(TAG, "Agent: " + userAgent);
        Log.d(TAG, "Uri: " + uri);
        Log.d(TAG, "Query: " + query);
        Log.d(TAG, "URI Match: " + matcher.match(Uri.parse(url)));

    	setRecentActivityFlag();
		
        // Makes sure the service stays alive while it is serving content. 
        if (service != null) 
			service.holdLocks();
		
		Cursor c = null;
		
		DTResponseBuffer result = new DTResponseBuffer();
		
		try {
        	switch (matcher.match(uri)) {
        	case URI_CONTENT: {
				// Segment 0 is "content" and segment 1 the media ID, so content/57/x gives 57.
				String contentIdstring = uri.getPathSegments().get(1);
				long contentId = Long.parseLong(contentIdstring);
				Log.d(TAG, "URI_CONTENT:  " + uri.getPath());
				
				// The "albumArt=true" query asks for the track's artwork rather than the track
				// itself.
				if (query.equals("albumArt=true")) {
					getArt(result,contentId,ArtworkUtils.ArtworkKind.Audio);
				}
				else {
					// The row is looked up only to read LocalPath for the MIME type; the bytes
					// come from the media store's own URI for the ID. No matching row leaves the
					// buffer empty.
					c = context.getContentResolver().query(DtMediaStore.Media.CONTENT_URI, locationProjection,
							"_id==" + contentId, null, null);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
		        		Uri dturi = Uri.withAppendedPath(DtMediaStore.Media.getContentUri(), contentIdstring);
		
						result.setData(context.getContentResolver().openInputStream(dturi));
	    				result.setMimeType(PathUtils.getMimeTypeFromExtension(c.getString(0)));
	            		
						if (contentId != lastStreamedId) {
							lastStreamedId = contentId; 
							GoogleAnalyticsHelper gah = GoogleAnalyticsHelper.getInstance();
							if (gah != null)
	           					gah.trackEvent("UPnP", "ItemFetched", userAgent , 0);
	            		}
					}
				}
				break;
			}
			
        	case URI_SHARED: {
				String fileId = uri.getPathSegments().get(1);
				
				// An unknown number leaves the buffer empty.
				DTMediaItem obj = fileMap.get(Integer.valueOf(fileId));
				if (obj == null) {
					Log.d(TAG, "No shared file with id: " + fileId);
					break;
				}
				
				Log.d(TAG, "Trying to open shared file path: " + obj.extension);
				Log.d(TAG, "Trying to open shared file location: " + obj.contentPath);
    			result.setMimeType(PathUtils.getMimeTypeFromExtension(obj.extension));
				// extension holds the full file name given to putShare, so it is opened directly
				// as a file path.
				result.setData(new FileInputStream(new File(obj.extension)));			
				break;
			}

        	case URI_THUMB: {
				Log.d(TAG, "URI_THUMB");
				// thumb/<type>/<id>: segment 1 selects the artwork type and segment 2 the ID it
				// applies to.
				String artType = uri.getPathSegments().get(1);
				String artIdstring = uri.getPathSegments().get(2);
				long artId = Long.parseLong(artIdstring);
				
				// Root artwork is chosen by device name, with a case-insensitive "PONIES" prefix
				// selecting the alternate logo; the numeric ID is not used.
				if (artType.equals("root")) {
					Log.d(TAG, "Root thumbnail");
        			if (deviceName.toUpperCase().startsWith("PONIES")) {
            			Log.d(TAG, "Special");
 						result.setData(context.getResources().openRawResource(R.drawable.upnp_logo_alt));
 					}
 					else {
            			Log.d(TAG, "SNormal");
 						result.setData(context.getResources().openRawResource(R.drawable.sdcard_airsync_orb));
 					}
    				result.setMimeType("image/png");	
				}
				
				if (artType.equals("artist")) {
	            	Log.d(TAG, "Artist thumbnails");

		            // An artist has no artwork of its own, so one of the artist's tracks with an
		            // album is picked at random through the random() sort order and that album's
		            // artwork is used; -1 marks that none was found.
		            c = context.getContentResolver().query(DtMediaStore.Media.CONTENT_URI, albumProjection, 
							"AlbumId NOT NULL AND ArtistId==" + artId,
							null, "random()");
		            
		            artId = -1;
		            
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						artId = c.getLong(0); // AlbumId
					}
					Log.d(TAG, "Got albumId: " + artId);

					if (artId != -1) {
						getArt(result, artId, ArtworkUtils.ArtworkKind.Album);
					}
    			}
				
				if (artType.equals("audio")) {
					getArt(result,artId,ArtworkUtils.ArtworkKind.Audio);
				}
				
				if (artType.equals("video") || artType.equals("photo")) {
					ArtworkUtils.ArtworkKind kind = null;
					
					if (artType.equals("video")) kind = ArtworkUtils.ArtworkKind.Video;
					if (artType.equals("photo")) kind = ArtworkUtils.ArtworkKind.Photo;
					
					getArt(result,artId,kind);
				}

				if (artType.equals("album")) {
					getArt(result, artId, ArtworkUtils.ArtworkKind.Album);
				}

				// Always have something to return.
				if (result.getData() == null) {
					// Every thumbnail request ends with data: types no branch handles, such as
					// playlist or genre, an artist without albums, or a failed artwork lookup all
					// get the default orb as PNG.
					result.setData(context.getResources().openRawResource(R.drawable.sdcard_airsync_orb));
    				result.setMimeType("image/png");
				}
				break;
			}
        	
	        default: {
	        	Log.d(TAG, "NO URI MATCH");
	        	break;
	        }
		}
		} catch (FileNotFoundException ise) {
			Log.e(TAG, "File not found: " + ise);
		} catch (IllegalStateException e) {
			return null;
		}
		finally {
			// Release the lock hold
	        if (service != null) 
	    		service.releaseLockHold();
	        
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "Returning response buffer with is: " + result.getData() + " and mimeType " + result.getMimeType());
	    return result;
	}
    
	/**
	 * Builds the fixed part of the tree. Each container constructor adds itself to its parent's
	 * children under its id, and each stub constructor moves itself into its parent's stubs under
	 * "_". Containers created under a stub are templates: the stub's populator clones them into
	 * each container it creates, so the by-artist branch yields paths such as
	 * 0$M$C$<artist>$B$<album>$<track>.
	 */
	public void initTree(Context context) {
		Resources r = context.getResources();

		// An empty thumbnail path replaces the root-logo path that the container constructor
		// assigns.
		root.thumbnailPath="";
    	
		Log.d(TAG, "Building tree elements now: ");

    	// Shared files live under "0$S"; its stub answers from fileMap rather than from a query.
    	DTMediaContainer s =  new DTMediaContainer("S", "", anyContainer, allItemClasses, root);		
		new SharedFileStub(s);
		
		DTMediaContainer m =  new DTMediaContainer("M", r.getString(R.string.upnp_category_music), musicContainer, allAudioClasses, root);
 	    
 		// Type A = all tracks
 		DTMediaContainer m_a =  new DTMediaContainer("A", r.getString(R.string.upnp_category_all_music), musicContainer, audioItemArray, m);		
 		new TrackStub(m_a);
 		
 		// Type B = by album 
 		DTMediaContainer m_b = new DTMediaContainer("B", r.getString(R.string.upnp_category_by_album), musicContainer, audioItemArray, m);
 		AlbumStub m_b_x = new AlbumStub(m_b);
 		new AlbumTrackStub(m_b_x);
 		
 		// Type C = by artist.
 		DTMediaContainer m_c = new DTMediaContainer("C", r.getString(R.string.upnp_category_by_artist), musicContainer, artistAudioClasses, m);
 		DTMediaStub m_c_x = new ArtistStub(m_c); 

 		// The templates "A" and "B" nest under the artist stub, so each artist gets an all-tracks
 		// and a by-album view, both narrowed by that artist's ID filter.
 		DTMediaContainer m_c_x_a = new DTMediaContainer("A", r.getString(R.string.upnp_category_all_tracks), musicContainer, audioItemArray, m_c_x);
 		new TrackStub(m_c_x_a);
 		
 		DTMediaContainer m_c_x_b = new DTMediaContainer("B", r.getString(R.string.upnp_category_by_album), musicContainer, albumAudioClasses, m_c_x);
 		DTMediaStub m_c_x_b_x = new AlbumStub(m_c_x_b);
 		 
 		// Tracks of an album inside the artist view come from TrackPopulator, whose play-order
 		// column is NULL, so their playOrder stays 0 and the play-order sort the album inherits
 		// leaves them in map order.
 		new TrackStub(m_c_x_b_x);

 		// Type R = by rating.
 		DTMediaContainer m_r = new DTMediaContainer("R", r.getString(R.string.upnp_category_by_rating), musicContainer, audioItemArray, m);
 		// The by-rating branch gets six fixed star containers from RatingPopulator, each cloning
 		// this track stub under its rating filter.
 		RatingStub m_r_x = new RatingStub(m_r);
 		new TrackStub(m_r_x);

 		// Type E = by playlist.
 		DTMediaContainer m_e = new DTMediaContainer("E", r.getString(R.string.upnp_category_by_playlist), playlistContainer, audioItemArray, m);
 		PlaylistStub m_e_x = new PlaylistStub(m_e); 		
 		new PlaylistMemberStub(m_e_x);
 	    	
 		DTMediaContainer p = new DTMediaContainer("P", r.getString(R.string.upnp_category_photo), storageFolder, photoItemArray, root);
 		
         DTMediaContainer p_a = new DTMediaContainer("A", r.getString(R.string.upnp_category_all_photos), storageFolder, photoItemArray, p);		
         new PhotoStub(p_a);
 		
 	    DTMediaContainer v = new DTMediaContainer("V", r.getString(R.string.upnp_category_video), storageFolder, videoItemArray, root);
 		
  	    DTMediaContainer v_a = new DTMediaContainer("A", r.getString(R.string.upnp_category_all_videos), storageFolder, videoItemArray, v);		
        new VideoStub(v_a);
 	}
	
	/**
	 * Node of the tree and the MediaObject handed to the server. Its id is only the last path
	 * part; getObjectID and getParentID rebuild full IDs by walking parent links. Items leave
	 * traverseToChild and populate as no-ops, so a path cannot continue below an item.
	 */
	public static class DTMediaObject implements MediaObject,Cloneable {
		public Map<String,DTMediaObject> children = new HashMap<String,DTMediaObject>();
		/**
		 * Process-wide counter giving each constructed object a distinct thisID; clones copy the
		 * value rather than taking a new one.
		 */
		static int privID = 0;
 		public boolean isContainer = false;
 		int thisID;
		
		String title;
		public String id;
		String album;
		String artist;
		String albumArtist;
		String genre;
		String contentPath;
		String thumbnailPath;
		String extension;
		long size;
		int duration;
		int playOrder;
		String trackNumber;
		String objectClass;
		public DTMediaContainer parent;
		UPnPTree tree;
		int updateId = 1;
		public String filter;
		
		/**
		 * Takes the tree from the parent, so an object built without one has no tree unless it is
		 * set afterwards, as the root constructor does. Adding to the parent replaces any earlier
		 * child with the same id.
		 */
		public DTMediaObject(String id, String title, String objectClass, DTMediaContainer parent) {
			if (parent != null)
				this.tree = parent.tree;
			
			this.id = id;
			this.thisID = ++privID;
			if (parent != null) {
				parent.children.put(id, this);
				this.parent = parent;
			}
			this.title = title;
			this.objectClass = objectClass;
		}
		
		public void populate()  {}
		
		public String getReferenceID() {
			return getIdStartingWith(this);
		}
		
		public String getExtension() {
			return extension;
		}
		
		public DTMediaObject clone() {
    		DTMediaObject newObj = null;
			try {
				newObj = (DTMediaObject) super.clone();
			} catch (CloneNotSupportedException e) {
				Log.d(TAG, "DTMediaObject Clone not supported, returning null");
			}
			return newObj;
		}
		
		/**
		 * Joins ids from the root down with "$": each step prefixes "$" and the node's id, and the
		 * leading "$" is cut at the end. Track 57 under the all-tracks container gives "0$M$A$57";
		 * a null node gives "-1", which becomes the root's parent ID.
		 */
		private String getIdStartingWith(DTMediaObject node) {
			if (node == null) 
				return "-1";
			
			StringBuilder result = new StringBuilder();
			DTMediaObject o = node;
			while (o != null) { 
				result.insert(0, o.id);
				result.insert(0, "$");
				o = o.parent;
			}
			return result.substring(1);
		}
		
		public void collectFilters(List<String> result) {
		}
		
		public String getParentID() {
			return getIdStartingWith(this.parent);
		}

		public String getObjectID() {
			return getIdStartingWith(this);
		}
		
		public DTMediaObject traverseToChild(String objectID) {
			return null;
		}
		
		public String getAlbum() {
			return album;
		}
		public String getAlbumArtist() {
			return albumArtist;
		}

		public String getArtist() {
			return artist;
		}

		public String getContentPath() {
			return contentPath;
		}

		public String getCreator() {
			return artist;
		}

		public String getObjectClass() {
			return objectClass;
		}

		public String getThumbnailPath() {
			return thumbnailPath;
		}

		public String getGenreName() {
			return genre;
		}

		/**
		 * Integer division truncates, so 185,999 ms reports 185 seconds.
		 */
		public int getDuration() {
			// Stored in milliseconds, reported in seconds.
			return duration / 1000;
		}

		public long getSize() {
			return size;
		}

		public String getTitle() {
			return title;
		}
	}
	
	/**
	 * Container node: children holds the objects browses list, stubs holds populator hosts that
	 * are never listed. Its filter is an SQL fragment that collectFilters gathers up the parent
	 * chain to narrow stub queries.
	 */
	public static class DTMediaContainer extends DTMediaObject implements MediaContainer {
		public Map<String,DTMediaStub> stubs = new HashMap<String,DTMediaStub>();
		String[] searchClasses;
		/**
		 * Title order by default; album and playlist stubs replace it with play order, and
		 * containers created from a stub take the stub's comparator.
		 */
		Comparator<DTMediaObject> childComparator = titleComparator;

		public DTMediaContainer(String id, String title, String objectClass, String[] searchClasses, DTMediaContainer parent) {
			super(id, title, objectClass, parent);
			this.searchClasses = searchClasses;
			thumbnailPath="content://airtwist/thumb/root/1";
		}

		/**
		 * Root constructor: there is no parent to take the tree from, so it is set here.
		 */
		public DTMediaContainer(final String id, final String title, String objectClass, String[] searchClasses, UPnPTree tree) {
			this(id, title, objectClass, searchClasses, (DTMediaContainer) null);
			this.tree = tree;
		}

		/**
		 * Clones each child and stub of the template and points the clones at this container under
		 * the template's keys; cloning a container copies its own children and stubs the same way,
		 * so whole template subtrees are duplicated.
		 */
		public void copyChildrenFrom(DTMediaContainer o) {			
			for (String key : o.children.keySet()) {
				DTMediaObject newObj = o.children.get(key).clone();
				newObj.parent = this;
				this.children.put(key, newObj);				
			}
			for (String key : o.stubs.keySet()) {
				DTMediaStub newObj = o.stubs.get(key).clone();
				newObj.parent = this;
				this.stubs.put(key, newObj);				
			}
		}

		/**
		 * Object.clone would share the maps with the original, so fresh maps are installed before
		 * the recursive copy. Returns null if the superclass clone failed.
		 */
		public DTMediaContainer clone() {
    		DTMediaContainer newObj  = (DTMediaContainer) super.clone();
    		if (newObj != null) {
    			newObj.children = new HashMap<String,DTMediaObject>();
    			newObj.stubs = new HashMap<String,DTMediaStub>();
    			newObj.copyChildrenFrom(this);
    		}
    		else
    			Log.d(TAG, "Didn't clone DTMediacontainer successfully");
			return newObj;
		}
		
		public boolean isContainer() {
			return true;
		}
		
		/**
		 * Refreshes each stub under this container's lock, then registers a content observer for
		 * stubs that have a source URI; stubs without one, like the shared-file stub, are not
		 * watched.
		 */
		public void populate() {
			// Don't let the stubs be modified when we populate
			synchronized (this) {				
				// Populate all the stubs
				for (DTMediaStub stub : stubs.values()) {
					stub.populate();
					
				    Uri childSource = stub.populator.getSource(stub);
				    if (childSource != null) {
				    	registerObserver(stub);
				    }
				}
			}
		}

		public DTMediaObject traverseToChild(String objectID) {
			return children.get(objectID);
		}
		
		/**
		 * Adds this container's filter, then its ancestors', so a stub's query is narrowed by
		 * every level above it; for an artist's all-tracks stub that yields the artist's ArtistId
		 * clause.
		 */
		public void collectFilters(List<String> result) {
			if (filter != null) {
				result.add(filter);				
			}
			if (parent != null)
				parent.collectFilters(result);
		}
				
		/**
		 * Unlike the ID-based count on the tree, this one adds each stub's query count to the
		 * listed children.
		 */
		public int getChildrenCount() {
			int stubpop = 0;
			for (DTMediaStub stub : stubs.values())
				stubpop += stub.getCount();
			return children.size() + stubpop;
		}
		
		public String[] getSearchClasses() {
			return searchClasses;
		}

		/**
		 * Shared by all containers so close and updateAllObservers reach every registered
		 * observer.
		 */
		private static Vector<ContentObserver> observerList = new Vector<ContentObserver>();
		ContentObserver observer = null;
		
		/**
		 * Creates and registers an observer only when this container has none or close dropped it
		 * from the list; later stubs of the same container are skipped, so a container watches
		 * only the first stub source it registers. Changes under that URI or its descendants run
		 * the container's update runnable, at once or after 15 seconds when deferUpdates is set.
		 */
		protected void registerObserver(final DTMediaStub stub) {			
			if (observer ==  null || !observerList.contains(observer)) {
				observer = new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						Log.d(TAG, "observer fired, self is " + selfChange);
						if (selfChange == false) {
							if (deferUpdates) {
								Log.d(TAG, "DEFERRING UPDATE");
								stub.tree.delayHandler.removeCallbacksAndMessages(null);
								// Clearing every pending callback on the handler before posting
								// means a burst of changes during a deferral ends in one update 15
								// seconds after the last of them.
								stub.tree.delayHandler.postDelayed(updaterRunnable, 15000);
							}
							else {
								updaterRunnable.run();
							}
						}
					}
				};
						    
			    Uri childSource = stub.populator.getSource(stub);
				Log.i(TAG, "Registered:" + childSource + " for container " + this.getObjectID());
			    tree.service.getApplicationContext().getContentResolver().registerContentObserver(childSource, true, observer);
			    observerList.add(observer);
			}
		}

		long lastUpdateTime=0;
		/**
		 * Raises the system ID and this container's ID by one each, reports the container's new ID
		 * under its tree path and, for mapped paths, under the short alias, then reports the new
		 * system ID. For "0$M$E" the alias is "13" or "F", whichever the reverse map kept.
		 */
		Runnable updaterRunnable = new Runnable() {
			public void run() {
				deferUpdates=false;
				Log.d(TAG, "******Content Update!");
				// Update the system update ID
				tree.systemUpdateId++;
				updateId++;
				
				String containerID = getObjectID();
				tree.updateContainerUpdateID(containerID, updateId);
				if (reverseMsContainerMappings.containsKey(containerID))
					tree.updateContainerUpdateID(reverseMsContainerMappings.get(containerID), updateId);
				tree.updateSystemUpdateID(tree.systemUpdateId);
			}		
		};
	}

	/**
	 * A container that is never listed: it sits in its parent's stubs and hands counting, lookup
	 * and refresh to its populator, whose created objects are attached to the stub's parent.
	 */
	public static class DTMediaStub extends DTMediaContainer {
		public Populator populator = null;

		public DTMediaStub (String id, String title, String objectClass, String[] searchClasses, DTMediaContainer parent) {		
			super(id, title, objectClass, searchClasses, parent);
			// Moving itself out of children keeps it out of browse results and out of the parent's
			// traverseToChild; since every stub uses id "_", a container keeps at most one stub.
			parent.children.remove(id);
			parent.stubs.put(id, this);
		}
		
		/**
		 * The populator is cloned too so the copy does not share it with the template.
		 */
		public DTMediaStub clone() {
    		DTMediaStub newObj = (DTMediaStub) super.clone();
    		newObj.populator= populator.clone();
			return newObj;
		}		

		public void populate() {						
			if (populator != null) {
				populator.populate(this);
			}
		}
	
		public int getCount() {
			return (populator != null) ? populator.getCount(this) : 0;
		}

		public boolean observerRegistered=false;
		/**
		 * Lookup by ID goes to the populator, which can query for a row not yet populated.
		 */
		public DTMediaObject traverseToChild(String objectID) {
			return (populator != null) ? populator.getSingle(this, objectID) : null;
		}

		int lastUpdatedId = -1;
		/**
		 * currentPopulation maps row IDs to the objects this stub created; unvisited is scratch
		 * space reused by each populate pass.
		 */
		Map<String, DTMediaObject> currentPopulation = new HashMap<String,DTMediaObject>();			
		Map<String, DTMediaObject> unvisited = new HashMap<String,DTMediaObject>();			
	}

	
	public static class DTMediaItem extends DTMediaObject {
		public DTMediaItem(String id, String title, String objectClass, DTMediaContainer parent) {
			super(id, title, objectClass, parent);
		}	
		
		/**
		 * Items report a reference ID built from their own id alone, not from a tree path.
		 */
		public String getReferenceID() {
			return "content_" + id;
		}
	}


	// A stub that populates itself by examining the media store.
	public static class TrackStub extends DTMediaStub {
		/**
		 * Created tracks take the stub's audioItem class; no searchClasses are set.
		 */
		public TrackStub(DTMediaContainer parent) {
			super("_", "TRACK STUB", audioItem, null, parent);
			populator = new TrackPopulator(this);			
		}
	}

	public static class AlbumTrackStub extends DTMediaStub {
		public AlbumTrackStub(DTMediaContainer parent) {
			super("_", "ALBUM TRACK STUB", audioItem, null, parent);
			populator = new AlbumTrackPopulator(this);			
		}
	}
	
	public static class ArtistStub extends DTMediaStub {
		public ArtistStub(DTMediaContainer parent) {
			super("_", "ARTIST STUB", musicArtist, artistAudioClasses, parent);
			populator = new ArtistPopulator(this);			
		}
	}

	public static class AlbumStub extends DTMediaStub {
		public AlbumStub(DTMediaContainer parent) {
			super("_", "ALBUM STUB", musicAlbum, audioItemArray, parent);
			populator = new AlbumPopulator(this);			
			// Album containers it creates inherit play-order sorting, so their tracks, whose play
			// order comes from TrackNumber, list in track order.
			childComparator = playOrderComparator;
		}
	}

	public static class GenreStub extends DTMediaStub {
		public GenreStub(DTMediaContainer parent) {
			super("_", "GENRE STUB", playlistContainer, audioItemArray, parent);
			populator = new GenrePopulator(this);			
		}
	}

	public static class PlaylistStub extends DTMediaStub {
		public PlaylistStub(DTMediaContainer parent) {
			super("_", "PLAYLIST STUB", playlistContainer, audioItemArray, parent);
			populator = new PlaylistPopulator(this);
			// Playlist containers inherit play-order sorting, so members list in the order of
			// their PlayOrder column.
			childComparator = playOrderComparator;
		}
	}

	public static class PhotoStub extends DTMediaStub {
		public PhotoStub(DTMediaContainer parent) {
			super("_", "TRACK STUB", photoItem, photoItemArray, parent);
			populator = new PhotoPopulator(this);			
		}
	}

	public static class VideoStub extends DTMediaStub {
		public VideoStub(DTMediaContainer parent) {
			super("_", "TRACK STUB", videoItem, videoItemArray, parent);
			populator = new VideoPopulator(this);			
		}
	}

	public static class RatingStub extends DTMediaStub {
		public RatingStub(DTMediaContainer parent) {
			super("_", "RATING STUB", musicContainer, audioItemArray, parent);
			populator = new RatingPopulator(this);			
		}
	}

	public static class PlaylistMemberStub extends DTMediaStub {
		public PlaylistMemberStub(DTMediaContainer parent) {
			super("_", "TRACK STUB", audioItem, null, parent);
			populator = new PlaylistMemberPopulator(this);			
		}
	}

	public static class SharedFileStub extends DTMediaStub {
		public SharedFileStub(DTMediaContainer parent) {
			super("_", "FILE STUB", anyItem, null, parent);
			populator = new SharedFilePopulator(this);			
		}
	}
	
	/**
	 * Lists a playlist's members from the collection-members URI of the playlist container above
	 * the stub, ordered by PlayOrder.
	 */
	private static class PlaylistMemberPopulator extends DTMediaPopulator {
		public PlaylistMemberPopulator(DTMediaStub parent) {
			super(DtMediaStore.Media.CONTENT_URI,
					"Title", "ArtistName", "LocalPath", "Duration", 
					"Size", "ArtworkLocalPath", 
					"GenreName", "AlbumName", "MediaInfo._id", "audio",
					"PlayOrder",
					"Type = " + DtMediaStore.MediaType.Audio.ordinal());
			// Replaces the first column "_id" with "MediaId", so items and their content URLs use
			// the media ID rather than the membership row.
			columns[0] = "MediaId";
		}
		
		@Override
		public Uri getSource(DTMediaStub parent) {
			// parent.parent is the playlist container, whose id is the collection's _id.
			return DtMediaStore.MediaCollections.Members.getContentUri(Long.parseLong(parent.parent.id));
		}
		
		protected String getSortOrder(DTMediaStub parent) {
			return "PlayOrder";
		}
	}

	/**
	 * Creates six fixed containers once, one per rating bucket, and reports 6 without querying;
	 * populate returns false after the first call, so later refreshes report no change.
	 */
	private static class RatingPopulator implements Populator {
		RatingPopulator(DTMediaContainer parent) {}
		boolean populated = false;
		/**
		 * Five characters in all: rating copies of the first character followed by 5 - rating
		 * copies of the second, so 2 gives two then three.
		 */
		private String ratingString(int rating) {
			StringBuilder result = new StringBuilder();

			for (int i=rating; i > 0; i--)
				result.append("\u2605");
			for (int i=5-rating; i > 0; i--)
				result.append("\u2729");
			
			return result.toString();			
		}
		
		public boolean populate(DTMediaStub parent) {
			if (populated)
				return false;
			
			// Bucket 0 holds unrated or zero ratings, bucket 1 ratings above 0 up to 20, and each
			// next bucket the following 20, so a rating of 45 lands in "3" and anything above 80
			// in "5".
			for (int i=0; i <= 5; i++) {
				// Created with the rating stub's parent, so the six containers appear among the
				// by-rating container's children with IDs "0" to "5".
				DTMediaContainer c = new DTMediaContainer("" + i, ratingString(i), parent.objectClass, parent.searchClasses, parent.parent);
				c.children = new HashMap<String,DTMediaObject>(parent.children);
				c.stubs = new HashMap<String,DTMediaStub>(parent.stubs);
				if (i==0)
					c.filter = "(Rating IS NULL OR Rating == 0)"; 
				if (i==1)
					c.filter = "Rating > 0 AND Rating <= 20"; 
				if (i==2)
					c.filter = "Rating > 20 AND Rating <= 40"; 
				if (i==3)
					c.filter = "Rating > 40 AND Rating <= 60"; 
				if (i==4)
					c.filter = "Rating > 60 AND Rating <= 80"; 
				if (i==5)
					c.filter = "Rating > 80"; 
				// The copied maps are overwritten key by key with clones, so each bucket gets its
				// own track stub whose query collects this bucket's filter.
				c.copyChildrenFrom(parent);
				parent.currentPopulation.put("" + i, c);
			}			
			populated = true;
			return true;
		}

		@Override
		public Uri getSource(DTMediaStub parent) {
			return DtMediaStore.Media.CONTENT_URI;
		}
		@Override
		public int getCount(DTMediaStub parent) {
			return 6;
		}
		@Override
		public DTMediaObject getSingle(DTMediaStub parent, String string) {
			populate(parent);
			return parent.currentPopulation.get(string);
		}

		public RatingPopulator clone() {
			RatingPopulator newObj = null;
			try {
				newObj = (RatingPopulator) super.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, "Can't clone RatingPopulator!");
			}
			return newObj;
		}
	}	

	/**
	 * "NULL" as play-order column selects a null literal, so playOrder stays 0; photos get "photo"
	 * thumbnail URLs keyed by their _id.
	 */
	private static class PhotoPopulator extends DTMediaPopulator {
		public PhotoPopulator(DTMediaStub parent) {
			super(DtMediaStore.Media.CONTENT_URI, "Title", "ArtistName", 
					"LocalPath", "Duration", "Size", "ArtworkLocalPath", 
					"GenreName", "AlbumName", "_id", "photo", "NULL",
					"Type = " + DtMediaStore.MediaType.Image.ordinal());
		}
	}

	private static class VideoPopulator extends DTMediaPopulator {
		public VideoPopulator(DTMediaStub parent) {
			super(DtMediaStore.Media.CONTENT_URI, "Title", "ArtistName", 
					"LocalPath", "Duration", "Size", 
					"ArtworkLocalPath", "GenreName", "AlbumName", 
					"_id", "video", "NULL",
					"Type = " + DtMediaStore.MediaType.Video.ordinal());
		}

		/**
		 * Video items drop the album name the shared item code reads.
		 */
		@Override
		public DTMediaObject createDTMediaObject(DTMediaStub parent, Cursor c) {
			DTMediaObject res= super.createDTMediaObject(parent, c);
			try {
				res.album = null;
			} catch (NumberFormatException e) {	}
			return res;
		}
	}

	/**
	 * All audio rows, narrowed by whatever ancestor filters apply, such as an artist, album or
	 * rating clause.
	 */
	private static class TrackPopulator extends DTMediaPopulator {
		public TrackPopulator(DTMediaStub parent) {
			super(DtMediaStore.Media.CONTENT_URI, "Title", "ArtistName", "LocalPath", 
					"Duration", "Size", "ArtworkLocalPath", 
					"GenreName", "AlbumName", "_id", "audio", "NULL",
					"Type = " + DtMediaStore.MediaType.Audio.ordinal());
		}
   }

	/**
	 * Same as TrackPopulator except that TrackNumber feeds playOrder.
	 */
	private static class AlbumTrackPopulator extends DTMediaPopulator {
		public AlbumTrackPopulator(DTMediaStub parent) {
			super(DtMediaStore.Media.CONTENT_URI, "Title", "ArtistName", "LocalPath", 
					"Duration", "Size", "ArtworkLocalPath", 
					"GenreName", "AlbumName", "_id", "audio",
					"TrackNumber",
					"Type = " + DtMediaStore.MediaType.Audio.ordinal());
		}
   }
	
	/**
	 * Serves the shared-file container from fileMap without queries; having no source it is not
	 * observed, and populate reports a change on every call.
	 */
	private static class SharedFilePopulator implements Populator {
		public SharedFilePopulator(DTMediaContainer parent) {
        }

		public boolean populate(DTMediaStub parent) { 
			return true;
		}

		public int getCount(DTMediaStub parent) {
			return fileMap.size(); 
		}

		public DTMediaObject getSingle(DTMediaStub parent, String name) {
			return fileMap.get(name);
		}

		@Override
		public Uri getSource(DTMediaStub parent) {
			return null;
		}

		public SharedFilePopulator clone() {
			SharedFilePopulator newObj = null;
			try {
				newObj = (SharedFilePopulator) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return newObj;
		}
	}
	
	/**
	 * Each row of normal type becomes a playlist container filtered by CollectionId.
	 */
	private static class PlaylistPopulator extends DTContainerPopulator {
		public PlaylistPopulator(DTMediaStub parent) {
			super(DtMediaStore.MediaCollections.CONTENT_URI, 
					"CollectionId", "Name", 
					"_id", "playlist", "Type==" + DtMediaStore.MediaCollectionType.Normal.ordinal());
		}
	}

	
	/**
	 * Artist containers are filtered by "ArtistId == <_id>", and their "thumb/artist/<_id>" URLs
	 * resolve to a random album's artwork.
	 */
	private static class ArtistPopulator extends DTContainerPopulator {
		public ArtistPopulator(DTMediaStub parent) {
			super(DtMediaStore.Artist.CONTENT_URI, 
					"ArtistId", "Name", 
					"_id", "artist", null);
		}
	}

	/**
	 * Album containers are filtered by "AlbumId == <_id>".
	 */
	private static class AlbumPopulator extends DTContainerPopulator {
		public AlbumPopulator(DTMediaStub parent) {
			super(DtMediaStore.Album.CONTENT_URI, 
					"AlbumId", "AlbumName", 
					"_id", "album", null);
		}
	}

	/**
	 * Genre containers are filtered by GenreId; their "genre" thumbnail URLs get the default
	 * artwork.
	 */
	private static class GenrePopulator extends DTContainerPopulator {
		public GenrePopulator(DTMediaStub parent) {
			super(DtMediaStore.Genre.CONTENT_URI, 
					"GenreId", "GenreName", 
					"_id", "genre", null);
		}
	}

	/**
	 * Turns each row into a container: column 0 is its ID, column 1 its title and column 2 its
	 * artwork ID.
	 */
	private static class DTContainerPopulator extends DTPopulator {
		String artType = null;
		public DTContainerPopulator(Uri source, String filterKey, String titleColumn, 
				String artIdColumn, String artType, String startingClause) {
			super(source, new String[] {"_id", titleColumn, artIdColumn}, startingClause);
			this.filterKey = filterKey;
			this.artType = artType;
		}

		String filterKey;
		
		/**
		 * The container is placed beside the stub, in the stub's parent, and cloned from the
		 * stub's templates; its filter pins its subtree to this row, so ArtistPopulator row 12
		 * gives "ArtistId == 12". A null artwork ID keeps the root-logo path the constructor set.
		 */
		DTMediaObject createDTMediaObject(DTMediaStub parent, Cursor c) {
  	  		String id = c.getString(0);
	  		DTMediaContainer child = new DTMediaContainer(id, c.getString(1), parent.objectClass, parent.searchClasses, parent.parent);
	  		child.children = new HashMap<String,DTMediaObject>(parent.children);
	  		child.stubs = new HashMap<String,DTMediaStub>(parent.stubs);
			child.filter = filterKey + " == "+c.getString(0);
			child.copyChildrenFrom(parent);
			child.childComparator = parent.childComparator;
			if (artType != null) {
				if (c.getString(2) != null)
	  				child.thumbnailPath="content://airtwist/thumb/"+artType+"/"+c.getString(2);
			}
  	  		parent.currentPopulation.put(id, child);		
  	  		return child;
		}
	}

	/**
	 * Turns each row into a media item. The query column order differs from the constructor's
	 * parameter order: 0 ID, 1 title, 2 artist, 3 path, 4 thumbnail path, 5 album, 6 the
	 * artistIdColumn value, 7 duration, 8 genre, 9 play order, 10 size; createDTMediaObject reads
	 * by these positions.
	 */
	private static class DTMediaPopulator extends DTPopulator {
		String artType = null;

		public DTMediaPopulator(Uri source, String titleColumn, String artistNameColumn, 
				String dataColumn, String durationColumn, String sizeColumn, 
				String thumbnailPathColumn, String genreColumn, String albumNameColumn, 
				String artistIdColumn, String artType, String playOrderColumn, String startingClause) {
			super(source, new String[] {"_id", titleColumn, artistNameColumn, dataColumn, 
					thumbnailPathColumn, albumNameColumn, artistIdColumn, 
					durationColumn, genreColumn, playOrderColumn, sizeColumn}, startingClause);
			this.artType = artType;
		}

		DTMediaObject createDTMediaObject(DTMediaStub parent, Cursor c) {
  	  		String id = c.getString(0);
  	  		DTMediaItem child = new DTMediaItem(c.getString(0), c.getString(1), parent.objectClass, parent.parent);				
  	  		child.artist = c.getString(2);
  	  		// Extension taken from the last dot of the path, so "/music/a.b.mp3" gives ".mp3"; no
  	  		// path or no dot gives "", and ".3gp" is then reported as ".mp4".
  	  		String ext = c.getString(3);
  	  				
  	  		child.extension = "";
   	  		if (ext != null) {
  	  			int dot = ext.lastIndexOf('.');
  	  			if (dot >= 0)
  	  				child.extension = ext.substring(dot);
  	  		}
  	  		if (".3gp".equals(child.extension)) child.extension = ".mp4"; 

  	  		child.contentPath = "content://airtwist/content/"+id;
  	  		// Column 6 holds the artistIdColumn value, which the populators shown set to an _id
  	  		// column, so the thumbnail URL points at this item's own artwork.
  	  		child.thumbnailPath = "content://airtwist/thumb/"+artType+"/"+c.getString(6);
  	  		child.duration = c.getInt(7);
  	  		child.genre = c.getString(8);
  	  		// A null play-order column leaves playOrder at 0.
  	  		if (c.getString(9) != null)
  	  			child.playOrder = c.getInt(9);
  	  		child.size = c.getLong(10);
  	  		child.album = c.getString(5);

  	  		parent.currentPopulation.put(id, child);		
  	  		return child;
		}

	}
	
	/**
	 * Shared query logic: source, projection and a fixed starting clause, combined at query time
	 * with the filters of the stub and its ancestors. populate keeps the stub's population in step
	 * with the query result.
	 */
	private static abstract class DTPopulator implements Populator {
		Uri source;
		String startingClause;
		String[] columns;
		public DTPopulator(Uri source, String[] columns, String startingClause) {
			this.source = source;
			this.columns = columns;
			this.startingClause = startingClause;
		}

		public DTPopulator clone() {
			DTPopulator newObj = null;
			try {
				newObj = (DTPopulator) super.clone();
			} catch (CloneNotSupportedException e) {
				Log.d(TAG, "DTPopulator Clone not supported");
			}
			return newObj;
		}

	    /**
	     * Counts the rows of the source that match the starting clause and the container filters.
	     */
	    public int getCount(DTMediaStub parent) {
	    	Log.d(TAG, "Getting count for " + this);
	    	Cursor c = null;
	    	try {
	    		// The whole filtered query runs with the full projection only to read its row
	    		// count.
	    		c = parent.tree.context.getContentResolver().query(getSource(parent), columns, getFilterString(parent), null, null);
	    		if (c != null) 
	        		return c.getCount();
	    		return 0;
	    	} finally {
	    		if (c != null) {
	    			c.close();
	    		}
	    	}
	    }
	    
	    /**
	     * Returns an already populated object; otherwise queries by _id alone, without the
	     * starting clause or container filters, and on a hit creates the object, which attaches it
	     * to the container and caches it. Zero rows, a failed query or no context give null.
	     */
	    public DTMediaObject getSingle(DTMediaStub parent, String name) {
  	  		DTMediaObject ret = parent.currentPopulation.get(name);
  	  		if (ret == null) {
  	  			// Not populated yet, try to see if there's a media object that does match this name.
  	  			Cursor c = null;
  	  			try {
  	  				if (parent.tree.context != null) {
  	  					try {
  	  		  	  			c = parent.tree.context.getContentResolver().query(getSource(parent), columns,
  	  		      			     					"_id = ?", new String[] { name }, null);
  	  					} catch (Exception e) {
  	  						Log.d(TAG, "Couldn't query: " + e);
  	  					}
  	  		    		if (c != null) {
  	  		    			if (c.getCount() < 1)
  	  		    				return null;
  	  		    			c.moveToFirst();
  	  		    			// Cached for later lookups; this call still answers null.
  	  		    			DTMediaObject created = createDTMediaObject(parent, c);
  	  		    			parent.currentPopulation.put(name, created);
  	  		    			c.close(); 
  	  		    		}
  	  		    		else {
  	  		    			Log.d(TAG, "Content returned null cursor");
  	  		    		}
  	  				}
  	  				else {
  	  					Log.d(TAG, "No content resolver to use");
  	  				}
  	  			} finally {
  	  	    		if (c != null) {
  	  	    			c.close();
  	  	    		}
  	  			}   	  			
  	  		}
  	  		return ret;
	    }
	    
		private ArrayList<String> filters = new ArrayList<String>();
	    /**
	     * Rebuilds the clause on each call in a reused list: the starting clause first, then the
	     * filters from the stub upward, joined with " AND ", such as "Type = <audio ordinal> AND
	     * ArtistId == 12"; with no parts it is empty.
	     */
	    String getFilterString(DTMediaStub parent) {
	    	filters.clear();
	    	if (startingClause != null)
	    		filters.add(startingClause);
	    	parent.collectFilters(filters);
	    	return TextUtils.join(" AND ", filters);
	    }
	    
	    public Uri getSource(DTMediaStub parent) {
	    	return source;
	    }
 	    
	    protected String getSortOrder(DTMediaStub parent) {
	    	return null;
	    }
	    
	    /**
	     * Synchronized mark and sweep: all known objects start out unvisited, each returned row
	     * either reuses and re-lists its object or creates a new one, and objects not seen again
	     * are removed from the container and the population. Example: known 1, 2, 3 and rows 2, 3,
	     * 4 create 4, remove 1 and return true; an unchanged result returns false. A null cursor
	     * removes every known object.
	     */
	    public synchronized boolean populate(DTMediaStub parent) {
	    		boolean changesMade = false;
    	  		Map<String, DTMediaObject> unvisited = parent.unvisited;
    	  		unvisited.clear();
    	  		unvisited.putAll(parent.currentPopulation);    			

	    	  	Cursor c = null;
    	  		try {
    	  			c = parent.tree.context.getContentResolver().query(getSource(parent), columns, getFilterString(parent), null, getSortOrder(parent));
    	  			if (c != null) {
    	  				Log.d(TAG, Integer.toHexString(hashCode()) + " DTMediaStub populate: " + source + ", " + getFilterString(parent) + " has: " + c.getCount());
    	  				while (c.moveToNext()) {
    	  					String id = c.getString(0);
    	  					DTMediaObject child = unvisited.remove(id);
    	  					if (child == null) {
    	  						changesMade = true;
    	  						child = createDTMediaObject(parent, c);
    	  		    			parent.currentPopulation.put(id, child);		
    	  					}
    	  					else {
    	  						// Copy it back into the official set of children
    	  		    			parent.parent.children.put(id, child);
    	  					}
    	  				}
    	  			}
    	  			else {
    	  				Log.d(TAG, "Content returned null cursor");
    	  			}
    	  			
    	  			// These no longer match the stub's population, so they are gone.
    	  			for (String key : unvisited.keySet()) {
    	  				changesMade = true;
    	  				parent.parent.children.remove(key);
    	  				parent.currentPopulation.remove(key);
    	  			}
    	  		}
    	  		finally {
    	    		if (c != null) {
    	    			c.close();
    	    		}
    	  		}
    	  		return changesMade;
	    }

 		/**
 		 * Builds the object for the cursor's current row; the shown implementations construct it
 		 * under the stub's parent and record it in the population.
 		 */
 		abstract DTMediaObject createDTMediaObject(DTMediaStub parent, Cursor c); 	  		
	}

	/**
	 * Contract between a stub and its source: populate refreshes and reports change, getSource
	 * names the URI to observe (null for none), getCount counts matching rows and getSingle finds
	 * one child by ID.
	 */
	private interface Populator extends Cloneable {
		public Populator clone();
		public boolean populate(DTMediaStub parent);
		public Uri getSource(DTMediaStub parent);
		public int getCount(DTMediaStub parent);
		public DTMediaObject getSingle(DTMediaStub parent, String name);		
	}
	
	/**
	 * totalMatches is the size of the whole sorted child list and numberReturned the size of this
	 * page; getItem checks no range beyond the array's own.
	 */
	public static class DTBrowseInfo implements BrowseInfo {
		MediaObject[] items;
		int numberReturned;
		int totalMatches;
		int updateID;
		
		public DTBrowseInfo(MediaObject[] items, int numTotal, int numReturned, int updateID) {
			this.items = items;
			this.totalMatches = numTotal;
			this.numberReturned = numReturned;
			this.updateID = updateID;
		}
		public MediaObject[] getItems() {
			return items;
		}
		public MediaObject getItem(int index) {
			return items[index];
		}
		public int getTotalMatches() {
			return totalMatches;
		}
		public int getNumberReturned() {
			return numberReturned;
		}
		public int getUpdateID() {
			return updateID;
		}
	}
		
	/**
	 * Response for a file request; the octet-stream MIME type stays when nothing sets another.
	 */
	public static class DTResponseBuffer implements ResponseBuffer {
		InputStream stream = null;
		String mimeType = "application/octet-stream";
		String filePath = null;

		public DTResponseBuffer() {}
		
		/**
		 * Stores only the stream and MIME type; getFilePath returns null.
		 */
		public DTResponseBuffer(InputStream stream, String filePath, String mimeType) {
			this.stream = stream;
			this.mimeType = mimeType;
		}
		
		public InputStream getData() {
			return stream;
		}
		
		public void setData(InputStream s) {
			stream = s;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		
		/**
		 * Reports every response as modified.
		 */
		public boolean isModified() {
			return true;
		}
		
		public String getFilePath() {
			return filePath;
		}
	}
}
