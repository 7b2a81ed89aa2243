package com.valreVel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The WWW-Authenticate challenge an AirPlay receiver sends before RTSP digest authentication. */
public class HttpAuthHeaderTest {

    @Test
    public void digestChallengeGivesRealmNonceAndLowerCaseQop() {
        HttpAuthHeader h = new HttpAuthHeader(
                "Digest realm=\"raop\", nonce=\"4f2b\", qop=\"AUTH\", opaque=\"x1\", stale=TRUE");
        assertTrue(h.isDigest());
        assertEquals("raop", h.getRealm());
        assertEquals("4f2b", h.getNonce());
        assertEquals("auth", h.qop);
        assertEquals("x1", h.opaque);
        assertEquals("md5", h.algorithm);
        assertTrue(h.stale);
    }

    @Test
    public void basicChallengeKeepsOnlyTheRealm() {
        HttpAuthHeader h = new HttpAuthHeader("Basic realm=\"tv\", nonce=\"n\"");
        assertFalse(h.isDigest());
        assertEquals(1, h.scheme);
        assertEquals("tv", h.getRealm());
        assertNull(h.getNonce());
    }

    @Test
    public void unknownSchemeOrNoParametersSetsNothing() {
        HttpAuthHeader other = new HttpAuthHeader("Bearer realm=\"x\"");
        assertEquals(0, other.scheme);
        assertNull(other.getRealm());
        HttpAuthHeader bare = new HttpAuthHeader("Digest");
        assertEquals(0, bare.scheme);
        assertEquals("\"\"", HttpAuthHeader.unquote("\"\""));
    }
}
