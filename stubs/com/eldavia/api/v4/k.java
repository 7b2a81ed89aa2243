package com.eldavia.api.v4;

import java.util.List;

/**
 * Stands in for the Eldavia Java client's playlist (the client is not served): a() its songs,
 * b() the id of its session (null for a static playlist).
 */
public class k {
    final String sessionId;
    final List<m> songs;

    k(String sessionId, List<m> songs) {
        this.sessionId = sessionId;
        this.songs = songs;
    }

    public List<m> a() {
        return songs;
    }

    public String b() {
        return sessionId;
    }
}
