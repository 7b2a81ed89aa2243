package com.valreVel.download;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one file on this machine (port chosen at run time) under /open/, behind Basic auth under /basic/ and behind
 * Digest auth (RFC 2617, qop=auth) under /digest/. Under /held/ the body stops after its first half until release().
 */
final class FileServer extends NanoHTTPD {

    static final String USER = "listener";
    static final String PASSWORD = "s3cret";
    static final String REALM = "podcasts";
    static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";

    final byte[] body;
    final CountDownLatch held = new CountDownLatch(1);

    FileServer(byte[] body) throws IOException {
        super("127.0.0.1", 0);
        this.body = body;
        start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    void release() {
        held.countDown();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String auth = session.getHeaders().get("authorization");
        if (uri.startsWith("/basic/")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                return challenge("Basic realm=\"" + REALM + "\"");
            }
        } else if (uri.startsWith("/digest/")) {
            if (auth == null || !auth.startsWith("Digest ") || !digestMatches(auth.substring(7), session.getMethod().name())) {
                return challenge("Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + NONCE + "\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
            }
        } else if (!uri.startsWith("/open/") && !uri.startsWith("/held/")) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        InputStream data = uri.startsWith("/held/") ? new HeldStream() : new ByteArrayInputStream(body);
        Response response = new Response(Response.Status.OK, "audio/mpeg", data);
        response.addHeader("Content-Length", String.valueOf(body.length));
        return response;
    }

    private Response challenge(String header) {
        Response response = new Response(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "unauthorized");
        response.addHeader("WWW-Authenticate", header);
        return response;
    }

    private static boolean digestMatches(String params, String method) {
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(params);
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!USER.equals(p.get("username")) || !NONCE.equals(p.get("nonce"))) {
            return false;
        }
        String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD);
        String ha2 = md5(method + ":" + p.get("uri"));
        return md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body, with a wait for release() half way through. */
    private final class HeldStream extends InputStream {
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (pos >= body.length) return -1;
            if (pos >= body.length / 2) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int end = pos < body.length / 2 ? body.length / 2 : body.length;
            int n = Math.min(len, end - pos);
            System.arraycopy(body, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public int available() {
            return body.length - pos;
        }
    }
}
