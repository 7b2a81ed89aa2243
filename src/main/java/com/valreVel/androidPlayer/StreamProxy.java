package com.valreVel.androidPlayer;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Serves a remote stream on a local port so the renderer reads it from localhost. Each connection
 * gets the stream from its start; a failure is told to the domain callback.
 */
public class StreamProxy implements Runnable {
    private static final String TAG = "StreamProxy";
    private final long id;
    private final DomainCallback callback;
    private ServerSocket socket;
    private volatile String url;
    private volatile boolean started = false;
    private Thread thread;

    public StreamProxy(long id, DomainCallback callback) {
        this.id = id;
        this.callback = callback;
        try {
            socket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            Log.e(TAG, "cannot open a local port", e);
        }
    }

    public int getPort() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void start(String url) {
        this.url = url;
        started = true;
        thread = new Thread(this, TAG);
        thread.start();
    }

    public synchronized void close() {
        started = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        while (started && socket != null) {
            try (Socket client = socket.accept()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream(); OutputStream out = client.getOutputStream()) {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + conn.getContentType() + "\r\n\r\n").getBytes("US-ASCII"));
                    byte[] buf = new byte[8192];
                    int n;
                    while (started && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (Exception e) {
                if (started) {
                    Log.e(TAG, "stream failed", e);
                    callback.onStreamError(id);
                }
            }
        }
    }
}
