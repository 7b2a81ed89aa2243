/*
 * A client that extends RTSPClient to set up an audio streaming session and then send audio,
 * metadata, volume, sync and progress over it. connect runs a fixed sequence of steps: a challenge
 * request, optional pairing, a session description, transport setup with the local ports, and an
 * initial playback status. It then stores the server's three ports and opens a UDP socket for
 * audio. A non-null audioSocket marks a live session and is checked by every sending method. Every
 * protocol string is produced at runtime by decryptString from slices of xorTable2. setPorts must
 * be called before connect, and closeSession (also run by disconnect) clears all session state.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.dns.ZeroConfBrowser;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class RAOPClient extends RTSPClient {

    /**
     * The key table shared by every decryptString call; each string constant in this class is a
     * slice of it.
     */
    public final static byte[] xorTable2 = {59, 6, 63, 121, 81, 110, 87, 17, 45, 0, 57, 107, 119, 112, 112, 122, 114, 104, 117, 39, 39, 32, 61, 49, 42, 47, 35, 43, 52, 56, 53, 97, 56, 124, 36, 118, 114, 116, 121, 117, 33, 58, 54, 60, 58, 33, 44, 126, 116, 114, 117, 104, 115, 117, 112, 70, 95, 89, 66, 95, 11, 71, 74, 24, 5, 5, 1, 1, 6, 8, 62, 39, 33, 58, 39, 115, 63, 50, 87, 110, 12, 101, 21, 97, 95, 98, 80, 116, 67, 114, 68, 96, 84, 112, 69, 119, 83, 99, 87, 115, 70, 114, 86, 99, 83, 119, 65, 101, 83, 98, 83, 119, 67, 103, 83, 119, 71, 119, 66, 118, 66, 75, 69, -89, 83, -74, 82, -77, 2, -31, 21, -9, 22, -24, 23, -11, 1, -80, 72, -86, 27, -25, 31, -3, 31, -25, 24, -18, 95, -95, 94, -86, 27, -27, 6, -73, 75, -75, 86, -94, 19, -14, 12, -17, 10, -24, 87, -2, 70, -38, 121, -57, 127, -64, 44, -115, 52, -117, 51, -33, 113, -40, 52, -101, 54, -106, 54, -97, 55, -37, 103, -39, 124, -33, 97, -115, 53, -106, 122, -60, 109, -62, 97, -33, 119, 17, 74, 48, 81, 59, 71, 103, 89, 100, 69, 124, 83, 116, 54, 88, 52, 82, 51, 72, 40, 84, 51, 7, 40, 104, 52, 27, 76, 99, 93, 98, 67, 125, 64, 97, 93, 123, -126, 39, -51, 38, -33, 38, -37, 48, -61, 62, -33, 125, -64, 43, -66, 44, -43, 112, -119, 116, -97, 110, -128, 34, -97, 116, -31, 115, -64, 47, -113, 41, -117, 52, -121, 37, -51, 38, -62, 48, -93, 1, -93, 29, -86, 52, -119, 40, -119, 55, -128, 33, -128, 95, -121, 11, -43, 95, -24, 126, -13, 117, -27, 38, -32, 112, -77, 96, -93, 9, -92, 103, -51, 126, -87, 106, -84, 60, -46, 59, -87, 47, -72, 34, -66, 109, -12, 102, -10, 110, -67, 39, -89, 116, -23, 117, -14, 33, -79, 45, -80, 45, -69, 43, -84, 58, -83, -79, -69, -96, -70, -91, -22, -9, -3, -31, -2, -2, -1, -29, -23, -90, -96, -68, -13, -15, -9, -21, -9, -15, -16, -8, -73, 63, -90, 63, -70, 58, -80, 56, -91, 37, -93, 36, -30, 115, -73, 58, -66, 54, -81, 107, -10, 126, -16, 126, -14, 127, 0, 47, 92, 59, 77, 54, 75, 121, 91, 105, 41, 111, 45, 16, 67, 7, 69, 119, 92, 120, 103, 127, -41, 75, -58, 70, -64, 4, -89, 47, -91, 39, -29, 89, -60, 76, -47, 77, -41, -112, -38, -114, -51, -118, -56, -105, -111, -59, -122, -61, -118, -34, -100, -45, -101, -38, -53, -38, -53, -38, -53, -38, -53, -38, -53, -38, -53, -38, -53, -38, -53, -38, 22, -11, 19, -7, 24, -29, 65, -121, 102, -102, 97, -113, 110, -126, 104, -31, 89, -31, 69, -24, 13, -122, 38, -113, 43, -113, 34, -124, 43, -122, 44, -40, 88, -33, 54, -74, 47, -46, 59, -41, 109, -87, 106, -9, 123, -13, 104, -27, 99, -3, 122, -77, 63, -92, 63, -71, 34, 48, 19, 48, 15, 57, 71, 70, 112, 80, 115, 79, 114, 82, 100, -106, 80, -121, 93, -127, 31, -32, 50, -11, 35, -2, 46, -28, -63, -27, -38, -79, -120, -90, -114, -86, -109, -68, -98, -69, -105, -96, -101, -95, -127, -89, -100, -92, -81, -117, -80, -106, -74, -25, -8, -77, -59, -110, -34, -103, -56, -25, -49, -31, -55, -26, -54, -84, -33, -84, -43, -6, -119, -16, -33, 85, -55, 66, -51, 81, -38, 124, -11, 99, -24, 101, -67, 120, -71, 124, -66, 117, -122, 90, -103, 71, -97, -95, -101, -83, -99, -81, -41, -22, -51, -1, -49, 55, -36, 57, -61, 42, -20, 47, -32, 36, -6, -107, -6, -107, -6, -107, -6, -107, -6, -107, -6, -44, -23, -54, -9, -54, -9, -54, -9, -54, -128, -58, -127, -58, -118, -64, -99, -47, -100, 122, -43, 119, -59, 103, -8, 96, 69, 98, 88, 106, 77, 125, 91, 125, -40, 75, -50, 75, -44, 77, -43, -5, -98, -10, -93, -15, 69, -44, 82, -38, 87, -48, 46, -55, 45, -48, 53, -40, -123, -39, -105, -78, -126, 3, -99, 31, -102, -75, -120, -89, -101, -51, -97, -54, -100, 103, -114, 117, -125, -28, -126, -31, -97, -105, -16, 107, 111};
    /**
     * All header and key constants are decoded once, when the class is initialized.
     */
    public final static String LOG_TAG = decryptString(635, 10, (byte) -86);
    public final static String OPTIONS_HEADER = decryptString(205, 37, (byte) 15);
    public final static String SUPPORTED_HEADER = decryptString(422, 17, (byte) -23);
    public final static String CLIENT_INSTANCE_HEADER = decryptString(472, 15, (byte) -113);
    public final static String CHALLENGE_HEADER = decryptString(487, 15, (byte) -56);
    public final static String SESSION_HEADER = decryptString(529, 14, (byte) 83);
    public final static String TRANSPORT_HEADER = decryptString(543, 13, (byte) -77);
    public final static String SESSION_ID_HEADER = decryptString(688, 7, (byte) -10);
    public final static String SERVER_PORT_KEY = decryptString(603, 11, (byte) -7);
    public final static String CONTROL_PORT_KEY = decryptString(614, 11, (byte) -84);
    public final static String TIMING_PORT_KEY = decryptString(569, 12, (byte) 84);
    public final static String VOLUME_HEADER = decryptString(706, 6, (byte) -120);
    public final static String TITLE_HEADER = decryptString(725, 4, (byte) 59);
    public final static String ARTIST_HEADER = decryptString(721, 4, (byte) 78);
    public final static String ALBUM_HEADER = decryptString(729, 4, (byte) -102);
    public final static String METADATA_HEADER = decryptString(733, 4, (byte) 10);
    /**
     * -1 means unset; connect refuses to run until setPorts has supplied both ports.
     */
    public int controlPort = -1, timingPort = -1;
    public boolean encryptionSupported = false;
    /**
     * The Base64 key and IV are only inserted into the session description when the server's
     * challenge response signals encryption.
     */
    public String aesKeyBase64 = null, aesIvBase64 = null;
    public InetSocketAddress audioAddress = null, controlAddress = null, timingAddress = null;
    /**
     * A non-null value is the single signal of a live session; ensureConnected and
     * isAudioConnected both test it.
     */
    public DatagramSocket audioSocket = null;
    /**
     * Parsed as an integer from the TRANSPORT_HEADER reply during connect; it stays 0 if that
     * header is absent.
     */
    public int serverIntOption = 0;
    public InetAddress localAddress = null;

    public RAOPClient(ZeroConfBrowser.ServiceInfo serviceInfo, InetAddress localAddress) {
        super(serviceInfo);
        this.localAddress = localAddress;
    }

    /**
     * The output is the key bytes, then a 4-byte length, then the value bytes, and the buffer is
     * sized to exactly that. For example, a 4-byte key and a 2-byte value give 4 + 4 + 2 = 10
     * bytes. The key itself carries no length prefix.
     */
    public static byte[] encodeStringField(String key, String value) throws UnsupportedEncodingException {
        byte[] keyData = key.getBytes(decryptString(712, 5, (byte) 8));
        byte[] valueData = value.getBytes(decryptString(712, 5, (byte) 8));

        BitWriter bitWriter = new BitWriter(4 + keyData.length + valueData.length);
        bitWriter.writeBytes(keyData);
        bitWriter.writeInt(valueData.length);
        bitWriter.writeBytes(valueData);

        return bitWriter.toByteArray();
    }

    /**
     * Uses the same layout as encodeStringField, but the body is the pre-encoded fields joined in
     * list order, and the length is their total size. Three fields of 10, 12 and 9 bytes give a
     * length of 31 and 4 + key + 31 bytes in all.
     */
    public static byte[] encodeStringWithFields(String key, ArrayList<byte[]> fields) throws UnsupportedEncodingException {
        int fieldsLength = 0;
        for (byte[] data : fields) {
            fieldsLength += data.length;
        }

        byte[] keyData = key.getBytes(decryptString(712, 5, (byte) 8));

        BitWriter bitWriter = new BitWriter(4 + keyData.length + fieldsLength);
        bitWriter.writeBytes(keyData);
        bitWriter.writeInt(fieldsLength);

        for (byte[] data : fields) {
            bitWriter.writeBytes(data);
        }

        return bitWriter.toByteArray();
    }

    /**
     * Splits the text into pairs, then splits each pair on a second separator. A pair that does
     * not split into exactly two parts maps its first part to null, so flag-like entries still
     * appear as keys. Insertion order is kept, and a repeated key keeps its last value. Callers
     * only test containsKey, so null-valued keys count as present.
     */
    public static Map parseKeyValueMap(String data) {
        Map map = new LinkedHashMap();

        String[] keyValuePairs = data.split(decryptString(737, 1, (byte) 51));
        for (int i = 0; i < keyValuePairs.length; i++) {
            String[] keyValue = keyValuePairs[i].split(decryptString(738, 1, (byte) 90));
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            } else {
                map.put(keyValue[0], null);
            }
        }

        return map;
    }

    // Each byte is the table byte XORed with the preceding table byte XORed with the seed.
    public static String decryptString(int offset, int length, byte seed) {
        // Each output byte depends only on the table and the seed, so walking from the end
        // backwards gives the same result as walking forwards. At table index 0 the seed is used
        // alone. The bytes become a String using the platform default charset.
        byte[] chars = new byte[length];
        for (int i = length - 1, e; i >= 0; i--) {
            e = offset + i;
            chars[i] = (byte) (xorTable2[e] ^ (e > 0 ? (byte) (xorTable2[e - 1] ^ seed) : seed));
        }

        return new String(chars);
    }

    public final void closeSession() {
        // Teardown only happens when a session socket exists. A teardown failure is logged instead
        // of thrown, so the socket is still closed and the clean-up below still runs.
        if (audioSocket != null) {
            try {
                teardown();
            } catch (Exception e) {
                Log.e(LOG_TAG, decryptString(515, 14, (byte) -23), e);
            }
            audioSocket.close();
            audioSocket = null;
        }

        // Headers, URI and addresses are cleared unconditionally, so the next connect starts
        // without stale session values.
        setHeader(CLIENT_INSTANCE_HEADER, null);
        setHeader(SESSION_ID_HEADER, null);
        setRequestUri(null);
        audioAddress = null;
        controlAddress = null;
        timingAddress = null;
    }

    public InetSocketAddress getTimingAddress() {
        return timingAddress;
    }

    public InetSocketAddress getControlAddress() {
        return controlAddress;
    }

    public byte getVolume() throws Exception {
        ensureConnected();

        // Float.valueOf throws NumberFormatException if the reply is not numeric.
        float volumeDb = Float.valueOf(sendTextAndReceive(VOLUME_HEADER));
        // Maps the decibel reply to 0..100: -144 gives 0, 0 gives 100, and anything else is
        // clamped to [-30, 0] and scaled linearly. For example, -15 dB gives (15 / 30) * 100 = 50,
        // and -10 dB gives 66.67, which the byte cast truncates to 66.
        if (volumeDb == -144.0f) {
            return 0;
        } else if (volumeDb == 0.0f) {
            return 100;
        } else {
            float min = -30, max = 0;
            volumeDb = Math.max(min, Math.min(max, volumeDb));
            return (byte) ((volumeDb - min) / (max - min) * 100);
        }
    }

    public boolean isAudioConnected() {
        return audioSocket != null;
    }

    public boolean isEncryptionSupported() {
        return encryptionSupported;
    }

    public void sendPacket(DatagramPacket packet) throws IOException {
        ensureConnected();

        // The destination is overwritten with the session's audio address, so callers need not set
        // one.
        packet.setSocketAddress(audioAddress);
        audioSocket.send(packet);
    }

    public void sendAudio(long offset, byte[] data) throws IOException {
        ensureConnected();
        sendBinary(offset, data, decryptString(625, 10, (byte) 87));
    }

    public void sendMetadata(long timestamp, String title, String artist, String album) throws IOException {
        ensureConnected();

        // Missing or empty fields become empty strings, so all three fields are always encoded and
        // the block keeps a fixed shape.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        if (TextUtils.isEmpty(artist)) {
            artist = "";
        }
        if (TextUtils.isEmpty(album)) {
            album = "";
        }

        // Fields are written in title, artist, album order inside the block named by
        // METADATA_HEADER.
        ArrayList<byte[]> fields = new ArrayList<>();
        fields.add(encodeStringField(TITLE_HEADER, title));
        fields.add(encodeStringField(ARTIST_HEADER, artist));
        fields.add(encodeStringField(ALBUM_HEADER, album));
        byte[] data = encodeStringWithFields(METADATA_HEADER, fields);

        sendBinary(timestamp, data, decryptString(375, 25, (byte) -23));
    }

    public void setPorts(int controlPort, int timingPort) {
        this.controlPort = controlPort;
        this.timingPort = timingPort;
    }

    public void sendSync(long referenceTimeWrapped, long timeAtReceive, long timeAtSend) throws IOException {
        ensureConnected();
        // The three times are joined with a single separator character, in reference, receive,
        // send order.
        final String text = referenceTimeWrapped + decryptString(740, 1, (byte) 43) + timeAtReceive + decryptString(740, 1, (byte) 43) + timeAtSend;
        sendTextBody(decryptString(680, 8, (byte) 85), text);
    }

    public void setCredentials(String aesKeyBase64, String aesIvBase64) {
        this.aesKeyBase64 = aesKeyBase64;
        this.aesIvBase64 = aesIvBase64;
    }

    public void setVolume(byte volume) throws IOException {
        ensureConnected();

        float volumeDb;
        // This is the inverse of getVolume: 0 maps to -144, 100 maps to 0, and other values map
        // linearly onto [-30, 0]. For example, 50 gives 0.5 * 30 - 30 = -15.0.
        if (volume == 0) {
            volumeDb = -144.0f;
        } else if (volume == 100) {
            volumeDb = 0.0f;
        } else {
            float min = -30, max = 0;
            volumeDb = (float) (volume / 100.0) * (max - min) + min;
        }

        // The clamp skips the mute value so -144 survives. Out-of-range input is pulled back into
        // range: 120 gives +6, which is clamped to 0, and -5 gives -31.5, which is clamped to -30.
        if (volumeDb != -144.0f) {
            float min = -30, max = 0;
            volumeDb = Math.max(min, Math.min(max, volumeDb));
        }

        // English symbols keep the decimal separator independent of the device locale.
        final DecimalFormat formatter = new DecimalFormat(decryptString(655, 9, (byte) 13), new DecimalFormatSymbols(Locale.ENGLISH));
        final String text = formatter.format(volumeDb);
        sendTextBody(VOLUME_HEADER, text);
    }

    public void connect(int initialState, long initialPosition) throws IOException {
        // Only one session may be open at a time; closeSession or disconnect must run before
        // connecting again.
        if (audioSocket != null) {
            throw new IllegalStateException(decryptString(439, 17, (byte) 38));
        }
        if (controlPort == -1 || timingPort == -1) {
            throw new IllegalStateException(decryptString(166, 39, (byte) -52));
        }

        final SecureRandom secureRandom = new SecureRandom();
        final DecimalFormat formatter = new DecimalFormat(decryptString(645, 10, (byte) 95));
        // The int is widened to long before Math.abs, so Integer.MIN_VALUE becomes 2147483648
        // instead of staying negative.
        final String serverInstance = formatter.format(Math.abs((long) secureRandom.nextInt()));
        String uri = String.format(decryptString(591, 12, (byte) 92), connectedAddress.getHostAddress(), serverInstance);
        setRequestUri(uri);

        // The 16-character prefix guarantees at least 16 characters before the last 16 are kept.
        // If nextLong returns Long.MIN_VALUE, Math.abs leaves it negative and the hex string has
        // 17 characters including a minus sign, but the substring drops that sign.
        String clientInstance = decryptString(456, 16, (byte) 33) + Long.toString(Math.abs(secureRandom.nextLong()), 16);
        clientInstance = clientInstance.substring(clientInstance.length() - 16);
        clientInstance = clientInstance.toUpperCase();
        setHeader(CLIENT_INSTANCE_HEADER, clientInstance);

        byte[] challengeBytes = new byte[16];
        secureRandom.nextBytes(challengeBytes);
        // Sixteen random bytes are sent in Base64 with no line wrapping and no padding.
        String challengeBase64 = Base64.encodeToString(challengeBytes, Base64.NO_WRAP | Base64.NO_PADDING);

        Response optionsResponse = requestAndCheck(ImmutableMap.of(CHALLENGE_HEADER, challengeBase64));
        // Encryption is decided only by whether the challenge response carries SESSION_HEADER; the
        // header's value is not read.
        encryptionSupported = optionsResponse.hasHeader(SESSION_HEADER);

        boolean pairingEnabled = false;
        String publicHeader = optionsResponse.getHeader(decryptString(700, 6, (byte) -28));
        if (publicHeader != null) {
            ArrayList<String> publicHeaderOptions = new ArrayList<>();
            // Options are split on a single separator character and trimmed, so spaces around a
            // token do not stop the pairing option from matching.
            String[] publicHeaderOptionsArray = publicHeader.split(decryptString(739, 1, (byte) -73));
            for (int i = 0; i < publicHeaderOptionsArray.length; i++) {
                publicHeaderOptions.add(publicHeaderOptionsArray[i].trim());
            }

            pairingEnabled = publicHeaderOptions.contains(decryptString(717, 4, (byte) -47));
        }

        // When no local address was given, the host's own address from InetAddress.getLocalHost is
        // used. It fills the last two format slots.
        String ip = localAddress != null ? localAddress.getHostAddress() : InetAddress.getLocalHost().getHostAddress();
        String sdp = String.format(
                decryptString(695,5,(byte)88)+
                        decryptString(297,25,(byte)-29)+
                        decryptString(581,10,(byte)34)+
                        decryptString(502,13,(byte)-55)+
                        decryptString(673,7,(byte)-110)+
                        decryptString(400,22,(byte)18)+
                        decryptString(270,27,(byte)-46)+
                        decryptString(78,45,(byte)4),
                serverInstance, ip, ip
        );
        if (encryptionSupported) {
            sdp += String.format(
                    decryptString(242,28,(byte)-104),
                    aesKeyBase64, aesIvBase64
            );
        }

        // Any failure from here on closes the partial session and rethrows the original exception
        // unchanged. Exceptions other than IOException can therefore escape connect even though it
        // only declares IOException.
        try {
            if (pairingEnabled) {
                sendPairingPublicKey();
            }

            sendContent(sdp);

            // Locale.US formatting keeps the two port numbers in ASCII digits.
            Response transportResponse = sendWithHeader(String.format(Locale.US, decryptString(0, 78, (byte) 105), controlPort, timingPort));

            // The required key is only checked when the SUPPORTED_HEADER reply is present; a reply
            // without that header is accepted.
            if (transportResponse.hasHeader(SUPPORTED_HEADER)) {
                String header = SUPPORTED_HEADER;
                Map<String, String> supportedMap = parseKeyValueMap(transportResponse.getHeader(header));

                if (!supportedMap.containsKey(decryptString(664, 9, (byte) 41))) {
                    throw new Exception(decryptString(322, 27, (byte) -13));
                }
            }
            if (!transportResponse.hasHeader(SESSION_ID_HEADER)) {
                throw new Exception(decryptString(349, 26, (byte) 111) + SESSION_ID_HEADER);
            }
            // The session id is stored as a header, so it goes with every later request until
            // closeSession clears it.
            setHeader(SESSION_ID_HEADER, transportResponse.getHeader(SESSION_ID_HEADER));

            if (transportResponse.hasHeader(TRANSPORT_HEADER)) {
                // A non-numeric value throws NumberFormatException, which lands in the catch below
                // and closes the session.
                serverIntOption = Integer.parseInt(transportResponse.getHeader(TRANSPORT_HEADER));
            }
            String transportHeader = RTSPClient.transportHeader;
            if (!transportResponse.hasHeader(transportHeader)) {
                throw new Exception(decryptString(349, 26, (byte) 111) + transportHeader);
            }
            Map<String, String> transportMap = parseKeyValueMap(transportResponse.getHeader(transportHeader));
            // All three server ports must be present before the session can be used.
            if (!transportMap.containsKey(SERVER_PORT_KEY) || !transportMap.containsKey(CONTROL_PORT_KEY) || !transportMap.containsKey(TIMING_PORT_KEY)) {
                throw new Exception(decryptString(123, 43, (byte) -111));
            }

            sendPlaybackStatus(initialState, initialPosition);

            // The addresses and socket are assigned last, so isAudioConnected stays false until
            // every earlier step has succeeded.
            audioAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(transportMap.get(SERVER_PORT_KEY)));
            controlAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(transportMap.get(CONTROL_PORT_KEY)));
            timingAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(transportMap.get(TIMING_PORT_KEY)));
            audioSocket = new DatagramSocket();
        } catch (Exception e) {
            closeSession();
            throw sneakyThrow(e);
        }
    }

    public final void ensureConnected() {
        if (audioSocket == null) {
            // Thrown by every sending method when connect has not completed or the session has
            // been closed.
            throw new IllegalStateException(decryptString(556, 13, (byte) 75));
        }
    }

    @Override
    public void disconnect() throws IOException {
        // Closing the session first lets teardown run while the base connection is still open.
        closeSession();
        super.disconnect();
    }

    @Override
    public void sendProgressReport(int state, long position) throws IOException {
        // A progress report is refused unless an audio session is active.
        ensureConnected();
        super.sendProgressReport(state, position);
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable is thrown as-is without wrapping. The
        // declared return type lets call sites write throw sneakyThrow(e) as the last statement of
        // a block.
        throw (T) thrown;
    }
}
