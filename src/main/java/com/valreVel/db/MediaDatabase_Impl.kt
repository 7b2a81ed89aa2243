/*
 * Room database implementation for a media library stored in ten SQLite tables: artists,
 * composers, albums, genres, sources, folders, media, artwork, collections and collection entries.
 * Room calls createOpenDelegate and uses the returned delegate to create, drop, validate and open
 * the schema. createInvalidationTracker, dropAllTables and clearAllTables all use the same ten
 * table names, so those names must stay in step with the CREATE TABLE statements. Each DAO is
 * built lazily on first access and is handed this database instance. Schema validation checks the
 * tables in a fixed order and stops at the first table whose live shape differs from the expected
 * one.
 */
package com.valreVel.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.valreVel.db.dao.AlbumDao
import com.valreVel.db.dao.AlbumDao_Impl
import com.valreVel.db.dao.ArtistDao
import com.valreVel.db.dao.ArtistDao_Impl
import com.valreVel.db.dao.ArtworkDao
import com.valreVel.db.dao.ArtworkDao_Impl
import com.valreVel.db.dao.CollectionDao
import com.valreVel.db.dao.CollectionDao_Impl
import com.valreVel.db.dao.CollectionMediaDao
import com.valreVel.db.dao.CollectionMediaDao_Impl
import com.valreVel.db.dao.ComposerDao
import com.valreVel.db.dao.ComposerDao_Impl
import com.valreVel.db.dao.FolderDao
import com.valreVel.db.dao.FolderDao_Impl
import com.valreVel.db.dao.GenreDao
import com.valreVel.db.dao.GenreDao_Impl
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.dao.MediaDao_Impl
import com.valreVel.db.dao.SourceDao
import com.valreVel.db.dao.SourceDao_Impl

import kotlin.reflect.KClass

/**
 * Holds one Lazy per DAO and exposes each through an accessor override. Every Lazy passes this
 * database to its DAO's constructor, so each DAO is tied to the instance that created it.
 */
