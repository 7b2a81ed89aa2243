package com.valreVel.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Network helpers of the older player: connectivity, the current Wi-Fi network, redirects and
 * plain file downloads.
 */
public final class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private static final int TIMEOUT_MS = 15000;

    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        return NetUtils.isConnected(context);
    }

    /** The app may use the network and read its state. */
    public static boolean hasNetworkPermission(Context context) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.INTERNET, pid, uid) == PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    /** The Wi-Fi network the device is connected to, or null when it is on none. */
    public static WifiInfo getCurrentWifiInfo(Context context) {
        if (!NetUtils.isWifiConnected(context)) {
            return null;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null || info.getNetworkId() == -1) {
                return null;
            }
            return info;
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to read wifi state", e);
            return null;
        }
    }

    /** For a connectivity broadcast: a Wi-Fi network is connected. */
    public static boolean isWifiConnected(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** For a connectivity broadcast: the Wi-Fi network is disconnected. */
    public static boolean isWifiDisconnected(NetworkInfo info) {
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                && info.getState() == NetworkInfo.State.DISCONNECTED;
    }

    /**
     * True when the connection, already opened, ended at another address than urlString (the
     * server sent it on elsewhere).
     */
    public static boolean isRedirected(String urlString, URLConnection connection) {
        if (urlString == null || connection == null || connection.getURL() == null) {
            return false;
        }
        return !urlString.equals(connection.getURL().toString());
    }

    /**
     * Downloads url into file. The data goes to a temporary file first, which replaces file only
     * after a complete, successful download; returns whether that happened.
     */
    public static boolean download(URL url, File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File tmpFile = new File(file.getPath() + ".tmp");
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download failed: " + url + " " + connection.getResponseCode());
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "could not replace " + file.getPath());
                return false;
            }
            return tmpFile.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, "download error: " + url, e);
            return false;
        } finally {
            MiscUtils.closeQuietly(in);
            MiscUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }
}
