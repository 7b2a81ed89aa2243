package com.valreVel.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valreVel.androidPlayer.ImageSizeConfig;
import com.valreVel.androidPlayer.ReleaseArt;
import com.valreVel.androidPlayer.SevenDArtCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.ReleaseArtServer;

/** The older artwork search: releases are searched on the artwork server (a stand-in on this machine) and the cover of the matching one is loaded. */
@RunWith(RobolectricTestRunner.class)
public class SevenDArtTest {

    private ReleaseArtServer server;

    @Before
    public void startServer() throws Exception {
        byte[] cover = Files.readAllBytes(new File("src/test/resources/media/Music/Northern Songs/cover.jpg").toPath());
        List<ReleaseArtServer.Release> catalogue = new ArrayList<>();
        catalogue.add(new ReleaseArtServer.Release(1001, "The Lanterns", "Northern Songs", cover));
        catalogue.add(new ReleaseArtServer.Release(1002, "The Lanterns", "Southern Songs", cover));
        catalogue.add(new ReleaseArtServer.Release(1003, "Kai Holm", "City Lights", null));
        server = new ReleaseArtServer(catalogue).setDefaultArt(cover).start();
        System.setProperty("sevendigital.url", server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("sevendigital.url");
        server.stop();
    }

    /** Records what the search reports, in order. */
    static final class Search extends SevenDArtCallback {
        final LinkedBlockingQueue<Object> reports = new LinkedBlockingQueue<>();

        Search(String title, String album, String artist) {
            super(0, title, album, artist, null, 0, new ImageSizeConfig(350));
        }

        @Override public void onArtFound(ReleaseArt art) { reports.add(art); }
        @Override public void onNoResults() { reports.add("no results"); }
        @Override public void onFailure(String msg) { reports.add("failure: " + msg); }

        Object next() throws InterruptedException {
            Object report = reports.poll(60, TimeUnit.SECONDS);
            assertNotNull("nothing reported", report);
            return report;
        }
    }

    @Test
    public void searchFindsTheAlbumAndLoadsItsCover() throws Exception {
        // As the media store names a track of the album (tags with a bracketed addition).
        Search search = new Search("First Light", "Northern Songs (Deluxe Edition)", "Lanterns");
        search.requestSearch();

        Object report = search.next();
        assertTrue(String.valueOf(report), report instanceof ReleaseArt);
        ReleaseArt art = (ReleaseArt) report;
        assertEquals("Northern Songs", art.getAlbum());
        assertEquals(1001, art.getId());
        assertTrue(art.getImage().bitmap.getWidth() > 0);
        // Only the matching release's cover was fetched, in the asked size.
        Thread.sleep(200);
        assertTrue(search.reports.isEmpty());
        assertEquals(List.of("/release/search", "/img/1001_350.jpg"), server.requests);
    }

    @Test
    public void withoutAnArtistOnlyTheReleaseOfTheAlbumMatches() throws Exception {
        // The track's artist is unknown: the search finds both "... Songs" releases, and only Southern Songs is its album.
        Search search = new Search("Tide", "Southern Songs", null);
        search.requestSearch();

        Object report = search.next();
        assertTrue(String.valueOf(report), report instanceof ReleaseArt);
        assertEquals(1002, ((ReleaseArt) report).getId());
        Thread.sleep(200);
        assertTrue(search.reports.isEmpty());
        assertEquals(List.of("/release/search", "/img/1002_350.jpg"), server.requests);
    }

    @Test
    public void noMatchingReleaseOrOnlyDefaultArt() throws Exception {
        // Nothing matches with the title, nor without it: no results after two searches.
        Search unknown = new Search("Nothing", "Unheard Album", "Nobody");
        unknown.requestSearch();
        assertEquals("no results", unknown.next());
        assertEquals(List.of("/release/search", "/release/search"), server.requests);

        // The release has only the server's default art: a failure, and the default picture is not fetched.
        server.requests.clear();
        Search defaultArt = new Search("Blue Hour", "City Lights", "Kai Holm");
        defaultArt.requestSearch();
        String failure = String.valueOf(defaultArt.next());
        assertTrue(failure, failure.startsWith("failure: no artwork"));
        assertEquals(List.of("/release/search"), server.requests);

        // The server is gone: the searches find nothing.
        server.stop();
        Search offline = new Search("First Light", "Northern Songs", "The Lanterns");
        offline.requestSearch();
        assertEquals("no results", offline.next());
        startServer();
    }
}
