package com.valreVel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connectivity checks (any network, Wi-Fi), the device's own address on the local network, and
 * small helpers for the AirPlay/UPnP code.
 */
public final class NetUtils {
    private static final String TAG = "NetUtils";

    /** A dotted quad host, optionally inside a URL: "192.168.1.5", "http://10.0.0.2:7000/x". */
    private static final Pattern ipv4Pattern =
            Pattern.compile("^(?:[A-Za-z][A-Za-z0-9+.-]*://)?(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::\\d+)?(?:[/?#].*)?$");

    private NetUtils() {
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities getActiveCapabilities(Context context) {
        try {
            ConnectivityManager cm = getConnectivityManager(context);
            if (cm == null) {
                return null;
            }
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return null;
            }
            return cm.getNetworkCapabilities(network);
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to read network state", e);
            return null;
        }
    }

    /** True when the active network is connected. */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = getConnectivityManager(context);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to read network state", e);
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        if (caps != null) {
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && isConnected(context);
        }
        try {
            ConnectivityManager cm = getConnectivityManager(context);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** For a Wi-Fi state broadcast: the Wi-Fi network is now connected. */
    public static boolean didWifiConnect(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** For a Wi-Fi state broadcast: the Wi-Fi network is now disconnected. */
    public static boolean didWifiDisconnect(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.getState() == NetworkInfo.State.DISCONNECTED;
    }

    /** The device's IPv4 address on the Wi-Fi network; null when not connected to Wi-Fi. */
    public static InetAddress getWifiAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && info.getIpAddress() != 0) {
                    return intToInetAddress(info.getIpAddress());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getWifiAddress error", e);
        }

        // newer systems may hide the address in WifiInfo: ask the Wi-Fi network's link
        try {
            ConnectivityManager cm = getConnectivityManager(context);
            if (cm != null) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        continue;
                    }
                    InetAddress address = getIpv4Address(cm.getLinkProperties(network));
                    if (address != null) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getWifiAddress link error", e);
        }
        return null;
    }

    /**
     * The address this device uses on the local network: the Wi-Fi address, or else the first
     * site-local IPv4 address of an interface that is up (for example Ethernet). Null when there is
     * none.
     */
    public static InetAddress getLocalAddress(Context context) {
        InetAddress address = getWifiAddress(context);
        if (address != null) {
            return address;
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isSiteLocalAddress()) {
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalAddress error", e);
        }
        return null;
    }

    private static InetAddress getIpv4Address(LinkProperties linkProperties) {
        if (linkProperties == null) {
            return null;
        }
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            InetAddress addr = linkAddress.getAddress();
            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                return addr;
            }
        }
        return null;
    }

    /** WifiInfo keeps the address as an int in network (little endian) byte order. */
    private static InetAddress intToInetAddress(int ip) {
        byte[] bytes = new byte[] {
                (byte) (ip & 0xff),
                (byte) ((ip >> 8) & 0xff),
                (byte) ((ip >> 16) & 0xff),
                (byte) ((ip >> 24) & 0xff)
        };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /** True for a dotted quad IPv4 address, alone or as the host of a URL. */
    public static boolean isIPV4Address(String address) {
        if (address == null) {
            return false;
        }
        Matcher m = ipv4Pattern.matcher(address.trim());
        if (!m.matches()) {
            return false;
        }
        for (int i = 1; i <= 4; i++) {
            if (Integer.parseInt(m.group(i)) > 255) {
                return false;
            }
        }
        return true;
    }

    /** A text/parameters body: one "Name: value" line per header, e.g. for an AirPlay /play. */
    public static String bodyForHeaders(Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        return sb.toString();
    }
}
