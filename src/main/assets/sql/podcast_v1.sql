-- The podcast database of NGPodcastProvider; run on create and on every open, so every statement must succeed again.
-- Titles are stored without their leading article (TitlePrefix holds it); FullTitle joins them again.
-- Podcast.Valid, Episode.AllowAutoDownload and Subscription.AutoDownload are the flags the debug commands (DebugReceiver) set and list.
CREATE TABLE IF NOT EXISTS Podcast (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, TitlePrefix TEXT, Author TEXT,
    Description TEXT, ImageUri TEXT, FeedUrl TEXT NOT NULL UNIQUE, Featured INTEGER NOT NULL DEFAULT 0, ArtworkPath TEXT,
    LastUpdate INTEGER NOT NULL DEFAULT 0, NextUpdate DATETIME, Username TEXT, Password TEXT, Valid INTEGER NOT NULL DEFAULT 1);
CREATE TABLE IF NOT EXISTS Episode (_id INTEGER PRIMARY KEY AUTOINCREMENT, PodcastId INTEGER NOT NULL, Title TEXT, TitlePrefix TEXT,
    Synopsis TEXT, SourceUri TEXT NOT NULL, Type TEXT, Size INTEGER NOT NULL DEFAULT 0, Duration INTEGER NOT NULL DEFAULT 0,
    PublicationDate INTEGER NOT NULL DEFAULT 0, Location TEXT, PartialLocation TEXT, LastPlayPosition INTEGER NOT NULL DEFAULT 0,
    FurthestPlayPosition INTEGER NOT NULL DEFAULT 0, PlayCount INTEGER NOT NULL DEFAULT 0, Rating INTEGER NOT NULL DEFAULT 0,
    IsNew INTEGER NOT NULL DEFAULT 0, Pinned INTEGER NOT NULL DEFAULT 0, AllowAutoDownload INTEGER NOT NULL DEFAULT 0);
CREATE INDEX IF NOT EXISTS EpisodePodcastIndex ON Episode (PodcastId);
CREATE TABLE IF NOT EXISTS Subscription (_id INTEGER PRIMARY KEY AUTOINCREMENT, PodcastId INTEGER NOT NULL UNIQUE, DateCreated INTEGER,
    AutoDownload INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS RelatedPodcasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, Podcast1Id INTEGER NOT NULL, Podcast2Id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, SearchTerms TEXT, CategoryId TEXT, SearchTime INTEGER);
CREATE TABLE IF NOT EXISTS SearchResult (_id INTEGER PRIMARY KEY AUTOINCREMENT, SearchId INTEGER NOT NULL, PodcastId INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS PropertyRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, Key TEXT NOT NULL UNIQUE, Value TEXT);
CREATE TABLE IF NOT EXISTS Category (_id INTEGER PRIMARY KEY, Icon INTEGER, Name INTEGER);
-- An episode is unlistened until it is played to its end (to any point while its duration is unknown).
CREATE VIEW IF NOT EXISTS EpisodeDetail AS SELECT Episode.*, IFNULL(Episode.TitlePrefix, '') || IFNULL(Episode.Title, '') AS FullTitle,
    IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS PodcastTitle, Podcast.ArtworkPath AS PodcastArtworkPath,
    (CASE WHEN Episode.Duration > 0 THEN Episode.FurthestPlayPosition < Episode.Duration ELSE Episode.FurthestPlayPosition = 0 END) AS Unlistened
    FROM Episode LEFT OUTER JOIN Podcast ON Episode.PodcastId=Podcast._id;
CREATE VIEW IF NOT EXISTS PodcastDetail AS SELECT Podcast.*, IFNULL(Podcast.TitlePrefix, '') || IFNULL(Podcast.Title, '') AS FullTitle,
    (SELECT COUNT(*) FROM Subscription WHERE Subscription.PodcastId=Podcast._id) AS SubscriptionCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.Location IS NOT NULL) AS DownloadedCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.Location IS NULL AND Episode.PartialLocation IS NOT NULL) AS DownloadingCount,
    (SELECT COUNT(*) FROM SearchResult WHERE SearchResult.PodcastId=Podcast._id) AS SearchResultCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id) AS EpisodeCount,
    (SELECT COUNT(*) FROM Episode WHERE Episode.PodcastId=Podcast._id AND Episode.IsNew=1) AS NewCount,
    (SELECT COUNT(*) FROM EpisodeDetail WHERE EpisodeDetail.PodcastId=Podcast._id AND EpisodeDetail.Unlistened=1) AS UnlistenedCount,
    (SELECT COUNT(*) FROM EpisodeDetail WHERE EpisodeDetail.PodcastId=Podcast._id AND EpisodeDetail.Unlistened=1 AND EpisodeDetail.Location IS NOT NULL) AS UnlistenedDownloadedCount
    FROM Podcast;
-- Directory rows carry the podcast's id as their _id, with the search (terms or category) that found it.
CREATE VIEW IF NOT EXISTS SearchResultDetail AS SELECT PodcastDetail.*, SearchResult.SearchId AS SearchId, SearchResult.PodcastId AS PodcastId,
    SearchHistory.SearchTerms AS SearchTerms, SearchHistory.CategoryId AS CategoryId
    FROM SearchResult INNER JOIN PodcastDetail ON SearchResult.PodcastId=PodcastDetail._id
    INNER JOIN SearchHistory ON SearchResult.SearchId=SearchHistory._id;
-- The provider's cleanup deletes unused podcasts through the detail view.
CREATE TRIGGER IF NOT EXISTS PodcastDetailDelete INSTEAD OF DELETE ON PodcastDetail
BEGIN
    DELETE FROM Podcast WHERE _id=OLD._id;
END;
-- A deleted search takes its results with it; a deleted podcast its episodes, subscription and search results.
CREATE TRIGGER IF NOT EXISTS SearchHistoryDelete AFTER DELETE ON SearchHistory
BEGIN
    DELETE FROM SearchResult WHERE SearchId=OLD._id;
END;
CREATE TRIGGER IF NOT EXISTS PodcastDelete AFTER DELETE ON Podcast
BEGIN
    DELETE FROM Episode WHERE PodcastId=OLD._id;
    DELETE FROM Subscription WHERE PodcastId=OLD._id;
    DELETE FROM SearchResult WHERE PodcastId=OLD._id;
    DELETE FROM RelatedPodcasts WHERE Podcast1Id=OLD._id OR Podcast2Id=OLD._id;
END;
