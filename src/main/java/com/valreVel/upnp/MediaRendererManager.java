/*
 * Keeps the set of media renderers found on the local network by a native UPnP controller and by
 * mDNS AirPlay discovery, and tells registered Callbacks when renderers are added, removed or
 * change state. Each renderer is held twice: in a map keyed by type and uuid for lookup, and in a
 * list sorted by rendererComparator for display. Callers register with startSearchers(Context),
 * and the searchers start only when settings, wifi and the whitelist allow. When the last caller
 * leaves through stopSearchers, both searchers are torn down. A connectivity receiver clears UPnP
 * and AirPlay renderers when the wifi address changes or wifi drops, and restarts searching when
 * wifi connects.
 */
package com.valreVel.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valreVel.androidPlayer.SettingsUtils;
import com.valreVel.dns.BonjourManager;
import com.valreVel.util.NetUtils;
import com.plutonisoft.platinum.MediaController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MediaRendererManager {

    private static final String TAG = "MediaRendererManager";

    /**
     * Listeners notified synchronously from add, remove, update and clearRenderers; null entries
     * are skipped.
     */
    private final HashSet<Callbacks> mListeners = new HashSet<Callbacks>();
    /**
     * Keyed by type + "|" + uuid, the same key that getRenderer builds, so an AirPlay entry looks
     * like "Airplay|" followed by its IPv4 URL.
     */
    private final HashMap<String, MediaRenderer> mRenderers = new HashMap<String, MediaRenderer>();
    /**
     * Holds the same renderers as mRenderers, kept in comparator order so that getRenderers
     * returns them already sorted.
     */
    private final LinkedList<MediaRenderer> mRendererList = new LinkedList<MediaRenderer>();
    /**
     * Contexts that asked for searching; startSearchers() takes the application context of the
     * first one it iterates to, and does nothing while the set is empty.
     */
    private final HashSet<Context> mClients = new HashSet<Context>();
    /**
     * Searchers refreshed by requestRendererUpdate; only the UPnPManager is ever added here.
     */
    private final HashSet<Searcher> mSearchers = new HashSet<Searcher>();
    /**
     * String form of the wifi address when last recorded, or null when there was no wifi address.
     */
    String currentNetwork = null;

    private MediaController mMediaController = null;
    private UPnPManager mUPnPManager = null;
    private AirPlayServiceListener mAirPlayListener = null;
    /**
     * Held while the UPnP controller is stopped and its fields are nulled in stopAllSearchers.
     */
    Object mMediaControllerLock = new Object();

    /**
     * Registered in the constructor for connectivity broadcasts.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // The network is identified by the string form of the wifi address, so a new address
            // counts as a new network.
            InetAddress addr = NetUtils.getWifiAddress(context);
            String newNetwork = null;
            if (addr != null) {
                newNetwork = addr.toString();
            }
            Log.d(TAG, "Network activity was " + currentNetwork + " now " + newNetwork);
            // Runs only when an address was known before and differs now, including a change to no
            // address (newNetwork null); after clearing, it records the new value and asks the
            // searchers to rescan.
            if (currentNetwork != null && !currentNetwork.equals(newNetwork)) {
                Log.d(TAG, "CLEARING RENDERERS");
                clearRenderers("UPnP");
                clearRenderers("Airplay");
                currentNetwork = newNetwork;
                requestRendererUpdate();
            }

            // Checked independently of the address comparison above; a reconnect goes through the
            // private startSearchers, which returns early when no client is registered.
            if (NetUtils.didWifiDisconnect(ni)) {
                clearRenderers("UPnP");
                clearRenderers("Airplay");
            } else if (NetUtils.didWifiConnect(ni)) {
                startSearchers();
            }
        }
    };

    /**
     * Sorts "Local" renderers ahead of all others, then by lower-cased name within each group; for
     * example, a Local "tv" precedes a UPnP "Amp", while "amp" and "Bar" compare as "amp" < "bar".
     */
    Comparator<MediaRenderer> rendererComparator = new Comparator<MediaRenderer>() {
    public int compare(MediaRenderer r1, MediaRenderer r2) {
            String t1 = r1.getType();
            String t2 = r2.getType();
            String n1 = r1.getName();
            String n2 = r2.getName();

            if (n1 != null)
                n1 = n1.toLowerCase();
            if (n2 != null)
                n2 = n2.toLowerCase();

            if (("Local".equals(t1) && "Local".equals(t2))|| (!"Local".equals(t1) && !"Local".equals(t2)))
                return n1.compareTo(n2);

            if ("Local".equals(t1))
                return -1;
            else if ("Local".equals(t2))
                return 1;
            return 0;
        }
    };

    /**
     * Implementations are called on whatever thread triggers add, remove, update or
     * clearRenderers.
     */
    public interface Callbacks {
        void rendererAdded(MediaRenderer r);
        void rendererRemoved(MediaRenderer r);
        void rendererStateChange(MediaRenderer r, String name, String value);
    }

    /**
     * Bridges MediaController events into the manager's add, remove and update, and acts as the
     * Searcher whose refresh asks the controller to search again immediately.
     */
    public class UPnPManager implements MediaController.Callbacks, Searcher {
        private MediaController mController;

        public UPnPManager(MediaController controller) {
            mController = controller;
        }

        @Override
        public boolean mediaRendererAdded(String uuid, String friendlyName) {
            MediaRenderer r = getRenderer("UPnP", uuid);
            if (r == null) {
                r = new UPnPRenderer(uuid, friendlyName, mController, MediaRendererManager.this);
                add(r);
            }
            return true;
        }

        public void refresh() {
            if (mController != null)
                mController.searchNow();
        }

        @Override
        public void mediaRendererRemoved(String uuid) {
            remove("UPnP", uuid);
        }

        @Override
        public void mediaRendererStateVariableChanged(String uuid, String variableName,
                String value) {
            // State changes for a uuid that is not in the map are dropped.
            MediaRenderer r = getRenderer("UPnP", uuid);
            if (r != null) {
                update(r, variableName, value);
            }
        }
    }

    /**
     * Turns resolved "_airplay._tcp" mDNS services into AirPlayRenderer entries, using the first
     * IPv4 URL as the uuid.
     */
    public class AirPlayServiceListener implements ServiceListener {
        private Context mContext = null;

        public AirPlayServiceListener(Context context) {
            mContext = context;
        }

        /**
         * A new service has been added.
         */
        @Override
        public void serviceAdded(ServiceEvent event) {
            // Only asks BonjourManager for the service details; renderers are created in
            // serviceResolved, not here.
            BonjourManager.getInstance(mContext).requestServiceInfo(event);
        }

        /**
         * A service has been resolved. Its details are now available.
         */
        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo ipv4info = event.getInfo();
            // The "model" TXT property is passed as the renderer's third argument, and the service
            // name is passed as the second.
            String name = ipv4info.getPropertyString("model");
            Log.d(TAG, "Airplay name: " + name);
            Log.d(TAG, "Name: " + ipv4info.getName());
            String uuid = null;
            // Stops at the first URL that NetUtils reports as IPv4; if there is none, no renderer
            // is added.
            for (String url : ipv4info.getURLs()) {
                Log.d(TAG, "Airplay URL: " + url);
                // ipv4 address?
                if (NetUtils.isIPV4Address(url)) {
                    uuid = url; // the ipv4 url is the "uuid" so we keep track in uuid
                    break;
                }
            }
            if (uuid != null) {
                MediaRenderer r = getRenderer("Airplay", uuid);
                if (r == null) {
                    r = new AirPlayRenderer(uuid, ipv4info.getName(), name);
                    add(r);
                }
            }
            else
                Log.d(TAG, "No IPV4 address found");
        }

        /**
         * A service has been removed.
         */
        @Override
        public void serviceRemoved(ServiceEvent event) {
            // Only logs the removal; within this class, AirPlay entries are dropped by
            // clearRenderers on a network change or a wifi disconnect.
            ServiceInfo info = event.getInfo();
            String[] urls = info.getURLs();
            if (urls.length > 0) {
                Log.d(TAG, "Airplay service removed: " + event);
            }
        }
    };

    /**
     * Registers the connectivity receiver on the given context and records the current wifi
     * address as the starting network.
     */
    public MediaRendererManager(Context context) {
        IntentFilter ifilter = new IntentFilter();
        //noinspection deprecation
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mReceiver, ifilter);

        InetAddress addr = NetUtils.getWifiAddress(context);
        currentNetwork = null;
        if (addr != null) {
            currentNetwork = addr.toString();
        }
    }

    public void clearRenderers(String type) {
        // Removes entries through the iterator so the map can shrink during the loop; a null type
        // clears every renderer, and the list needs no re-sort because removal keeps its order.
        Iterator<Map.Entry<String, MediaRenderer>> iter = mRenderers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, MediaRenderer> entry = iter.next();
            MediaRenderer toCheck = entry.getValue();
            if (type == null || type.equals(toCheck.getType())) {
                iter.remove();
                mRendererList.remove(toCheck);
                // rendererRemoved fires once for each cleared renderer, after it has left both
                // collections.
                doRemoveCallbacks(toCheck);
            }
        }
    }

    public MediaRenderer getRenderer(String type, String uuid) {
        return mRenderers.get(type + "|" + uuid);
    }

    public MediaRenderer getRenderer(MediaRenderer.Id id) {
        return getRenderer(id.type, id.uuid);
    }

    /**
     * A null mimeType returns every renderer; otherwise the filter keeps the sorted order. A new
     * array is returned in both cases.
     */
    public MediaRenderer[] getRenderers(String mimeType) {
        Log.d(TAG, "Getting renderers of type: " + mimeType);
        List<MediaRenderer> filtered = mRendererList;
        if (mimeType != null) {
            filtered = new ArrayList<MediaRenderer>(mRendererList.size());
            for (MediaRenderer r : mRendererList) {
                if (r.supportsMimeType(mimeType)) {
                    filtered.add(r);
                }
            }
        }
        return filtered.toArray(new MediaRenderer[filtered.size()]);
    }

    private boolean shouldStartSearchers(Context context) {
        // All three must hold: the UPnP setting is on, wifi is connected, and the current wifi
        // passes the whitelist check (called with null).
        return SettingsUtils.getUPnPSetting(context) && NetUtils.isWifiConnected(context) && WifiWhitelist.isWhitelisted(context, null);
    }

    /**
     * Each searcher is created at most once, until stopAllSearchers nulls it; HashSet order makes
     * the chosen client context arbitrary, but only its application context is kept.
     */
    private void startSearchers() {
        if (mClients.size() == 0)
            return;
        Context c = mClients.iterator().next();
        final Context context = c.getApplicationContext();
        if (mMediaController == null) {
            Log.d(TAG, "Starting UPnP searcher");
            try {
                mMediaController = new MediaController();
                mUPnPManager = new UPnPManager(mMediaController);
                mSearchers.add(mUPnPManager);
                mMediaController.startSearching(mUPnPManager);
            } catch (UnsatisfiedLinkError ex) {
                Log.e(TAG, "UPnP library load failed");
            }
            Log.d(TAG, "Started UPnP searcher");
        }
        if (mAirPlayListener == null) {
            Log.d(TAG, "Starting AirPlay searcher");
            // start mDNS service discovery
            mAirPlayListener = new AirPlayServiceListener(context);
            (new Thread() {
                @Override
                public void run() {
                    BonjourManager.getInstance(context).addServiceListener("_airplay._tcp.local.", mAirPlayListener);
                }
            }).start();
            Log.d(TAG, "Started AirPlay searcher");
        }
    }

    public void startSearchers(Context context) {
        // The client is recorded even when searchers are not started, so a later wifi-connect
        // broadcast can start them using this context.
        mClients.add(context);
        Log.d(TAG, "We now have " + mClients.size() + " active search subscribers");
        if (!shouldStartSearchers(context)) {
            Log.d(TAG, "Not starting searchers");
            return;
        }
        startSearchers();
    }

    /**
     * Drops every client, not just the given one, and stops both searchers.
     */
    public void stopAllSearchers(final Context context) {
        mClients.clear();
        // The AirPlay listener is nulled here, and the thread below removes the old instance, so a
        // later startSearchers call registers a new one.
        synchronized(mMediaControllerLock) {
            if (mMediaController != null) {
                mSearchers.remove(mUPnPManager);
                mMediaController.stopSearching();
                mMediaController = null;
                mUPnPManager = null;
            }
        }
        if (mAirPlayListener != null) {
            // The old listener is captured before the field is nulled, so the background thread
            // removes the same instance that was registered.
            final AirPlayServiceListener listener = mAirPlayListener;
            mAirPlayListener = null;
            (new Thread() {
                @Override
                public void run() {
                    BonjourManager.getInstance(context).removeServiceListener("_airplay._tcp.local.", listener);
                }
            }).start();
        }
    }

    /**
     * Teardown happens only when this was the last registered client.
     */
    public void stopSearchers(final Context context) {
        mClients.remove(context);
        if (mClients.size() == 0)
            this.stopAllSearchers(context);
    }

    public void addListener(Callbacks l) {
        mListeners.add(l);
    }

    public void removeListener(Callbacks l) {
        mListeners.remove(l);
    }

    public interface Searcher {
        public void refresh();
    }

    /**
     * Only UPnP searching is refreshed; AirPlay has no Searcher.
     */
    public void requestRendererUpdate() {
        for (Searcher s : mSearchers) {
            s.refresh();
        }
    }

    public int getRemoteRendererCount(String mimeType) {
        return _getRendererCount(mimeType, false);
    }

    public int getRendererCount(String mimeType) {
        return _getRendererCount(mimeType, true);
    }

    /**
     * A null mimeType with showLocal true takes the shortcut of the map size; otherwise each
     * renderer is tested, and with showLocal false renderers of type "Local" are skipped.
     */
    public int _getRendererCount(String mimeType, boolean showLocal) {
        int count = 0;
        if (mimeType == null && showLocal)
            count = mRenderers.size();
        else {
            for (MediaRenderer r : mRenderers.values()) {
                if (mimeType != null && r.supportsMimeType(mimeType) == false)
                    continue;
                if (!showLocal && r.getType() == "Local")
                    continue;
                ++count;
            }
        }
        return count;
    }

    private void doRemoveCallbacks(MediaRenderer r) {
        for (Callbacks l : mListeners) {
            if (l != null) {
                l.rendererRemoved(r);
            }
        }
    }

    private void doAddCallbacks(MediaRenderer r) {
        for (Callbacks l : mListeners) {
            if (l != null) {
                l.rendererAdded(r);
            }
        }
    }

    public void update(MediaRenderer r, String name, String value) {
        // The state is stored before listeners are told, so a listener can read it back from r.
        r.putState(name, value); // save the state in the MediaRenderer
        // call the listeners
        for (Callbacks l : mListeners) {
            if (l != null) {
                l.rendererStateChange(r, name, value);
            }
        }
    }

    public void add(MediaRenderer r) {
        // If the key already exists, the stored renderer is kept, but the list is still re-sorted
        // and rendererAdded still fires with r.
        String key = r.getType() + "|" + r.getUUID();
        if (!mRenderers.containsKey(key)) {
            mRenderers.put(key, r);
            mRendererList.add(r);
        }
        // sort here to maintain the order
        Collections.sort(mRendererList, rendererComparator);
        doAddCallbacks(r);
    }

    public void remove(String type, String uuid) {
        // The key is built exactly as in add, and listeners receive the object the map returned.
        MediaRenderer removed = mRenderers.remove(type + "|" + uuid);
        mRendererList.remove(removed);
        // sort here to maintain the order
        Collections.sort(mRendererList, rendererComparator);
        doRemoveCallbacks(removed);
    }
}
