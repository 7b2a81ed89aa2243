/*
 * Encodes PCM audio written through writeAudio with ALACEncoder and sends each packet to every
 * connected RAOPClient. It also answers the clients' resend and timing requests on two local UDP
 * sockets. startSession builds the shared session state: a random 16-byte key and IV, a starting
 * sequence and timestamp, a 250-slot ring of reusable packets, the encoder, and both sockets with
 * their receiver threads; addClient then connects a client against that state. The stream thread
 * moves 1408-byte chunks from the circular buffer through the encoder into a 10-packet queue, and
 * a fixed-rate sender drains the queue, stamping sequence and timestamp and adding a sync packet
 * every 126 frames. Metadata, volume, progress reports and delayed disconnects are posted as
 * numbered messages to a handler thread, and three monitors (lock, socketLock and the contexts
 * map) guard the shared state.
 */
package com.valreVel.media.routing;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.media.ALACEncoder;
import com.valreVel.media.BitReader;
import com.valreVel.media.BitWriter;
import com.valreVel.media.CircularBuffer;
import com.valreVel.media.RAOPClient;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.NetUtils;
import com.valreVel.util.StreamUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirTunesHelper {
    /**
     * decodeString reads the slice of this table from offset to offset plus length; a slice
     * starting at index 0 uses the key alone for its first byte.
     */
    public static final byte[] encodedTable = new byte[] {
            -106, 114, -27, 1, -26, 1, -108, 117, -25, 6, -112, 113, -107, 126, -107, 4, -31, 113, -109, 6, -32, 6, -108, 119, -100, 10, -101, 127, -100, 122, -99, 122, -24, 3, -106, 4, -32, 10, -19, 11, -103, 11, -32, 113, -25, 2, -110, 119, -106, 6, -112, 118, -29, 5, -25, 119, -26, 113, -26, 1, -106, 6, -29, 8, -17, 14, -101, 13, -19, 122, -104, 123, -112, 112, -25, 112, -111, 7, -112, 6, -106, 116, -27, 112, -25, 0, -31, 7, -26, 113, -31, 2, -29, 117, -112, 5, -27, 15, -28, 117, -30, 119, -108, 2, -25, 5, -30, 9, -97, 13, -26, 1, -22, 12, -22, 124, -99, 11, -20, 11, -22, 125, -17, 10, -99, 120, -103, 124, -103, 126, -21, 14, -22, 13, -97, 125, -24, 8, -21, 12, -26, 7, -19, 127, -24, 126, -103, 12, -23, 2, -24, 8, -98, 11, -22, 125, -24, 13, -101, 127, -99, 127, -19, 6, -106, 114, -106, 4, -25, 112, -102, 120, -24, 2, -107, 127, -108, 119, -100, 125, -100, 10, -20, 15, -104, 122, -101, 113, -112, 113, -29, 118, -32, 114, -107, 118, -32, 114, -104, 13, -18, 120, -102, 125, -19, 14, -101, 127, -102, 112, -112, 123, -21, 13, -104, 120, -109, 120, -103, 12, -100, 127, -97, 126, -98, 9, -98, 116, -31, 119, -111, 119, -107, 115, -107, 0, -26, 4, -107, 4, -30, 8, -23, 11, -101, 122, -103, 123, -98, 127, -107, 0, -105, 115, -109, 115, -107, 116, -29, 5, -109, 114, -28, 113, -29, 113, -32, 117, -97, 14, -100, 127, -104, 115, -28, 0, -111, 122, -104, 120, -22, 11, -102, 127, -101, 126, -102, 15, -22, 122, -102, 10, -102, 15, -19, 123, -22, 13, -99, 11, -18, 10, -22, 125, -98, 126, -102, 11, -24, 127, -98, 8, -102, 122, -103, 9, -17, 122, -17, 122, -20, 125, -98, 123, -18, 5, -110, 113, -102, 8, -97, 8, -98, 121, -102, 112, -106, 114, -112, 2, -24, 120, -99, 118, -100, 9, -97, 10, -24, 11, -17, 14, -27, 14, -24, 14, -103, 14, -27, 117, -32, 113, -101, 9, -30, 115, -27, 112, -106, 6, -19, 7, -32, 0, -106, 3, -29, 114, -108, 1, -109, 1, -29, 5, -110, 5, -109, 118, -100, 119, -26, 112, -25, 112, -27, 5, -29, 9, -29, 6, -27, 5, -109, 2, -30, 116, -111, 4, -31, 3, -29, 7, -26, 119, -26, 3, -30, 9, -100, 121, -97, 121, -109, 6, -32, 10, -32, 114, -106, 125, -20, 121, -97, 124, -97, 122, -111, 117, -25, 117, -111, 4, -29, 9, -19, 8, -104, 123, -99, 120, -103, 14, -23, 11, -22, 0, -26, 3, -106, 125, -105, 124, -106, 0, -30, 9, -101, 126, -98, 120, -98, 15, -104, 115, -111, 119, -99, 121, -110, 115, -107, 3, -32, 117, -27, 14, -22, 12, -20, 11, -21, 125, -19, 9, -30, 3, -31, 3, -25, 2, -29, 5, -107, 2, -109, 6, -20, 7, -32, 7, -29, 114, -98, 69, -104, 67, -108, 92, -121, 93, -61, 30, -49, 31, -43, 25, -56, 26, -124, 74, -107, 72, -99, 70, -116, 18, -54, 6, -41, 4, -102, 81, -127, 84, -124, 85, -100, 76, -46, 31, -50, 5, -55, 20, -49, 75, -43, -42, -39, -41, -61, -47, -34, -46, -78, -122, -66, -34, -5, -55, -5, -44, -26, -122, -21, -117, -72, -99, -84, -94, -115, -19, -61, -20, -40, -72, -98, -79, -124, -86, -114, -12, -108, -85, -107, -71, -5, -40, -38, -39, -47, -109, -79, -99, -75, -120, -78, -74, -81, -86, -108, -79, -99, -63, -19, -18, -25, -57, -19, -58, -102, -89, -85, -94, -85, -81, -84, -90, -128, -99, -123, -104, -124, -128, -99, -50, -55, -45, -51, -41, -54, -34, -115, -114, -100, -116, -108, -126, -123, -52, -97, -55, -120, -125, -48, -122, -57, -52, -58, -32, -57, -6, -63, -25, -62, -85, -106, -73, -116, -96, -120, -91, -52, -10, -53, -29, -40, -27, -55, -28, 0, -49, 13, -61, 6, -62, 17, -112, 69, -116, 95, -101, 91, -98, 31, -51, 24, -40, 11, -34, 26, -33, 91, -31, 84, -18, 113, -51, 125, -59, 54, -124, 52, -106, 48, -118, 43, -99, 110, -40, 121, -40, 100, -59, -87, -5, -90, -12, -125, -41, -113, -33, -60, -115, -45, -124, -38, -128, -56, -106, -115, -45, -102, -45, -121, -50, -2, -13, -6, -9, -3, -2, -70, -86, -90, -80, -79, -76, -76, -16, -25, -9, -14, -28, -12, -11, -11, 104, -30, 104, -1, 117, -83, 50, -81, 35, -81, 62, -88, 55, -17, 97, -10, 98, -17, 122, -25, -87, -53, -88, -47, -82, -52, -83, -128, -7, -100, -29, -117, -25, -114, -93, -53, -88, -63, -87, -64, -47, -20, -48, -10, -42, -21, -43, -89, -127, -69, -101, -84, -97, -87, -37, -20, -52, -20, -47, -15, -101, -38, -106, -42, -99, -41, -118, -123, -34, -103, -60, -114, -64, -117, -124, -50, -113, -60, -114, -59, 16, -8, 20, -4, 19, -11, 84, -95, 72, -69, 95, -65, 90, -5, 31, -20, 31, -15, 2, 119, 63, 115, 59, 116, 50, 51, 102, 47, 124, 56, 120, 61, 60, 120, 55, 114, 54, 115, -59, 55, -56, 45, -40, 33, -39, 33, -46, 39, -59, 115, -111, 104, -111, 108, -64, 118, 50, 66, 35, 79, 37, 0, 113, 28, 107, 11, 111, 14, 43, 75, 60, 75, 33, 86, -56, 82, -34, 46, -78, 47, -77, 67, -46, 98, -19, 83, -24, 83, -27, 84, -20, 101, -6, 116, -61, 92, -46, 73, -41, 76, -62, 89, -125, 28, -108, 28, -119, 1, 49, 23, 32, 51, 2, 46, 10, 59, 29, 45, 29, 126, 88, 105, 88, 116, 69, 97, 23, 118, 17, 122, 16, 122, 27, 124, 12, 40, 88, 51, 88, 55, 9, 45, 28, 25, 13, 20, 11, 91, 88, 77, 83, 71, 23, 2, 0, 2, 29, 31, 87, 9, 70, 60, 117, 58, 118, 34, 107, 59, 32, 126, 55, 126, 42, 99, 93, 65, 82, 8, 1, 92, 78, 67, 91, 72, 21, 24, 10, 5, 12, 2, -9, 44, -9, 57, -58, 20, -61, 11, -48, 61, -26, 54, -20, 55, -5, 12, -89, 80, -22, 84, -16, 84, -26, 85, -47, 99, -59, 92, -28, 14, 103, 38, 124, 0, 93, 27, 86, 13, 109, 32, 100, 60, 113, 43, 39, 43, 59, 38, 127, 104, 126, 115, 42, 53, 35, 47, 56, 37, 106, 51, 97, 57, 86, 19, 65, 30, 114, 47, 112, 39, 126, 54, 54, 33, 37, 33, 38, 54, 116, 99, 111, 105, 110, 126, 105, 101, 86, 35, 92, 58, 90, 33, 18, 117, 9, 117, 13, 36, 23, 74, 6, 65, 15, 69, 20, 10, 81, 29, 81, 0, 76, 46, 103, 35, 107, 40, 106, 25, 86, 3, 65, 7, 68, -101, 76, -48, 90, -41, 90, -64, 81, -38, 31, -64, -109, -52, -110, -42, -108, -53, -105, -89, -59, -83, -99, 97, -117, 112, -81, 82, -78, 90, -89, 77, -79, 77, -36, 65, -35, 91, -37, 70, -40, 42, -116, 38, -44, -40, -62, -55, -5, -31, -22, -12, -17, -15, -6, -28, 9, -17, 2, -2, 3, -27, 31, -14, 27, -16, 16, 51, 36, 34, 41, 36, 21, 18, 30, 24, 31, 15, -105, 8, -116, 23, -36, 67, -57, 67, -61, 18, -39, -74, -45, -81, -43, -76, -99, -15, -118, -15, -105, -20, 16, -23, 22, -18, 88, -85, 79, -85, 82, -74, -19, -69, -9, -85, -5, -86, -5, -95, -3, -74, 122, -96, 107, -126, 82, -127, 75, -103, 67, 54, 94, 50, 86, 37, 36, 113, 40, 41, 122, 52, 126, 60, 105, 78, 59, 68, 99, -83, 105, -70, 100, -39, 100, -115, 104, -43, -117, -62, -115, -50, -116, -50, -121, -56, -112, -87, -98, -87, -117, -104, -90, -99, -71, -114, 85, -126, 22, -114, 12, -107, 22, -36, -108, -48, -107, -54, -124, -63, -98, -32, -111, -29, -115, -11, -116, -83, -55, -70, -55, -89, -44, -97, -34, -122, -40, -99, -109, -98, -109, -104, -105, -77, -106, -95, -53, -91, -35, -114, -44, -1, -54, -54, -85, 33, -102, -24
    };

    /**
     * Also names the handler thread and the Wi-Fi lock created in the constructor.
     */
    public static final String TAG = decodeString(1067, 14, (byte) 40);

    public final Context context;
    /**
     * Not reference counted, so a single release() in stopStreamThreadWith drops it no matter how
     * many times startStreamThread acquired it.
     */
    public final WifiManager.WifiLock wifiLock;
    public final ListeningExecutorService executor;
    public final HandlerThread handlerThread;
    public final Handler handler;
    /**
     * Guards streamThread, metadata, offsetMicros and pendingStart; startStreamThread,
     * stopStreamThreadWith, setMetadata, updateProgress and currentProgress all synchronize on it.
     */
    public final Object lock = new Object();
    /**
     * Captured once per stream start by startStreamThread and sent with the first message 4 the
     * stream thread posts.
     */
    public volatile Progress progress = null;
    public volatile Bundle metadata = null;
    /**
     * Playback position in microseconds, set by updateProgress and turned into sample offsets by
     * currentProgress.
     */
    public volatile long offsetMicros = -1;
    /**
     * Keyed by device id; every reader and writer synchronizes on the map itself, and iteration
     * elsewhere goes through snapshotContexts so callbacks run without holding the map.
     */
    public HashMap<String, AirTunesContext> contexts = new HashMap<String, AirTunesContext>();

    /**
     * Runs on handlerThread, so each network call below is serialized with the others and kept off
     * the audio threads: 1 progress report, 2 disconnect, 3 volume, 4 metadata with sync and
     * artwork, 5 sync only.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    forEachContext(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) throws IOException {
                            long start = System.currentTimeMillis();
                            // Reads the current sequence and timestamp fields when the message is
                            // handled, not when it was posted.
                            context.client.sendProgressReport(sequence, timestamp);
                            Log.d(TAG, (context).deviceId + decodeLiteral(1123, 13, (byte) 19) + (System.currentTimeMillis() - start) + decodeLiteral(1378, 2, (byte) 70));
                        }
                    }, decodeLiteral(1360, 5, (byte) 45));
                    return true;
                }

                case 2: {
                    forEachContext(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) throws IOException {
                            long start = System.currentTimeMillis();
                            context.client.disconnect();
                            Log.d(TAG, (context).deviceId + decodeLiteral(885, 18, (byte) -106) + (System.currentTimeMillis() - start) + decodeLiteral(1378, 2, (byte) 70));
                        }
                    }, decodeLiteral(1269, 10, (byte) 63));
                    return true;
                }

                case 3: {
                    forEachContext(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) throws IOException {
                            context.client.setVolume(context.volume);
                        }
                    }, decodeLiteral(1279, 9, (byte) -65));
                    return true;
                }

                case 4: {
                    // Message 4 carries a two-element array, the metadata Bundle and the Progress
                    // computed when it was posted, built by streamRunnable and updateProgress.
                    final Object[] obj = (Object[]) message.obj;
                    final Bundle bundle = (Bundle) obj[0];
                    final Progress progressValue = (Progress) obj[1];
                    forEachContext(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) {
                            // Runs only for contexts that have not yet received metadata;
                            // setMetadata and a reconnect in streamRunnable reset the flag so the
                            // next message 4 sends again.
                            if (!context.metadataSent) {
                                if (context.supportsMetadata) {
                                    final String title = bundle.getString("android.media.metadata.TITLE");
                                    final String album = bundle.getString("android.media.metadata.ALBUM_TITLE");
                                    final String artist = bundle.getString("android.media.metadata.ALBUM_ARTIST");
                                    try {
                                        context.client.sendMetadata(progressValue.currentTime, title, artist, album);
                                        // Set only after a successful send, so a failed send is
                                        // retried on the next message 4.
                                        context.metadataSent = true;
                                    } catch (Exception e) {
                                        Log.e(TAG, decodeLiteral(938, 17, (byte) -6), e);
                                    }
                                }
                                // Still inside the metadataSent check, so sync and artwork are
                                // only sent together with a metadata round, not on later message
                                // 4s once metadataSent is true.
                                if (context.supportsProgress) {
                                    try {
                                        context.client.sendSync(progressValue.startTime, progressValue.currentTime, progressValue.endTime);
                                    } catch (Exception e) {
                                        Log.e(TAG, decodeLiteral(955, 17, (byte) 67), e);
                                    }
                                }
                                if (context.supportsArtwork) {
                                    byte[] data = null;
                                    InputStream is = null;
                                    try {
                                        final String uriString = bundle.getString("android.media.metadata.ARTWORK_URI");
                                        if (!TextUtils.isEmpty(uriString)) {
                                            final Uri uri = Uri.parse(uriString);
                                            // A URI whose scheme equals the stored literal is
                                            // opened through the content resolver; any other
                                            // non-empty URI is opened as a URL stream.
                                            if (decodeLiteral(1341, 7, (byte) 43).equals(uri.getScheme())) {
                                                is = AirTunesHelper.this.context.getContentResolver().openInputStream(uri);
                                            }
                                            else {
                                                is = new URL(uriString).openStream();
                                            }
                                            data = StreamUtils.readAllBytes(is);
                                        }
                                        // With no artwork URI, data stays null and an empty array
                                        // is sent instead.
                                        context.client.sendAudio(progressValue.currentTime, data != null ? data : new byte[0]);
                                    } catch (Exception e) {
                                        Log.e(TAG, decodeLiteral(1005, 16, (byte) 59), e);
                                    } finally {
                                        // Closes the stream on every path, including when opening
                                        // or reading it failed.
                                        MiscUtils.closeQuietly(is);
                                    }
                                }
                            }
                        }
                    }, decodeLiteral(1204, 11, (byte) 127));
                    return true;
                }

                case 5: {
                    // Message 5 carries a single Progress in obj, posted by updateProgress when a
                    // chapter is reset.
                    final Progress progressValue = (Progress) message.obj;
                    forEachContext(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) throws IOException {
                            // Only contexts that already got metadata receive a bare sync; the
                            // rest are covered by the next message 4.
                            if (context.metadataSent) {
                                if (context.supportsProgress) {
                                    context.client.sendSync(progressValue.startTime, progressValue.currentTime, progressValue.endTime);
                                }
                            }
                        }
                    }, decodeLiteral(1182, 11, (byte) -113));
                    return true;
                }

                default:
                    return false;
            }
        }
    };

    /**
     * 352,800 bytes is two seconds at the encoder's 44,100 Hz, 2 channels, 16 bits: 44,100 × 2 × 2
     * × 2.
     */
    public CircularBuffer audioBuffer = new CircularBuffer(352_800);
    /**
     * Capacity 10 once startSession runs; the stream thread blocks on put when the sender falls
     * behind.
     */
    public ArrayBlockingQueue<AudioPacket> packetQueue = null;
    /**
     * 250 reusable packets; handleResendRequest searches them by sequence, so about 250 × 352 /
     * 44,100 ≈ 2 seconds of audio can be resent.
     */
    public AudioPacket[] packetRing = null;
    /**
     * Next ring slot the stream thread will fill; changes only while holding the packetRing
     * monitor.
     */
    public volatile int ringIndex = 0;
    /**
     * Holds one 8-byte resend request; the same DatagramPacket is then reused to send the reply to
     * the request's sender.
     */
    public byte[] recvBuffer;
    public BitReader recvReader;
    public BitWriter sendWriter;
    /**
     * 1432 bytes fits a 4-byte resend header plus a full 1428-byte audio packet.
     */
    public byte[] sendBuffer = new byte[1432];
    public DatagramSocket resendSocket = null;
    public DatagramPacket recvPacket;
    public DatagramSocket timingSocket = null;
    public Thread timingThread = null;
    public Thread resendThread = null;
    public int resendPort = 0;
    public int timingPort = 0;
    /**
     * 16-bit sequence of the next audio packet; audioSender wraps it from 0xFFFF to 0.
     */
    public volatile int sequence = 0;
    /**
     * Sample timestamp of the next packet, advanced by 352 per packet.
     */
    public volatile long timestamp = 0;
    /**
     * Packets sent since the stream started; 0 marks the first packet and first sync, and
     * streamRunnable resets it on exit.
     */
    public volatile int frameCount = 0;
    public ALACEncoder encoder = null;
    public Thread streamThread = null;
    public Cipher cipher = null;
    /**
     * Base64 of the RSA-encrypted session key and of the raw IV, handed to every client by
     * addClient; null outside a session.
     */
    public String encodedKey = null;
    public String encodedIv = null;
    /**
     * True between a successful startSession and closeSession, so repeated startSession calls from
     * addClient reuse one session.
     */
    public volatile boolean started = false;
    /**
     * Guards startSession and closeSession so sockets, threads, cipher and ring are built and torn
     * down as one unit.
     */
    public final Object socketLock = new Object();
    public NTP ntpClock = new NTP();

    /**
     * One slot of the ring: the packet bytes as sent (header plus encoded payload) and, in
     * timestamp, the sequence number it was last sent with, or -1 while unsent or being refilled.
     */
    public class AudioPacket {
        public byte[] data = new byte[1428];
        public int length;
        public int timestamp;

        public AudioPacket() {
            // The first header byte never changes; packetWriter later writes the rest of the
            // header after it, and startSession writes the SSRC.
            data[0] = (byte) 0x80;
            length = 0;
            timestamp = -1;
        }
    }

    public static class Progress {
        public long startTime;
        public long currentTime;
        public long endTime;

        public Progress(long startTime, long currentTime, long endTime) {
            this.startTime = startTime;
            this.currentTime = currentTime;
            this.endTime = endTime;
        }
    }

    // Clock for the 64-bit NTP time stamps written into sync and timing packets.
    public static class NTP {
        public long epochOffset;

        public NTP() {
            epochOffset = System.currentTimeMillis() - -2085978496000L;
        }

        /**
         * Converts the elapsed milliseconds into a 64-bit value with whole seconds in the high 32
         * bits and the fraction in the low 32 bits.
         */
        public long currentNtpTime() {
            final long now = System.currentTimeMillis() - epochOffset;

            // now is a long, so now / 1000 already truncates; floor only converts it to double and
            // back.
            final long secs = (long) Math.floor(now / 1000);
            // 4.294967296E6 is 2^32 / 1000, so the millisecond remainder scales to a 32-bit
            // fraction: for now = 1500, secs = 1 and fraction = 500 × 4,294,967.296 =
            // 2,147,483,648 (2^31).
            final long fraction = (long) Math.floor((now - secs * 1000) * 4.294967296E6);
            return (secs << 32) + fraction;
        }
    }

    /**
     * Per-device state, used as a monitor by forEachContextWith so per-client work from the
     * handler, stream and keep-alive threads does not interleave.
     */
    public static class AirTunesContext {
        public String deviceId = null;
        /**
         * Refreshed by touch() on resend or timing traffic from the device and after a reconnect;
         * read by isStale().
         */
        public long lastActivity = System.currentTimeMillis();
        public RAOPClient client = null;
        public boolean supportsMetadata = false, supportsArtwork = false, supportsProgress = false;
        public boolean metadataSent = false;
        /**
         * Initial 50 is replaced by the client's own volume in addClient when getVolume succeeds.
         */
        public byte volume = 50;
        /**
         * Set by audioSender on a matching send error while the device has no network;
         * streamRunnable clears it after reconnecting.
         */
        public boolean disconnected = false;

        public AirTunesContext(String deviceId, RAOPClient client) {
            this.deviceId = deviceId;
            this.client = client;
        }

        /**
         * More than 6000 ms without traffic from the device counts as stale; stale clients are
         * skipped by forEachContext and reconnected when the stream thread starts.
         */
        public boolean isStale() {
            return System.currentTimeMillis() - this.lastActivity > 6000;
        }

        public void touch() {
            this.lastActivity = System.currentTimeMillis();
        }
    }

    public interface AirTunesContextRunnable {
        public void runWithContext(AirTunesContext context) throws IOException, InvalidKeyException, SignatureException;
    }

    /**
     * The receive buffer, reader, writer and packet must share the same array, since
     * handleResendRequest reads through recvReader what recvPacket just received.
     */
    public AirTunesHelper(Context context, ListeningExecutorService executor) {
        recvBuffer = new byte[8];
        recvReader = new BitReader(recvBuffer);
        sendWriter = new BitWriter(sendBuffer);
        recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);

        this.context = context;
        this.executor = executor;

        // The handler thread starts here and runs until stopAll quits it, so messages can be
        // posted before any client exists.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        WifiManager wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        // Without this, each acquire in startStreamThread would need its own release.
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Runs on the executor; the returned future fails if the session cannot start or the connect
     * throws.
     */
    public ListenableFuture addClient(final String deviceId, final RAOPClient client) {
        return executor.submit(new Callable<Void>() {
            public Void call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                // Builds the session only for the first client; later clients reuse the same key,
                // IV, ports, sequence and timestamp.
                startSession();
                client.setCredentials(encodedKey, encodedIv);
                client.setPorts(resendPort, timingPort);
                // The client joins at the current sequence and timestamp, so a client added
                // mid-stream lines up with packets already going out.
                try {
                    client.connect(sequence, timestamp);
                } catch (Exception e) {
                    try {
                        client.disconnect();
                    } catch (Exception ignored) {
                    }
                    // Tears the session down only when no other client is using it, so a failed
                    // connect does not break streams already running.
                    synchronized (contexts) {
                        if (contexts.size() == 0) {
                            closeSession();
                        }
                    }
                    throw e;
                }

                final AirTunesContext context = new AirTunesContext(deviceId, client);

                try {
                    // A failed volume query is only logged; the context keeps the default of 50.
                    context.volume = client.getVolume();
                } catch (Exception e) {
                    Log.e(TAG, decodeLiteral(767, 20, (byte) -8), e);
                }
                // The TXT value is split on the stored separator, and each capability flag is set
                // when its token appears in the list; with no value all three stay false.
                final String flagsText = client.getTxtValue(decodeLiteral(1376, 2, (byte) 62));
                if (flagsText != null) {
                    final List<String> flags = Arrays.asList(flagsText.split(decodeLiteral(1384, 1, (byte) 94)));
                    context.supportsMetadata = flags.contains(decodeLiteral(1382, 1, (byte) -70));
                    context.supportsArtwork = flags.contains(decodeLiteral(1383, 1, (byte) -118));
                    context.supportsProgress = flags.contains(decodeLiteral(1380, 1, (byte) 50));
                }

                synchronized (contexts) {
                    contexts.put(deviceId, context);
                }

                // Starts a stream that startStreamThread deferred because no client was registered
                // yet.
                synchronized (lock) {
                    if (pendingStart) {
                        pendingStart = false;
                        startStreamThread();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Removes the context at once, on the calling thread, and throws IllegalStateException for an
     * unknown id; the network goodbye then runs on the executor.
     */
    public ListenableFuture removeClient(String deviceId) {
        synchronized (contexts) {
            final AirTunesContext context = contexts.remove(deviceId);
            if (context == null) {
                throw new IllegalStateException(decodeString(1081, 14, (byte) 121));
            }
            return executor.submit(new Callable<Void>() {
                public Void call() throws IOException {
                    if (context.client.isConnected()) {
                        // A final progress report is sent only to a client that is still receiving
                        // audio and not stale; its failure does not stop the disconnect.
                        if (context.client.isAudioConnected() && !context.isStale()) {
                            try {
                                long start = System.currentTimeMillis();
                                context.client.sendProgressReport(sequence, timestamp);
                                Log.d(TAG, context.deviceId + decodeLiteral(1123, 13, (byte) 19) + (System.currentTimeMillis() - start) + decodeLiteral(1378, 2, (byte) 70));
                            } catch (Exception e) {
                                Log.e(TAG, decodeLiteral(1248, 11, (byte) 9), e);
                            }
                        }
                        long start = System.currentTimeMillis();
                        context.client.disconnect();
                        Log.d(TAG, deviceId + decodeLiteral(885, 18, (byte) -106) + (System.currentTimeMillis() - start) + decodeLiteral(1378, 2, (byte) 70));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Holds the contexts monitor while each removeClient runs; removeClient synchronizes on the
     * same map, which is reentrant on this thread.
     */
    public void stopAll() {
        synchronized (contexts) {
            // removeClient() removes from the map, so iterate over a copy of the keys
            for (String id : new ArrayList<String>(contexts.keySet())) {
                removeClient(id);
            }
        }
        // The stream must stop before closeSession, since closeSession clears the ring, queue,
        // encoder and cipher that the stream and sender threads read.
        stopStreamThread();
        closeSession();
        // Drops queued messages, including the progress report and delayed disconnect that the
        // stopping stream thread just posted, before the looper quits.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Each socket is closed before its thread is joined: close() makes the blocked receive() throw
     * SocketException, which ends that receiver's loop, so joining first would wait forever.
     */
    public final void closeSession() {
        synchronized (socketLock) {
            if (resendSocket != null) {
                resendSocket.close();
            }
            try {
                if (resendThread != null) {
                    resendThread.join();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, decodeLiteral(1259, 10, (byte) -106), e);
            } finally {
                resendSocket = null;
                resendThread = null;
            }
            if (timingSocket != null) {
                timingSocket.close();
            }
            try {
                if (timingThread != null) {
                    timingThread.join();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, decodeLiteral(1259, 10, (byte) -106), e);
            } finally {
                timingSocket = null;
                timingThread = null;
            }
            // After this, started is false and the next startSession builds fresh keys, ports,
            // ring and encoder.
            packetRing = null;
            packetQueue = null;
            if (encoder != null) {
                encoder.dispose();
                encoder = null;
            }
            encodedIv = encodedKey = null;
            cipher = null;
            started = false;
        }
    }

    /**
     * Builds an RSA public key from the stored hex modulus and decimal exponent on every call and
     * encrypts data with the stored cipher transformation; startSession uses it to wrap the
     * session key.
     */
    public final byte[] rsaEncrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final BigInteger modulus = new BigInteger(decodeLiteral(0, 512, (byte) -45), 16);
        final BigInteger exponent = new BigInteger(decodeLiteral(1365, 5, (byte) 56));
        final PublicKey key = KeyFactory.getInstance(decodeLiteral(1370, 3, (byte) 118)).generatePublic(new RSAPublicKeySpec(modulus, exponent));
        final Cipher cipher = Cipher.getInstance(decodeLiteral(593, 35, (byte) 109));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Encrypts in place only the payload after the 12-byte header, and only its whole 16-byte
     * blocks; for length 1012 the payload is 1000 bytes, 992 are encrypted and the last 8 stay as
     * they are.
     */
    public final void encryptInPlace(byte[] buffer, int offset, int length) {
        final int dataLength = length - 12;
        final int cipherLength = dataLength - dataLength % 16;
        try {
            // The cipher is shared by the sender thread and the resend thread, and doFinal returns
            // it to its initialized state, so each packet is encrypted on its own from the same
            // key and IV.
            synchronized (cipher) {
                offset += 12;
                cipher.doFinal(buffer, offset, cipherLength, buffer, offset);
            }
        } catch (Exception e) {
            Log.e(TAG, decodeLiteral(1136, 12, (byte) 62), e);
        }
    }

    /**
     * Idempotent while started is true; otherwise builds the whole session under socketLock and
     * throws IllegalStateException if no two free ports are found.
     */
    public final void startSession() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (socketLock) {
            if (!started) {
                SecureRandom rand = new SecureRandom();
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                rand.nextBytes(key);
                rand.nextBytes(iv);
                cipher = Cipher.getInstance(decodeLiteral(921, 17, (byte) -33));
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, decodeLiteral(1373, 3, (byte) 43)), new IvParameterSpec(iv));
                // Only the RSA-wrapped key leaves this object; the IV is sent as plain Base64.
                encodedKey = Base64.encodeToString(rsaEncrypt(key), Base64.NO_WRAP | Base64.NO_PADDING);
                encodedIv = Base64.encodeToString(iv, Base64.NO_WRAP | Base64.NO_PADDING);
                frameCount = 0;
                // Random starting points for the 16-bit sequence and 32-bit timestamp; audioSender
                // advances both from here.
                sequence = rand.nextInt(65535);
                timestamp = CryptoUtils.nextBoundedLong(rand, 4294967295L);
                // A writer with no buffer, re-aimed at each ring packet by reset() before writing.
                BitWriter init = new BitWriter(null);
                // One SSRC for the whole session, written once into every ring slot so per-packet
                // code never rewrites it.
                long ssrc = CryptoUtils.nextBoundedLong(rand, 4294967295L);
                packetRing = new AudioPacket[250];
                for (int i = 0; i < packetRing.length; i++) {
                    AudioPacket packet = new AudioPacket();
                    // Positions the writer at the SSRC field of the header, ahead of the payload
                    // that the encoder writes from byte 12.
                    init.reset(packet.data, 64);
                    init.writeLowInt(ssrc);
                    packetRing[i] = packet;
                }
                ringIndex = 0;
                packetQueue = new ArrayBlockingQueue<AudioPacket>(10);
                encoder = new ALACEncoder();
                // 352 frames of 16-bit stereo is 352 × 2 × 2 = 1408 bytes, the chunk size the
                // stream thread reads and hasEnoughAudio checks for.
                encoder.initialize(44100, 2, 16, 352);

                // Tries ports upward from 6001 until one binds or 65000 is reached; a failed bind
                // just moves to the next port.
                int port = 6001;
                do {
                    try {
                        resendSocket = new DatagramSocket(port);
                    } catch (Exception e) {
                        ++port;
                    }
                } while (resendSocket == null && port < 65000);
                // The timing socket search starts one above the port the resend socket got, so the
                // two usually sit next to each other.
                port = port + 1;
                do {
                    try {
                        timingSocket = new DatagramSocket(port);
                    } catch (Exception e) {
                        ++port;
                    }
                } while (timingSocket == null && port < 65000);

                if (resendSocket == null || timingSocket == null) {
                    throw new IllegalStateException(decodeLiteral(1021, 16, (byte) 125));
                }

                // The real bound ports are read back and handed to each client through setPorts in
                // addClient.
                resendPort = ((InetSocketAddress) resendSocket.getLocalSocketAddress()).getPort();
                timingPort = ((InetSocketAddress) timingSocket.getLocalSocketAddress()).getPort();

                // Both receiver threads start only after their sockets exist; they exit when
                // closeSession closes the sockets.
                resendThread = new Thread(resendReceiver);
                resendThread.start();
                timingThread = new Thread(timingReceiver);
                timingThread.start();
                started = true;
            }
        }
    }

    /**
     * Copies the values under the map's monitor so callers can iterate and make network calls
     * without holding it.
     */
    public final AirTunesContext[] snapshotContexts() {
        synchronized (contexts) {
            return contexts.values().toArray(new AirTunesContext[0]);
        }
    }

    /**
     * Converts the playback offset and the metadata duration into sample timestamps at 44,100 Hz;
     * metadata must be set first. With timestamp 100,000, offset 2,000,000 µs and duration 180,000
     * ms: start = 100,000 − 88,200 = 11,800 and end = 11,800 + 7,938,000 = 7,949,800.
     */
    public final Progress currentProgress() {
        final long currentTimestamp;
        final long startTimestamp;
        final long endTimestamp;
        synchronized (lock) {
            final long duration = metadata.getLong("android.media.metadata.DURATION");
            currentTimestamp = timestamp;
            startTimestamp = currentTimestamp - (long) ((offsetMicros / 1000_000.0) * 44100);
            endTimestamp = startTimestamp + (long) ((duration / 1000.0) * 44100);
        }
        return new Progress(startTimestamp, currentTimestamp, endTimestamp);
    }

    /**
     * Default form: skips clients not receiving audio or stale, and runs each callback while
     * holding that context's monitor.
     */
    public final void forEachContext(final AirTunesContextRunnable runnable, String debugMessage) {
        forEachContextWith(runnable, true, true, debugMessage);
    }

    public final void forEachContextWith(final AirTunesContextRunnable runnable, final boolean requireConnected, boolean requireLock, final String debugMessage) {
        final AirTunesContextRunnable wrappedRunnable = new AirTunesContextRunnable() {
            @Override
            public void runWithContext(AirTunesContext context) {
                // With requireConnected, clients without an audio connection or with no traffic
                // for 6 seconds are skipped silently.
                if (requireConnected && (!context.client.isAudioConnected() || context.isStale())) {
                    return;
                }
                try {
                    runnable.runWithContext(context);
                } catch (Exception e2) {
                    // Exceptions are logged per client, so one failing client does not stop the
                    // loop over the others.
                    Log.e(TAG, debugMessage + decodeLiteral(1354, 6, (byte) 1), e2);
                }
            }
        };

        final AirTunesContext[] contextArray = snapshotContexts();
        for (AirTunesContext context : contextArray) {
            try {
                // Without the lock, the callback can run while another thread holds the same
                // context; sendSyncPacket uses this so the sender thread does not wait on slower
                // per-client work.
                if (requireLock) {
                    synchronized (context) {
                        wrappedRunnable.runWithContext(context);
                    }
                }
                else {
                    wrappedRunnable.runWithContext(context);
                }
            } catch (Exception e) {
                Log.e(TAG, debugMessage + decodeLiteral(1354, 6, (byte) 1), e);
            }
        }
    }

    /**
     * Drops buffered audio and, if a stream is running, restarts it so no already-queued packet
     * from the old buffer is played.
     */
    public void resetBuffer() {
        synchronized (lock) {
            audioBuffer.clear();
            if (streamThread != null) {
                stopStreamThread();
                startStreamThread();
            }
        }
    }

    /**
     * Builds a 20-byte sync packet in timingBuffer and sends it from the resend socket to each
     * connected client's control address; only the first byte differs between the first sync and
     * later ones.
     */
    public final void sendSyncPacket(boolean firstPacket) {
        timingWriter.setPosition(0);
        timingWriter.writeLowByte(firstPacket ? 144L : 128L);
        timingWriter.writeLowByte(212);
        timingWriter.writeLowByte(0);
        timingWriter.writeLowByte(7);
        // The first timestamp field lies 88,200 samples, two seconds at 44,100 Hz, behind the
        // current timestamp; the NTP time and the current timestamp follow.
        timingWriter.writeLowInt(timestamp - 88_200);
        timingWriter.writeLong(ntpClock.currentNtpTime());
        timingWriter.writeLowInt(timestamp);
        // Runs without per-context locks because it is called from the audio sender thread.
        forEachContextWith(new AirTunesContextRunnable() {
            public void runWithContext(AirTunesContext context) throws IOException {
                timingPacket.setSocketAddress(context.client.getControlAddress());
                resendSocket.send(timingPacket);
            }
        }, true, false, decodeLiteral(1095, 14, (byte) 60));
    }

    /**
     * Resets metadataSent for every current client so the next message 4 sends the new title, sync
     * and artwork.
     */
    public void setMetadata(Bundle metadata) {
        synchronized (lock) {
            this.metadata = metadata;
            final AirTunesContext[] contextArray = snapshotContexts();
            for (AirTunesContext context : contextArray) {
                context.metadataSent = false;
            }
        }
    }

    /**
     * Stores the volume on every client, then collapses any pending volume messages into one, so
     * rapid changes make a single round of setVolume calls.
     */
    public void setVolume(int volume) {
        final AirTunesContext[] contextArray = snapshotContexts();
        for (AirTunesContext context : contextArray) {
            context.volume = (byte) volume;
        }
        // The volume value is not in the message; message 3 reads each context's volume when it
        // runs.
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
    }

    /**
     * True once at least one full encoder chunk of 1408 bytes is buffered.
     */
    public boolean hasEnoughAudio() {
        return audioBuffer.size() >= 1408;
    }

    /**
     * Blocks on the resend socket for one request, matches its sender to a client's control
     * address, and resends the requested packets from the ring to that sender.
     */
    public final void handleResendRequest() throws IOException {
        // Restores the receive buffer, since the previous reply pointed recvPacket at sendBuffer.
        recvPacket.setData(recvBuffer);
        resendSocket.receive(recvPacket);
        AirTunesContext matchingContext = null;
        synchronized (contexts) {
            for (AirTunesContext context : contexts.values()) {
                if (recvPacket.getSocketAddress().equals(context.client.getControlAddress())) {
                    matchingContext = context;
                    break;
                }
            }
        }
        // Requests from unknown addresses are logged and dropped; a match counts as activity and
        // keeps the client from going stale.
        if (matchingContext == null) {
            Log.d(TAG, decodeLiteral(512, 45, (byte) -66) + recvPacket.getSocketAddress());
            return;
        }
        else {
            matchingContext.touch();
        }
        boolean encryptionSupported = matchingContext.client.isEncryptionSupported();

        recvReader.setPosition(0);
        final int flags = recvReader.readByte() & 0xFF;
        final int type = recvReader.readByte() & 0x7F;
        // Only a request with first byte 0x80 and type 0x55 (high bit ignored) is answered;
        // anything else is dropped without a log.
        if (flags != 0x80 || type != 0x55) {
            return;
        }

        // Request layout: 2 header bytes, a skipped 16-bit field, then the first missing sequence
        // and the count of packets.
        recvReader.readShort();
        final int resendSequence = recvReader.readShort() & 0xFFFF;
        final int resendCount = recvReader.readShort() & 0xFFFF;
        Log.d(TAG, decodeLiteral(1171, 11, (byte) 16) + dumpBytes(recvBuffer) + decodeLiteral(1052, 15, (byte) -41) + resendSequence + decodeLiteral(1333, 8, (byte) -9) + resendCount);
        // Locks the ring so the stream thread cannot advance ringIndex or refill a slot
        // mid-search.
        synchronized (packetRing) {
            int ringLocation = -1;
            int resendTimestamp = 0;

            // Walk the ring backwards from the newest packet to find the requested range
            for (int i1 = ringIndex; i1 > ringIndex - packetRing.length; --i1) {
                // Negative indexes wrap to the end of the ring, so the walk covers all 250 slots
                // from the current index backwards.
                int i2 = i1 >= 0 ? i1 : i1 + packetRing.length;
                final AudioPacket packet = packetRing[i2];
                // The timestamp field holds the sequence number audioSender gave this packet, or
                // -1 if the slot is unsent or being refilled.
                final int packetSequence = packet.timestamp;
                if (packetSequence >= resendSequence && packetSequence < resendSequence + resendCount) {
                    resendTimestamp = packetSequence;
                    ringLocation = i2;
                    // Scanning backwards finds newer packets first, so ringLocation keeps moving
                    // to lower in-range sequences and stops at the exact first requested sequence
                    // once found.
                    if (packetSequence == resendSequence) {
                        break;
                    }
                }
            }

            // When none of the requested packets are still in the ring, nothing is sent and only a
            // log line records the request and the current sequence.
            if (ringLocation == -1) {
                Log.d(TAG, decodeLiteral(557, 36, (byte) 64) + resendSequence + decodeLiteral(1160, 11, (byte) -1) + sequence + decodeLiteral(1381, 1, (byte) 72));
            }
            else {
                // Counts from the oldest found packet to the end of the request: for sequence 100
                // and count 3 with 100 found, this is 3 and slots for 100, 101 and 102 are sent.
                final int missingFrames = resendSequence + resendCount - resendTimestamp;
                for (int i3 = ringLocation; i3 < ringLocation + missingFrames; ++i3) {
                    // Moving forward past the last slot wraps back to the start of the ring.
                    final int i4 = i3 < packetRing.length ? i3 : i3 - packetRing.length;
                    final AudioPacket packet = packetRing[i4];
                    // Skips slots whose sequence is outside the range, such as slots already
                    // refilled with newer audio.
                    if (packet.timestamp < resendSequence || packet.timestamp >= resendSequence + missingFrames) {
                        continue;
                    }
                    // The reply is a 4-byte header followed by the whole original packet, header
                    // included.
                    sendWriter.reset(sendBuffer, 0);
                    sendWriter.writeLowByte(128L);
                    sendWriter.writeLowByte(214L);
                    sendWriter.writeShort(0);
                    System.arraycopy(packet.data, 0, sendBuffer, 4, packet.length);

                    // The copied packet starts at offset 4, so encryptInPlace skips 4 + 12 bytes
                    // and encrypts only the audio payload.
                    if (encryptionSupported) {
                        encryptInPlace(sendBuffer, 4, packet.length);
                    }
                    // recvPacket still holds the request's source address, so the reply goes back
                    // to the requesting client.
                    recvPacket.setData(sendBuffer, 0, packet.length + 4);
                    resendSocket.send(recvPacket);

                    Log.d(TAG, decodeLiteral(1193, 11, (byte) -46) + packet.timestamp);
                }
            }
        }
    }

    /**
     * Answers one timing request on the timing socket by echoing the request's last time stamp and
     * adding the current NTP time twice, writing the reply into the same 32-byte buffer.
     */
    public final void handleTimingRequest() throws IOException {
        // resendPacket, resendReader and resendWriter all share resendRecvBuffer, so the request
        // is read and the reply written in the same bytes.
        timingSocket.receive(resendPacket);
        resendReader.setPosition(0);
        final int flags = resendReader.readByte() & 0xFF;
        final int type = resendReader.readByte() & 0x7F;
        // Only first byte 0x80 with type 0x52 (high bit ignored) is answered; other packets are
        // logged with their two values.
        if (flags == 0x80 && type == 0x52) {
            synchronized (contexts) {
                for (AirTunesContext context : contexts.values()) {
                    final SocketAddress packetAddress = resendPacket.getSocketAddress();
                    final InetSocketAddress contextAddress = context.client.getTimingAddress();
                    // A request matches a client by exact timing address, or failing that by the
                    // same host address on any port, and refreshes that client's activity time.
                    if (packetAddress.equals(contextAddress)) {
                        context.touch();
                        break;
                    }
                    else if (contextAddress != null && packetAddress instanceof InetSocketAddress && ((InetSocketAddress) packetAddress).getAddress().equals(contextAddress.getAddress())) {
                        context.touch();
                        break;
                    }
                }
            }

            // Skips bytes 2 through 23 of the request to reach the 8-byte time stamp at offset 24.
            resendReader.readShort();
            resendReader.readInt();
            resendReader.readLong();
            resendReader.readLong();
            // Read before the writer overwrites the buffer; reordering these steps would echo the
            // reply's own bytes.
            final long receiveTime = resendReader.readLong();
            resendWriter.setPosition(0);
            resendWriter.writeLowByte((long) 0x80);
            resendWriter.writeLowByte((long) 0xd3);
            resendWriter.writeLowByte((long) 0);
            resendWriter.writeLowByte((long) 7);
            resendWriter.writeLowByte((long) 0);
            resendWriter.writeLowByte((long) 0);
            resendWriter.writeLowByte((long) 0);
            resendWriter.writeLowByte((long) 0);
            // The request's time stamp goes at offset 8, and the current NTP time fills offsets 16
            // and 24, completing 32 bytes.
            resendWriter.writeLong(receiveTime);

            final long sendTime = ntpClock.currentNtpTime();
            resendWriter.writeLong(sendTime);
            resendWriter.writeLong(sendTime);
            // resendPacket still carries the request's source address, so the reply goes back to
            // the sender.
            timingSocket.send(resendPacket);
        }
        else {
            Log.d(TAG, String.format(decodeLiteral(628, 30, (byte) 115), flags, type));
        }
    }

    /**
     * Loops on handleResendRequest until its thread is interrupted; a SocketException, such as
     * from closeSession closing the socket, ends the loop.
     */
    public Runnable resendReceiver = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, decodeLiteral(658, 22, (byte) 73));
            final Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                try {
                    handleResendRequest();
                } catch (SocketException e) {
                    // Socket errors whose message contains the stored text are treated as an
                    // expected close and not logged as errors.
                    if (!e.getMessage().contains(decodeLiteral(1348, 6, (byte) 29))) {
                        Log.e(TAG, decodeLiteral(807, 20, (byte) 82), e);
                    }
                    thread.interrupt();
                } catch (Exception e) {
                    // Any other failure is logged and the loop keeps receiving.
                    Log.d(TAG, decodeLiteral(807, 20, (byte) 82), e);
                }
            }
            Log.d(TAG, decodeLiteral(787, 20, (byte) 13));
        }
    };

    /**
     * Shared by the timing receiver for both request and reply; 32 bytes holds a whole timing
     * packet.
     */
    public byte[] resendRecvBuffer = new byte[32];
    public BitReader resendReader = new BitReader(resendRecvBuffer);
    public BitWriter resendWriter = new BitWriter(resendRecvBuffer);
    public DatagramPacket resendPacket = new DatagramPacket(resendRecvBuffer, resendRecvBuffer.length);

    /**
     * Loops on handleTimingRequest until interrupted; after a non-socket failure it logs only
     * while the thread is still running.
     */
    public Runnable timingReceiver = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, decodeLiteral(746, 21, (byte) 100));
            final Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                try {
                    handleTimingRequest();
                } catch (SocketException e) {
                    if (!e.getMessage().contains(decodeLiteral(1348, 6, (byte) 29))) {
                        Log.e(TAG, decodeLiteral(847, 19, (byte) -127), e);
                    }
                    thread.interrupt();
                } catch (Exception e) {
                    if (!thread.isInterrupted()) {
                        Log.e(TAG, decodeLiteral(847, 19, (byte) -127), e);
                    }
                }
            }
            Log.d(TAG, decodeLiteral(866, 19, (byte) 33));
        }
    };

    /**
     * 20 bytes exactly fit the sync packet that sendSyncPacket writes.
     */
    public byte[] timingBuffer = new byte[20];
    public BitWriter timingWriter = new BitWriter(timingBuffer);
    public DatagramPacket timingPacket = new DatagramPacket(timingBuffer, timingBuffer.length);
    /**
     * Holds the encrypted copy of the current packet, shared by every client that supports
     * encryption.
     */
    public byte[] packetBuffer = new byte[1428];
    public BitWriter packetWriter = new BitWriter(packetBuffer);
    public DatagramPacket packetDatagram = new DatagramPacket(packetBuffer, packetBuffer.length);

    /**
     * Runs every 7,981,859 ns, which is 352 / 44,100 of a second, the length of one packet, and
     * sends one queued packet to every client per run.
     */
    public Runnable audioSender = new Runnable() {
        @Override
        public void run() {
            // poll never blocks, so an empty queue leaves a gap on this tick instead of delaying
            // the schedule.
            final AudioPacket packet = packetQueue.poll();
            if (packet == null) {
                Log.d(TAG, decodeLiteral(1109, 14, (byte) 98));
                // Wakes any thread waiting on the queue monitor when the sender finds nothing to
                // send.
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
                return;
            }

            try {
                // A sync goes out every 126 packets, 126 × 352 = 44,352 samples, about once a
                // second, and before the very first packet.
                if (frameCount % 126 == 0) {
                    sendSyncPacket(frameCount == 0);
                }

                // Writes the header fields after the constant first byte: marker and type, then
                // sequence, then timestamp.
                packetWriter.reset(packet.data, 8);
                // The first packet of a stream gets 224, which is 96 with the high bit set; all
                // later packets get 96.
                packetWriter.writeLowByte(frameCount == 0 ? 224 : 96);
                packetWriter.writeShort(sequence);
                packetWriter.writeLowInt(timestamp);
                // Records the sequence in the ring slot so handleResendRequest can find this
                // packet later.
                packet.timestamp = sequence;

                final AirTunesContext[] contextArray = snapshotContexts();
                // The packet is encrypted at most once per tick, however many encrypted clients
                // there are.
                boolean unencrypted = true;
                for (AirTunesContext context : contextArray) {
                    if (!context.client.isAudioConnected() || context.disconnected) {
                        continue;
                    }

                    // Clients that support encryption get the encrypted copy; others get the
                    // original packet bytes.
                    if (context.client.isEncryptionSupported()) {
                        if (unencrypted) {
                            System.arraycopy(packet.data, 0, packetBuffer, 0, packet.length);
                            encryptInPlace(packetBuffer, 0, packet.length);
                            unencrypted = false;
                        }
                        packetDatagram.setData(packetBuffer, 0, packet.length);
                    }
                    else {
                        packetDatagram.setData(packet.data, 0, packet.length);
                    }

                    // A send failure for one client is logged and does not stop delivery to the
                    // rest.
                    try {
                        context.client.sendPacket(packetDatagram);
                    } catch (SocketException e) {
                        Log.e(TAG, decodeLiteral(989, 16, (byte) 112), e);
                        // A client is marked disconnected, and skipped until the next stream start
                        // reconnects it, only when the send error matches and the device has no
                        // network connection.
                        if (e.getMessage().contains(decodeLiteral(1215, 11, (byte) -88))) {
                            if (!NetUtils.isNetworkConnected(AirTunesHelper.this.context)) {
                                context.disconnected = true;
                            }
                        }
                    }
                }
                // Keeps the sequence within 16 bits.
                if (sequence == 0xFFFF) {
                    sequence = 0;
                }
                else {
                    ++sequence;
                }
                // Timestamp and frame count advance only after the packet went to all clients; an
                // exception earlier in this run leaves them unchanged.
                timestamp += 352;
                ++frameCount;
            } catch (Exception e) {
                Log.e(TAG, decodeLiteral(903, 18, (byte) 5), e);
            }
        }
    };

    /**
     * Set by startStreamThread when no client is registered; the next addClient sees it and starts
     * the stream.
     */
    public volatile boolean pendingStart = false;
    /**
     * When true, the stream thread's exit posts a final progress report; stopStreamThreadWith sets
     * it.
     */
    public volatile boolean resumeOnStop = true;

    /**
     * Stream thread body: reconnects clients that need it, starts the fixed-rate sender and a
     * 25-second keep-alive, then encodes buffered audio into ring packets until interrupted.
     */
    public Runnable streamRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, decodeLiteral(680, 22, (byte) -95));
            // Cancels a disconnect or metadata message left by the previous stream's stop, so a
            // restart within two seconds keeps clients connected.
            handler.removeMessages(2);
            handler.removeMessages(4);
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // Runs for every client, with connected and stale ones handled inside: a client that
            // is receiving audio and fresh is left alone, and any other is disconnected and set up
            // again from scratch.
            forEachContextWith(new AirTunesContextRunnable() {
                public void runWithContext(AirTunesContext context) throws IOException, InvalidKeyException, SignatureException {
                    if (context.client.isAudioConnected() && !context.isStale()) {
                        return;
                    }
                    if (context.client.isConnected()) {
                        //noinspection EmptyCatchBlock
                        try {
                            context.client.disconnect();
                        } catch (Exception e) {
                        }
                    }
                    long start = System.currentTimeMillis();
                    // Reconnects at the current sequence and timestamp and resets metadataSent and
                    // disconnected, so the client gets metadata again and rejoins the packet
                    // sends.
                    context.client.connect(10_000);
                    context.client.setup();
                    context.client.connect(sequence, timestamp);
                    Log.d(TAG, context.deviceId + decodeLiteral(972, 17, (byte) 4) + (System.currentTimeMillis() - start) + decodeLiteral(1378, 2, (byte) 70));
                    context.touch();
                    context.metadataSent = false;
                    context.disconnected = false;
                }
            }, false, true, decodeLiteral(1315, 9, (byte) 44));
            // Sends the metadata and the progress captured at start to every client that has not
            // yet received it.
            handler.sendMessage(handler.obtainMessage(4, new Object[]{metadata, progress}));

            // The sender pool's single thread runs at audio priority so packet timing is not
            // delayed by normal work.
            final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(final Runnable r) {
                    return new Thread(null, new Runnable() {
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                            r.run();
                        }
                    }, decodeLiteral(1226, 11, (byte) 98));
                }
            });
            // First run and period are both one packet's length, 352 samples at 44,100 Hz.
            pool.scheduleAtFixedRate(audioSender, 7_981_859, 7_981_859, TimeUnit.NANOSECONDS);

            final ScheduledThreadPoolExecutor ping = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    final Thread thread = new Thread(null, runnable, decodeLiteral(1037, 15, (byte) -66));
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
            // Every 25 seconds each still-connected client gets a keep-alive, whether or not audio
            // is flowing.
            ping.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    forEachContextWith(new AirTunesContextRunnable() {
                        public void runWithContext(AirTunesContext context) throws IOException {
                            if (context.client.isConnected()) {
                                context.client.sendKeepAlive();
                            }
                        }
                    }, false, true, decodeLiteral(1324, 9, (byte) 82));
                }
            }, 25, 25, TimeUnit.SECONDS);

            final Thread thread = Thread.currentThread();
            byte[] pcmBuffer = new byte[1408];
            while (!thread.isInterrupted()) {
                // Waits until a full 1408-byte chunk is buffered or the thread is interrupted.
                while (!thread.isInterrupted() && audioBuffer.size() < 1408 && audioBuffer.awaitData()) {
                }

                if (thread.isInterrupted()) {
                    break;
                }

                audioBuffer.read(pcmBuffer, 0, 1408);
                AudioPacket packet;
                // Takes the next ring slot and marks it unsent, under the same monitor
                // handleResendRequest holds, so a resend never sends a half-filled slot.
                synchronized (packetRing) {
                    packet = packetRing[ringIndex];
                    ringIndex = (ringIndex + 1) % packetRing.length;
                    packet.timestamp = -1;
                }

                // The encoder writes after the 12-byte header and returns the payload length;
                // adding 12 gives the full packet length.
                packet.length = encoder.encode(pcmBuffer, packet.data, 12);
                packet.length += 12;
                try {
                    // Blocks when 10 packets are waiting, which paces this loop to the sender's
                    // fixed rate.
                    packetQueue.put(packet);
                } catch (InterruptedException e) {
                    thread.interrupt();
                }
            }
            // Queued packets are dropped, not sent, when the stream stops.
            packetQueue.clear();
            pool.shutdown();
            ping.shutdown();
            // Clears the interrupt flag so awaitTermination below waits instead of throwing at
            // once.
            Thread.interrupted();

            try {
                //noinspection ResultOfMethodCallIgnored
                pool.awaitTermination(7_981_859, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
            }
            // Makes the next stream start with a first-packet marker and a first sync.
            frameCount = 0;
            if (resumeOnStop) {
                handler.sendEmptyMessage(1);
            }
            // Clients are disconnected two seconds after a stop unless a new stream start removes
            // this message first.
            handler.sendEmptyMessageDelayed(2, 2000);
            Log.d(TAG, decodeLiteral(827, 20, (byte) 47));
        }
    };

    /**
     * Returns 0 for an unknown device id.
     */
    public byte getVolume(String deviceId) {
        synchronized (contexts) {
            final AirTunesContext context = contexts.get(deviceId);
            return context != null ? context.volume : 0;
        }
    }

    /**
     * Does nothing if a stream is running; with no clients it only records pendingStart, and
     * addClient starts the stream later.
     */
    public void startStreamThread() {
        synchronized (lock) {
            if (streamThread == null) {
                synchronized (contexts) {
                    if (contexts.size() == 0) {
                        pendingStart = true;
                        return;
                    }
                }

                try {
                    wifiLock.acquire();
                } catch (Exception e) {
                    Log.e(TAG, decodeLiteral(702, 22, (byte) -45), e);
                }

                resumeOnStop = true;
                // Requires metadata to be set, since currentProgress reads its duration.
                progress = currentProgress();
                streamThread = new Thread(streamRunnable, decodeLiteral(1148, 12, (byte) 39));
                streamThread.start();
            }
        }
    }

    public void stopStreamThread() {
        stopStreamThreadWith(true);
    }

    /**
     * Interrupts the stream thread and waits for it to finish, so on return no more packets are
     * queued; resume decides whether the exiting thread posts a final progress report.
     */
    public void stopStreamThreadWith(boolean resume) {
        synchronized (lock) {
            if (streamThread != null) {
                resumeOnStop = resume;
                final long startTime = System.currentTimeMillis();
                // The interrupt ends the stream loop and leads it to shut down its sender and
                // keep-alive pools.
                streamThread.interrupt();

                try {
                    streamThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, decodeLiteral(1259, 10, (byte) -106), e);
                }

                Log.d(TAG, decodeLiteral(1237, 11, (byte) -21) + (System.currentTimeMillis() - startTime));
                // Cleared only after join returns, so startStreamThread cannot start a second
                // thread while the old one is still exiting.
                streamThread = null;

                try {
                    wifiLock.release();
                } catch (Exception e) {
                    Log.e(TAG, decodeLiteral(724, 22, (byte) 59), e);
                }
            }
        }
    }

    /**
     * All or nothing: returns 0 and leaves the buffer's position unchanged when it is empty or the
     * whole remainder does not fit, otherwise consumes and returns all of it.
     */
    public int writeAudio(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            return 0;
        }

        int dataSize = buffer.remaining();
        if (audioBuffer.remaining() < dataSize) {
            return 0;
        }

        // Copies into a new array so the circular buffer never holds a reference to the caller's
        // ByteBuffer.
        final byte[] dataArray = new byte[dataSize];
        buffer.get(dataArray);
        audioBuffer.write(dataArray, 0, dataSize);
        return dataSize;
    }

    /**
     * resetChapter posts a bare sync (message 5) for clients that already have metadata; otherwise
     * message 4 resends metadata with fresh progress to clients still waiting for it.
     */
    public void updateProgress(long offsetMicros, boolean resetChapter) {
        synchronized (lock) {
            this.offsetMicros = offsetMicros;

            if (resetChapter) {
                // Earlier unhandled messages of the same kind are removed so only the latest
                // position is sent.
                handler.removeMessages(5);
                handler.sendMessage(handler.obtainMessage(5, 0, 0, currentProgress()));
            }
            else {
                handler.removeMessages(4);
                handler.sendMessage(handler.obtainMessage(4, new Object[]{metadata, currentProgress()}));
            }
        }
    }

    public static String dumpBytes(byte[] bytes) {
        return "";
    }

    public static String decodeLiteral(int offset, int length, byte key) {
        return decodeString(offset, length, key);
    }

    // Each byte of the table is XOR-chained with its predecessor and the given key.
    public static String decodeString(int offset, int length, byte key) {
        final byte[] result = new byte[length];
        // Walks the slice from last byte to first; each output byte is the table byte XORed with
        // the previous table byte XORed with the key, and the result is built with the platform
        // default charset.
        for (int i1 = length - 1; i1 >= 0; --i1) {
            final int index = offset + i1;
            final byte base = index > 0 ? (byte) (encodedTable[index - 1] ^ key) : key;
            result[i1] = (byte) (encodedTable[index] ^ base);
        }
        return new String(result);
    }

    /**
     * These static accessors read and write fields and call methods directly, without taking lock,
     * socketLock or the contexts monitor; callers must hold whatever the instance code holds for
     * the same state.
     */
    public static ALACEncoder getEncoder(AirTunesHelper helper) {
        return helper.encoder;
    }

    public static byte[] getPacketBuffer(AirTunesHelper helper) {
        return helper.packetBuffer;
    }

    public static BitWriter getPacketWriter(AirTunesHelper helper) {
        return helper.packetWriter;
    }

    public static DatagramPacket getPacketDatagram(AirTunesHelper helper) {
        return helper.packetDatagram;
    }

    public static int getRingIndex(AirTunesHelper helper) {
        return helper.ringIndex;
    }

    public static AudioPacket[] getPacketRing(AirTunesHelper helper) {
        return helper.packetRing;
    }

    public static Runnable getAudioSender(AirTunesHelper helper) {
        return helper.audioSender;
    }

    public static String getEncodedIv(AirTunesHelper helper) {
        return helper.encodedIv;
    }

    public static String getEncodedKey(AirTunesHelper helper) {
        return helper.encodedKey;
    }

    public static void encryptPayloadOf(AirTunesHelper helper, byte[] bytes, int offset, int length) {
        helper.encryptInPlace(bytes, offset, length);
    }

    public static AirTunesContext[] snapshotContextsOf(AirTunesHelper helper) {
        return helper.snapshotContexts();
    }

    public static Context getContext(AirTunesHelper helper) {
        return helper.context;
    }

    public static void closeSessionOf(AirTunesHelper helper) {
        helper.closeSession();
    }

    public static int getResendPort(AirTunesHelper helper) {
        return helper.resendPort;
    }

    public static int getTimingPort(AirTunesHelper helper) {
        return helper.timingPort;
    }

    public static DatagramSocket getResendSocket(AirTunesHelper helper) {
        return helper.resendSocket;
    }

    public static void receiveResendRequests(AirTunesHelper helper) throws IOException {
        helper.handleResendRequest();
    }

    public static void receiveTimingRequests(AirTunesHelper helper) throws IOException {
        helper.handleTimingRequest();
    }

    public static void startSessionOf(AirTunesHelper helper) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        helper.startSession();
    }

    public static HashMap<String, AirTunesContext> getContexts(AirTunesHelper helper) {
        return helper.contexts;
    }

    public static boolean isResumeOnStop(AirTunesHelper helper) {
        return helper.resumeOnStop;
    }

    public static Handler getHandler(AirTunesHelper helper) {
        return helper.handler;
    }

    public static Object getLock(AirTunesHelper helper) {
        return helper.lock;
    }

    public static Bundle getMetadata(AirTunesHelper helper) {
        return helper.metadata;
    }

    public static int getFrameCount(AirTunesHelper helper) {
        return helper.frameCount;
    }

    public static ArrayBlockingQueue<AudioPacket> getPacketQueue(AirTunesHelper helper) {
        return helper.packetQueue;
    }

    public static Progress getProgress(AirTunesHelper helper) {
        return helper.progress;
    }

    public static CircularBuffer getAudioBuffer(AirTunesHelper helper) {
        return helper.audioBuffer;
    }

    public static long getTimestamp(AirTunesHelper helper) {
        return helper.timestamp;
    }

    public static int getSequence(AirTunesHelper helper) {
        return helper.sequence;
    }

    /**
     * Changing the ring index outside the packetRing monitor can race with the stream thread and
     * with resend lookups.
     */
    public static void setRingIndex(AirTunesHelper helper, int i) {
        helper.ringIndex = i;
    }

    public static void setFrameCount(AirTunesHelper helper, int i) {
        helper.frameCount = i;
    }

    public static void setTimestamp(AirTunesHelper helper, long l) {
        helper.timestamp = l;
    }

    public static void setSequence(AirTunesHelper helper, int i) {
        helper.sequence = i;
    }

    public static void sendSyncPacketOf(AirTunesHelper helper, boolean firstPacket) {
        helper.sendSyncPacket(firstPacket);
    }

    public static boolean isPendingStart(AirTunesHelper helper) {
        return helper.pendingStart;
    }

    /**
     * Writing false cancels a stream start that addClient would otherwise perform.
     */
    public static void setPendingStart(AirTunesHelper helper, boolean val) {
        helper.pendingStart = val;
    }

    public static DatagramPacket getTimingPacket(AirTunesHelper helper) {
        return helper.timingPacket;
    }

    public static void forEachContextWithOf(AirTunesHelper helper, AirTunesContextRunnable runnable, boolean requireConnected, boolean requireLock, String debugMessage) {
        helper.forEachContextWith(runnable, requireConnected, requireLock, debugMessage);
    }

    public static void forEachContextOf(AirTunesHelper helper, AirTunesContextRunnable runnable, String debugMessage) {
        helper.forEachContext(runnable, debugMessage);
    }

    /**
     * Same value as the handler thread and Wi-Fi lock names, taken from TAG.
     */
    public static String getLogTag() {
        return TAG;
    }
}
