-- Views over the Room tables (MediaDatabase_Impl creates the tables); run by MediaDatabase on every open.
-- Media with the names of its artist, album, album artist, composer, genre, source type and artwork.
CREATE VIEW IF NOT EXISTS MediaInfo AS SELECT Media.*,
    Artists.Name AS ArtistName, Artists.SortName AS SortArtistName,
    Albums.Name AS AlbumName, Albums.SortName AS SortAlbumName, Albums.DateAdded AS AlbumDateAdded, Albums.Pinned AS AlbumPinned,
    Albums.ArtistId AS AlbumArtistId, AlbumArtists.Name AS AlbumArtistName, AlbumArtists.SortName AS SortAlbumArtistName,
    AlbumArtwork.LocalPath AS AlbumArtworkLocalPath, AlbumArtwork.VibrantColor AS AlbumArtworkVibrantColor,
    Composers.Name AS ComposerName, Composers.SortName AS SortComposerName,
    Genres.Name AS GenreName, Genres.SortName AS SortGenreName,
    IFNULL(Sources.Type, 0) AS SourceType,
    IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath,
    IFNULL(TrackArtwork.DateModified, AlbumArtwork.DateModified) AS ArtworkDateModified,
    IFNULL(TrackArtwork.VibrantColor, AlbumArtwork.VibrantColor) AS ArtworkVibrantColor
    FROM Media
    LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id
    LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id
    LEFT OUTER JOIN Artists AS AlbumArtists ON Albums.ArtistId=AlbumArtists._id
    LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id
    LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id
    LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id
    LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id
    LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id;
-- Artists of audio tracks, by track artist and by album artist; the Local* views count only tracks with a local file.
CREATE VIEW IF NOT EXISTS ArtistInfo AS SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Artists ON MediaInfo.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
    WHERE MediaInfo.Type=2 GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS LocalArtistInfo AS SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Artists ON MediaInfo.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
    WHERE MediaInfo.Type=2 AND MediaInfo.LocalPath IS NOT NULL GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS AlbumArtistInfo AS SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Artists ON MediaInfo.AlbumArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
    WHERE MediaInfo.Type=2 GROUP BY Artists._id;
CREATE VIEW IF NOT EXISTS LocalAlbumArtistInfo AS SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Artists ON MediaInfo.AlbumArtistId=Artists._id LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id
    WHERE MediaInfo.Type=2 AND MediaInfo.LocalPath IS NOT NULL GROUP BY Artists._id;
-- Albums of audio tracks, with the same columns as NGMediaProvider's albumProjection gives over MediaInfo.
CREATE VIEW IF NOT EXISTS AlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
    AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName, COUNT(*) AS MediaCount,
    MAX(Year) AS Year, AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
    MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned
    FROM MediaInfo WHERE Type=2 AND AlbumName IS NOT NULL GROUP BY AlbumId;
CREATE VIEW IF NOT EXISTS LocalAlbumInfo AS SELECT AlbumId AS _id, AlbumDateAdded AS DateAdded, AlbumName, SortAlbumName,
    AlbumArtistId AS ArtistId, AlbumArtistName AS ArtistName, SortAlbumArtistName AS SortArtistName, COUNT(*) AS MediaCount,
    MAX(Year) AS Year, AlbumArtworkLocalPath AS ArtworkLocalPath, AlbumArtworkVibrantColor AS ArtworkVibrantColor,
    MAX(SourceType) AS MaxSourceType, AlbumPinned AS Pinned
    FROM MediaInfo WHERE Type=2 AND AlbumName IS NOT NULL AND LocalPath IS NOT NULL GROUP BY AlbumId;
-- Genres and composers of audio tracks.
CREATE VIEW IF NOT EXISTS GenreInfo AS SELECT Genres.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    COUNT(DISTINCT MediaInfo.ArtistId) AS ArtistCount, MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Genres ON MediaInfo.GenreId=Genres._id WHERE MediaInfo.Type=2 GROUP BY Genres._id;
CREATE VIEW IF NOT EXISTS LocalGenreInfo AS SELECT Genres.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    COUNT(DISTINCT MediaInfo.ArtistId) AS ArtistCount, MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Genres ON MediaInfo.GenreId=Genres._id WHERE MediaInfo.Type=2 AND MediaInfo.LocalPath IS NOT NULL GROUP BY Genres._id;
CREATE VIEW IF NOT EXISTS ComposerInfo AS SELECT Composers.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Composers ON MediaInfo.ComposerId=Composers._id WHERE MediaInfo.Type=2 GROUP BY Composers._id;
CREATE VIEW IF NOT EXISTS LocalComposerInfo AS SELECT Composers.*, COUNT(*) AS MediaCount, COUNT(DISTINCT MediaInfo.AlbumId) AS AlbumCount,
    MAX(MediaInfo.SourceType) AS MaxSourceType
    FROM MediaInfo INNER JOIN Composers ON MediaInfo.ComposerId=Composers._id WHERE MediaInfo.Type=2 AND MediaInfo.LocalPath IS NOT NULL GROUP BY Composers._id;
-- Playlists with their artwork and member count; folders with their audio track count.
CREATE VIEW IF NOT EXISTS CollectionInfo AS SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified,
    (SELECT COUNT(*) FROM Collection_Media WHERE Collection_Media.CollectionId=Collections._id) AS MediaCount
    FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id;
CREATE VIEW IF NOT EXISTS FolderInfo AS SELECT Folders.*,
    (SELECT COUNT(*) FROM Media WHERE Media.FolderId=Folders._id AND Media.Type=2) AS MediaCount
    FROM Folders;