@Suppress("UNCHECKED_CAST")
public class MediaDatabase_Impl : MediaDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to artistDao() still build
   * only one ArtistDao_Impl. Every later call returns that same instance; the other nine DAO
   * fields follow this pattern.
   */
  private val artistDao: Lazy<ArtistDao> = lazy {
    ArtistDao_Impl(this)
  }

  private val composerDao: Lazy<ComposerDao> = lazy {
    ComposerDao_Impl(this)
  }

  private val albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this)
  }

  private val genreDao: Lazy<GenreDao> = lazy {
    GenreDao_Impl(this)
  }

  private val sourceDao: Lazy<SourceDao> = lazy {
    SourceDao_Impl(this)
  }

  private val folderDao: Lazy<FolderDao> = lazy {
    FolderDao_Impl(this)
  }

  private val mediaDao: Lazy<MediaDao> = lazy {
    MediaDao_Impl(this)
  }

  private val artworkDao: Lazy<ArtworkDao> = lazy {
    ArtworkDao_Impl(this)
  }

  private val collectionDao: Lazy<CollectionDao> = lazy {
    CollectionDao_Impl(this)
  }

  private val collectionMediaDao: Lazy<CollectionMediaDao> = lazy {
    CollectionMediaDao_Impl(this)
  }

  /**
   * Builds the tracker that lets observers learn when rows in any listed table change.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Stays empty because no table is mapped to another, so each name below is tracked as itself.
    val shadowTablesMap = mutableMapOf<String, String>()
    // Stays empty because the schema declares no views; only the base tables listed below can be
    // observed.
    val viewTables = mutableMapOf<String, Set<String>>()
    // These names must match the CREATE TABLE names exactly. A table left out here could still be
    // written to, but its observers would never hear about the change.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "Artists", "Composers", "Albums",
        "Genres", "Sources", "Folders", "Media", "Artwork", "Collections", "Collection_Media")
  }

  /**
   * Returns the delegate Room uses to build a fresh database, tear it down, and check an existing
   * one before use.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 27, is the schema version. The first hash is the same string
    // createAllTables writes into room_master_table, and Room compares the stored value against it
    // to tell whether the on-disk schema is the one this code expects.
    val _openDelegate = object : RoomOpenDelegate(27, "fa350bfdbdf98522c4c618236d4d07f2", "95aea9edcca89d3d96076f7dd977c067") {
      // Every statement uses IF NOT EXISTS, so running it on a database that already has these
      // tables changes nothing. Column types and NOT NULL flags here must agree with the Column
      // entries in onValidateSchema, or the next validation fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row. Pinned and Flags have
        // no NOT NULL, so they may hold null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Artists` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkSearchDate` INTEGER, `Biography` TEXT, `BiographySearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Composers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtistId` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkLocalSearchDate` INTEGER, `ArtworkOnlineSearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Genres` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Sources` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, `Info` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Folders` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `ParentId` INTEGER, `Pinned` INTEGER)")
        // ArtistId, ComposerId, AlbumId and GenreId are NOT NULL but have no FOREIGN KEY clause.
        // SQLite therefore accepts any integer in them, even one with no matching row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Signature` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `SourceId` INTEGER, `RemoteId` TEXT, `Pinned` INTEGER, `LocalPath` TEXT, `RemotePath` TEXT, `FileName` TEXT, `FolderId` INTEGER, `Size` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `MimeType` TEXT, `AudioCodec` INTEGER, `Title` TEXT NOT NULL, `SortTitle` TEXT NOT NULL, `ArtistId` INTEGER NOT NULL, `ComposerId` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `GenreId` INTEGER NOT NULL, `TrackNumber` INTEGER, `Duration` INTEGER, `Year` INTEGER, `PlayCount` INTEGER, `UserRating` INTEGER, `LastPlayPosition` INTEGER, `LastPlayDate` INTEGER, `ArtworkId` INTEGER, `Flags` INTEGER)")
        // Neither index is UNIQUE, so two Media rows may share a Signature or a LocalPath.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `MediaSignatureIndex` ON `Media` (`Signature`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `MediaLocalPathIndex` ON `Media` (`LocalPath`)")
        // Signature is nullable here, unlike in Media, so an Artwork row can exist with no
        // Signature value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Artwork` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `LocalPath` TEXT NOT NULL, `Signature` TEXT, `DateModified` INTEGER NOT NULL, `VibrantColor` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkLocalPathIndex` ON `Artwork` (`LocalPath`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `ArtworkSignatureIndex` ON `Artwork` (`Signature`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Collections` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `RemoteId` TEXT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `Type` INTEGER NOT NULL, `ArtworkId` INTEGER, `DateAdded` INTEGER NOT NULL, `DateModified` INTEGER NOT NULL, `Pinned` INTEGER)")
        // Nothing in the schema ties CollectionId or Signature to another table. A row survives
        // when the collection or media it names is deleted, unless other code removes it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Collection_Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `CollectionId` INTEGER NOT NULL, `Signature` TEXT NOT NULL, `PlayOrder` INTEGER NOT NULL)")
        // The single-row bookkeeping table in which Room keeps the schema identity hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id is the primary key, so INSERT OR REPLACE overwrites that one row instead of
        // adding another each time this runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa350bfdbdf98522c4c618236d4d07f2')")
      }

      // Drops the ten app tables but leaves room_master_table in place. SQLite removes each
      // table's indexes together with the table, so the indexes need no DROP statements of their
      // own.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Artists`")
        connection.execSQL("DROP TABLE IF EXISTS `Composers`")
        connection.execSQL("DROP TABLE IF EXISTS `Albums`")
        connection.execSQL("DROP TABLE IF EXISTS `Genres`")
        connection.execSQL("DROP TABLE IF EXISTS `Sources`")
        connection.execSQL("DROP TABLE IF EXISTS `Folders`")
        connection.execSQL("DROP TABLE IF EXISTS `Media`")
        connection.execSQL("DROP TABLE IF EXISTS `Artwork`")
        connection.execSQL("DROP TABLE IF EXISTS `Collections`")
        connection.execSQL("DROP TABLE IF EXISTS `Collection_Media`")
      }

      // No seed rows are inserted after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, using the tracker built by
      // createInvalidationTracker. Without it, observers of the ten tables receive no updates.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes Room's FTS sync triggers. createAllTables
      // declares no FTS table, so this matters only if such triggers exist in the file.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration completes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo and compares it with TableInfo.read,
      // which reads the live table's columns, foreign keys and indices from the connection. It
      // returns at the first mismatch, so a broken Artists table hides any later problems. It
      // returns true only after all ten tables have matched.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsArtists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary key position, default value and
        // origin. _id has notNull false and key position 1, matching "INTEGER PRIMARY KEY
        // AUTOINCREMENT", which carries no NOT NULL. Name uses true because its DDL says NOT NULL.
        _columnsArtists.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("SortName", Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("ArtworkId", Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("ArtworkSearchDate", Column("ArtworkSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("Biography", Column("Biography", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("BiographySearchDate", Column("BiographySearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtists.put("Flags", Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets declare that Artists has no foreign keys and no indices. TableInfo.equals
        // compares these sets with what read found in the database.
        val _foreignKeysArtists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArtists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoArtists: TableInfo = TableInfo("Artists", _columnsArtists, _foreignKeysArtists, _indicesArtists)
        val _existingArtists: TableInfo = read(connection, "Artists")
        // On a mismatch, the caller receives false and a message holding the text of both the
        // expected and the found TableInfo.
        if (!_infoArtists.equals(_existingArtists)) {
          // trimMargin strips everything up to and including each leading "|", so the message
          // opens with "Artists(com.valreVel.db.models.Artist)." followed by " Expected:" and then
          // the expected description.
          return ValidationResult(false, """
              |Artists(com.valreVel.db.models.Artist).
              | Expected:
              |""".trimMargin() + _infoArtists + """
              |
              | Found:
              |""".trimMargin() + _existingArtists)
        }
        // Composers is checked only after Artists has matched, and it expects exactly these five
        // columns.
        val _columnsComposers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsComposers.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposers.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposers.put("SortName", Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposers.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposers.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysComposers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComposers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoComposers: TableInfo = TableInfo("Composers", _columnsComposers, _foreignKeysComposers, _indicesComposers)
        val _existingComposers: TableInfo = read(connection, "Composers")
        if (!_infoComposers.equals(_existingComposers)) {
          return ValidationResult(false, """
              |Composers(com.valreVel.db.models.Composer).
              | Expected:
              |""".trimMargin() + _infoComposers + """
              |
              | Found:
              |""".trimMargin() + _existingComposers)
        }
        val _columnsAlbums: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbums.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("SortName", Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ArtistId is notNull true here, matching NOT NULL in the Albums DDL. If either side drops
        // the constraint, validation fails.
        _columnsAlbums.put("ArtistId", Column("ArtistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("ArtworkId", Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("ArtworkLocalSearchDate", Column("ArtworkLocalSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("ArtworkOnlineSearchDate", Column("ArtworkOnlineSearchDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("Flags", Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbums: TableInfo = TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums)
        val _existingAlbums: TableInfo = read(connection, "Albums")
        if (!_infoAlbums.equals(_existingAlbums)) {
          return ValidationResult(false, """
              |Albums(com.valreVel.db.models.Album).
              | Expected:
              |""".trimMargin() + _infoAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingAlbums)
        }
        val _columnsGenres: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGenres.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenres.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenres.put("SortName", Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenres.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGenres.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGenres: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGenres: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGenres: TableInfo = TableInfo("Genres", _columnsGenres, _foreignKeysGenres, _indicesGenres)
        val _existingGenres: TableInfo = read(connection, "Genres")
        if (!_infoGenres.equals(_existingGenres)) {
          return ValidationResult(false, """
              |Genres(com.valreVel.db.models.Genre).
              | Expected:
              |""".trimMargin() + _infoGenres + """
              |
              | Found:
              |""".trimMargin() + _existingGenres)
        }
        // Sources expects only three columns, and Info is the only nullable one.
        val _columnsSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSources.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("Type", Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("Info", Column("Info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSources: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSources: TableInfo = TableInfo("Sources", _columnsSources, _foreignKeysSources, _indicesSources)
        val _existingSources: TableInfo = read(connection, "Sources")
        if (!_infoSources.equals(_existingSources)) {
          return ValidationResult(false, """
              |Sources(com.valreVel.db.models.Source).
              | Expected:
              |""".trimMargin() + _infoSources + """
              |
              | Found:
              |""".trimMargin() + _existingSources)
        }
        val _columnsFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFolders.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ParentId is nullable, so a Folders row may have no ParentId value.
        _columnsFolders.put("ParentId", Column("ParentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("Folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "Folders")
        if (!_infoFolders.equals(_existingFolders)) {
          return ValidationResult(false, """
              |Folders(com.valreVel.db.models.Folder).
              | Expected:
              |""".trimMargin() + _infoFolders + """
              |
              | Found:
              |""".trimMargin() + _existingFolders)
        }
        // Media expects 29 columns, one per column in its CREATE TABLE statement. Adding a column
        // on only one side makes this check fail.
        val _columnsMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedia.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Signature", Column("Signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("SourceId", Column("SourceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("RemoteId", Column("RemoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("LocalPath", Column("LocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("RemotePath", Column("RemotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("FileName", Column("FileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("FolderId", Column("FolderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Size", Column("Size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Type", Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("MimeType", Column("MimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("AudioCodec", Column("AudioCodec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Title", Column("Title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("SortTitle", Column("SortTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("ArtistId", Column("ArtistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("ComposerId", Column("ComposerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("AlbumId", Column("AlbumId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("GenreId", Column("GenreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("TrackNumber", Column("TrackNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Duration", Column("Duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Year", Column("Year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("PlayCount", Column("PlayCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("UserRating", Column("UserRating", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("LastPlayPosition", Column("LastPlayPosition", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("LastPlayDate", Column("LastPlayDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("ArtworkId", Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("Flags", Column("Flags", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique, columns and orders. unique false and a single ASC
        // column match the plain CREATE INDEX statements, and an index missing from the database
        // makes the found TableInfo differ.
        _indicesMedia.add(Index("MediaSignatureIndex", false, listOf("Signature"), listOf("ASC")))
        _indicesMedia.add(Index("MediaLocalPathIndex", false, listOf("LocalPath"), listOf("ASC")))
        val _infoMedia: TableInfo = TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia)
        val _existingMedia: TableInfo = read(connection, "Media")
        if (!_infoMedia.equals(_existingMedia)) {
          return ValidationResult(false, """
              |Media(com.valreVel.db.models.Media).
              | Expected:
              |""".trimMargin() + _infoMedia + """
              |
              | Found:
              |""".trimMargin() + _existingMedia)
        }
        // Artwork is the only table other than Media that expects indices, two of them.
        val _columnsArtwork: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsArtwork.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtwork.put("LocalPath", Column("LocalPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtwork.put("Signature", Column("Signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtwork.put("DateModified", Column("DateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArtwork.put("VibrantColor", Column("VibrantColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArtwork: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArtwork: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both Artwork indices are expected to be non-unique, matching their CREATE INDEX
        // statements.
        _indicesArtwork.add(Index("ArtworkLocalPathIndex", false, listOf("LocalPath"), listOf("ASC")))
        _indicesArtwork.add(Index("ArtworkSignatureIndex", false, listOf("Signature"), listOf("ASC")))
        val _infoArtwork: TableInfo = TableInfo("Artwork", _columnsArtwork, _foreignKeysArtwork, _indicesArtwork)
        val _existingArtwork: TableInfo = read(connection, "Artwork")
        if (!_infoArtwork.equals(_existingArtwork)) {
          return ValidationResult(false, """
              |Artwork(com.valreVel.db.models.Artwork).
              | Expected:
              |""".trimMargin() + _infoArtwork + """
              |
              | Found:
              |""".trimMargin() + _existingArtwork)
        }
        // In Collections, RemoteId is nullable while DateAdded and DateModified are required.
        val _columnsCollections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCollections.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("RemoteId", Column("RemoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("Name", Column("Name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("SortName", Column("SortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("Type", Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("ArtworkId", Column("ArtworkId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("DateAdded", Column("DateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("DateModified", Column("DateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollections.put("Pinned", Column("Pinned", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCollections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCollections: TableInfo = TableInfo("Collections", _columnsCollections, _foreignKeysCollections, _indicesCollections)
        val _existingCollections: TableInfo = read(connection, "Collections")
        if (!_infoCollections.equals(_existingCollections)) {
          return ValidationResult(false, """
              |Collections(com.valreVel.db.models.Collection).
              | Expected:
              |""".trimMargin() + _infoCollections + """
              |
              | Found:
              |""".trimMargin() + _existingCollections)
        }
        // Collection_Media is checked last. Each of its three columns besides _id is required.
        val _columnsCollectionMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCollectionMedia.put("_id", Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionMedia.put("CollectionId", Column("CollectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionMedia.put("Signature", Column("Signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionMedia.put("PlayOrder", Column("PlayOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollectionMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCollectionMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCollectionMedia: TableInfo = TableInfo("Collection_Media", _columnsCollectionMedia, _foreignKeysCollectionMedia, _indicesCollectionMedia)
        val _existingCollectionMedia: TableInfo = read(connection, "Collection_Media")
        if (!_infoCollectionMedia.equals(_existingCollectionMedia)) {
          return ValidationResult(false, """
              |Collection_Media(com.valreVel.db.models.CollectionMedia).
              | Expected:
              |""".trimMargin() + _infoCollectionMedia + """
              |
              | Found:
              |""".trimMargin() + _existingCollectionMedia)
        }
        // Reached only when all ten tables have matched their expected shape.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Deletes every row from the ten tables but keeps the tables themselves. The false argument
   * tells Room there are no foreign keys to account for, which agrees with the empty foreign-key
   * sets expected during validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "Artists", "Composers", "Albums", "Genres", "Sources", "Folders",
        "Media", "Artwork", "Collections", "Collection_Media")
  }

  /**
   * No automatic migrations are registered. The list is always empty, and the supplied spec map is
   * not read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns an empty set, so callers are required to supply no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecs: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecs
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room can use this
   * map to check that every type converter a DAO needs was supplied to the database builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _map: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _map.put(ArtistDao::class, ArtistDao_Impl.getRequiredConverters())
    _map.put(ComposerDao::class, ComposerDao_Impl.getRequiredConverters())
    _map.put(AlbumDao::class, AlbumDao_Impl.getRequiredConverters())
    _map.put(GenreDao::class, GenreDao_Impl.getRequiredConverters())
    _map.put(SourceDao::class, SourceDao_Impl.getRequiredConverters())
    _map.put(FolderDao::class, FolderDao_Impl.getRequiredConverters())
    _map.put(MediaDao::class, MediaDao_Impl.getRequiredConverters())
    _map.put(ArtworkDao::class, ArtworkDao_Impl.getRequiredConverters())
    _map.put(CollectionDao::class, CollectionDao_Impl.getRequiredConverters())
    _map.put(CollectionMediaDao::class, CollectionMediaDao_Impl.getRequiredConverters())
    return _map
  }

  /**
   * Each accessor reads its Lazy, so the first call constructs the DAO and every later call
   * returns the same instance.
   */
  public override fun artistDao(): ArtistDao = artistDao.value

  public override fun composerDao(): ComposerDao = composerDao.value

  public override fun albumDao(): AlbumDao = albumDao.value

  public override fun genreDao(): GenreDao = genreDao.value

  public override fun sourceDao(): SourceDao = sourceDao.value

  public override fun folderDao(): FolderDao = folderDao.value

  public override fun mediaDao(): MediaDao = mediaDao.value

  public override fun artworkDao(): ArtworkDao = artworkDao.value

  public override fun collectionDao(): CollectionDao = collectionDao.value

  public override fun collectionMediaDao(): CollectionMediaDao = collectionMediaDao.value
}
