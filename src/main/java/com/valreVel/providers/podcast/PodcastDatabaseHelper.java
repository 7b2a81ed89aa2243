package com.valreVel.providers.podcast;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The older podcast database (schema 3). Episode.Type holds the download state: 0 none,
 * 1 downloading, 2 downloaded. The detail views add the counts the provider filters on, and
 * deleting through a view deletes the rows of its table.
 */
class PodcastDatabaseHelper extends SQLiteOpenHelper {
    static final int TYPE_DOWNLOADING = 1;
    static final int TYPE_DOWNLOADED = 2;

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS Podcast (_id INTEGER PRIMARY KEY AUTOINCREMENT, FeedUrl TEXT UNIQUE, "
            + "Title TEXT, TitlePrefix TEXT, Description TEXT, Author TEXT, ImageUri TEXT, "
            + "Valid INTEGER NOT NULL DEFAULT 1, Featured INTEGER NOT NULL DEFAULT 0, LastUpdate DATETIME)",
        "CREATE TABLE IF NOT EXISTS Episode (_id INTEGER PRIMARY KEY AUTOINCREMENT, PodcastId INTEGER NOT NULL, "
            + "Title TEXT, TitlePrefix TEXT, Synopsis TEXT, SourceUri TEXT, Location TEXT, PublicationDate DATETIME, "
            + "Size INTEGER, Duration INTEGER, Type INTEGER NOT NULL DEFAULT 0, Pinned INTEGER NOT NULL DEFAULT 0, "
            + "AllowAutoDownload INTEGER NOT NULL DEFAULT 0, LastPlayPosition INTEGER NOT NULL DEFAULT 0, "
            + "PlayCount INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS Subscription (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "PodcastId INTEGER NOT NULL UNIQUE, AutoDownload INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS Category (_id INTEGER PRIMARY KEY AUTOINCREMENT, CategoryId INTEGER, Name TEXT, Icon TEXT)",
        "CREATE TABLE IF NOT EXISTS SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, Query TEXT, Timestamp DATETIME)",
        "CREATE TABLE IF NOT EXISTS SearchResult (_id INTEGER PRIMARY KEY AUTOINCREMENT, SearchId INTEGER, PodcastId INTEGER)",
        "CREATE TABLE IF NOT EXISTS RelatedPodcasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, Podcast1Id INTEGER NOT NULL, "
            + "Podcast2Id INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS PropertyRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, Key TEXT UNIQUE, Value TEXT)",
        "CREATE VIEW IF NOT EXISTS PodcastDetail AS SELECT Podcast.*, "
            + "(SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId = Podcast._id) AS SubscriptionCount, "
            + "(SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.Type = " + TYPE_DOWNLOADED + ") AS DownloadedCount, "
            + "(SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId = Podcast._id AND Episode.Type = " + TYPE_DOWNLOADING + ") AS DownloadingCount, "
            + "(SELECT COUNT(*) FROM SearchResult WHERE SearchResult.PodcastId = Podcast._id) AS SearchResultCount "
            + "FROM Podcast",
        "CREATE VIEW IF NOT EXISTS EpisodeDetail AS SELECT Episode.*, Podcast.Title AS PodcastTitle, "
            + "Podcast.ImageUri AS PodcastImageUri FROM Episode LEFT JOIN Podcast ON Podcast._id = Episode.PodcastId",
        "CREATE VIEW IF NOT EXISTS SearchResultDetail AS SELECT SearchResult.SearchId AS SearchId, PodcastDetail.* "
            + "FROM SearchResult JOIN PodcastDetail ON PodcastDetail._id = SearchResult.PodcastId",
        "CREATE TRIGGER IF NOT EXISTS PodcastDetailDelete INSTEAD OF DELETE ON PodcastDetail "
            + "BEGIN DELETE FROM Podcast WHERE _id = OLD._id; END",
        "CREATE TRIGGER IF NOT EXISTS EpisodeDetailDelete INSTEAD OF DELETE ON EpisodeDetail "
            + "BEGIN DELETE FROM Episode WHERE _id = OLD._id; END",
    };

    PodcastDatabaseHelper(DtPodcastProvider provider, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    PodcastDatabaseHelper(DtPodcastProvider provider, Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler callbacks) {
        super(context, name, factory, version, callbacks);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DtPodcastProvider", "upgrading podcast database " + oldVersion + " -> " + newVersion);
        onCreate(db);
    }
}
