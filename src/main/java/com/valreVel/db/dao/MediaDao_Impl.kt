/*
 * Implements MediaDao against a Room database by running hand-bound SQL on the Media table and on
 * tables joined to it. Each method prepares one statement on a connection lent by performBlocking,
 * performSuspending or createFlow, binds its parameters by position, steps through the rows and
 * closes the statement in a finally block. Reads run read-only outside a transaction. Most writes
 * run inside a transaction and return the count from getTotalChangedRows. Methods taking a
 * SupportSQLiteQuery copy its SQL and bindings into a RoomRawQuery and map result columns by name,
 * so the caller decides which columns appear. The adapters built in init hold the full-row INSERT,
 * UPDATE and DELETE statements keyed on _id.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndex
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery

import com.valreVel.db.Converters
import com.valreVel.db.models.ItemLocalPath
import com.valreVel.db.models.Media
import com.valreVel.db.models.MediaInfo
import com.valreVel.db.models.MediaStats
import com.valreVel.db.models.MediaTitle
import com.valreVel.db.models.Song
import com.valreVel.db.models.SongRating
import com.valreVel.db.models.Video

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Keeps the database handle and three statement adapters, all set once in init; no other state is
 * held, so nothing carries over between calls and every method opens its own statement.
 */
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  /**
   * Database every method runs on; assigned in init from the constructor parameter of the same
   * name, before any adapter is built.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole Media row; used by insert, which returns the new row id.
   */
  private val __insertAdapterOfMedia: EntityInsertAdapter<Media>

  /**
   * Rewrites every column of one Media row, matched by its _id.
   */
  private val __updateAdapterOfMedia: EntityDeleteOrUpdateAdapter<Media>

  /**
   * Removes one Media row matched by its _id.
   */
  private val __deleteAdapterOfMedia: EntityDeleteOrUpdateAdapter<Media>
  /**
   * Builds the adapters before any method can run. In each adapter, bind must fill the
   * placeholders in exactly the order the columns are listed in createQuery, or values land in the
   * wrong columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMedia = object : EntityInsertAdapter<Media>() {
      // INSERT OR REPLACE means that when the new row clashes with a primary or unique key of an
      // existing row, SQLite deletes the old row and inserts this one, so a reinsert overwrites
      // instead of failing. The 29 placeholders map one to one onto the 29 listed columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Media` (`_id`,`Signature`,`DateAdded`,`SourceId`,`RemoteId`,`Pinned`,`LocalPath`,`RemotePath`,`FileName`,`FolderId`,`Size`,`Type`,`MimeType`,`AudioCodec`,`Title`,`SortTitle`,`ArtistId`,`ComposerId`,`AlbumId`,`GenreId`,`TrackNumber`,`Duration`,`Year`,`PlayCount`,`UserRating`,`LastPlayPosition`,`LastPlayDate`,`ArtworkId`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each Media field to its 1-based placeholder index. Nullable fields pass through a
      // null check, so a Kotlin null becomes SQL NULL rather than some default value.
      protected override fun bind(statement: SQLiteStatement, entity: Media) {
        val _tmpId: Long? = entity.id
        // A null id is written as NULL; insertAndReturnId then reports whatever row id SQLite
        // assigned to the row.
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        // Signature, Size, Type, Title, SortTitle and the artist, composer, album and genre ids
        // are bound with no null check, because they are read straight off the entity as non-null
        // values.
        statement.bindText(2, entity.signature)
        // dateAdded is turned into a Long timestamp by Converters.dateToTimestamp; a null result
        // is stored as NULL.
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp)
        }
        val _tmpSourceId: Long? = entity.sourceId
        if (_tmpSourceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSourceId)
        }
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemoteId)
        }
        // Pinned is stored as an integer: true becomes 1, false becomes 0 and null stays NULL. The
        // readers below map any non-zero value back to true.
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPinned.toLong())
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalPath)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemotePath)
        }
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFileName)
        }
        val _tmpFolderId: Long? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFolderId)
        }
        statement.bindLong(11, entity.size)
        // type is an Int widened to Long, because SQLiteStatement binds integers only as Long.
        statement.bindLong(12, entity.type.toLong())
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMimeType)
        }
        val _tmpAudioCodec: Int? = entity.audioCodec
        if (_tmpAudioCodec == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpAudioCodec.toLong())
        }
        statement.bindText(15, entity.title)
        statement.bindText(16, entity.sortTitle)
        statement.bindLong(17, entity.artistId)
        statement.bindLong(18, entity.composerId)
        statement.bindLong(19, entity.albumId)
        statement.bindLong(20, entity.genreId)
        val _tmpTrackNumber: Int? = entity.trackNumber
        if (_tmpTrackNumber == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpTrackNumber.toLong())
        }
        val _tmpDuration: Long? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpDuration)
        }
        val _tmpYear: Int? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpYear.toLong())
        }
        val _tmpPlayCount: Int? = entity.playCount
        if (_tmpPlayCount == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpPlayCount.toLong())
        }
        val _tmpUserRating: Int? = entity.userRating
        if (_tmpUserRating == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpUserRating.toLong())
        }
        val _tmpLastPlayPosition: Long? = entity.lastPlayPosition
        if (_tmpLastPlayPosition == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpLastPlayPosition)
        }
        // lastPlayDate goes through the same converter as dateAdded, so both date columns hold the
        // same timestamp form.
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.lastPlayDate)
        if (_tmp_1 == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmp_1)
        }
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpArtworkId)
        }
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(29)
        } else {
          statement.bindLong(29, _tmpFlags)
        }
      }
    }
    // UPDATE OR ABORT rewrites all 29 columns of the row whose _id matches. A constraint violation
    // aborts the statement and undoes its own changes.
    this.__updateAdapterOfMedia = object : EntityDeleteOrUpdateAdapter<Media>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Media` SET `_id` = ?,`Signature` = ?,`DateAdded` = ?,`SourceId` = ?,`RemoteId` = ?,`Pinned` = ?,`LocalPath` = ?,`RemotePath` = ?,`FileName` = ?,`FolderId` = ?,`Size` = ?,`Type` = ?,`MimeType` = ?,`AudioCodec` = ?,`Title` = ?,`SortTitle` = ?,`ArtistId` = ?,`ComposerId` = ?,`AlbumId` = ?,`GenreId` = ?,`TrackNumber` = ?,`Duration` = ?,`Year` = ?,`PlayCount` = ?,`UserRating` = ?,`LastPlayPosition` = ?,`LastPlayDate` = ?,`ArtworkId` = ?,`Flags` = ? WHERE `_id` = ?"

      // Binds the same 29 SET values in the same order as the insert adapter, then binds the id a
      // second time at index 30 for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: Media) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.signature)
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp)
        }
        val _tmpSourceId: Long? = entity.sourceId
        if (_tmpSourceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSourceId)
        }
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemoteId)
        }
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPinned.toLong())
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalPath)
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemotePath)
        }
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFileName)
        }
        val _tmpFolderId: Long? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFolderId)
        }
        statement.bindLong(11, entity.size)
        statement.bindLong(12, entity.type.toLong())
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpMimeType)
        }
        val _tmpAudioCodec: Int? = entity.audioCodec
        if (_tmpAudioCodec == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpAudioCodec.toLong())
        }
        statement.bindText(15, entity.title)
        statement.bindText(16, entity.sortTitle)
        statement.bindLong(17, entity.artistId)
        statement.bindLong(18, entity.composerId)
        statement.bindLong(19, entity.albumId)
        statement.bindLong(20, entity.genreId)
        val _tmpTrackNumber: Int? = entity.trackNumber
        if (_tmpTrackNumber == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpTrackNumber.toLong())
        }
        val _tmpDuration: Long? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpDuration)
        }
        val _tmpYear: Int? = entity.year
        if (_tmpYear == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpYear.toLong())
        }
        val _tmpPlayCount: Int? = entity.playCount
        if (_tmpPlayCount == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpPlayCount.toLong())
        }
        val _tmpUserRating: Int? = entity.userRating
        if (_tmpUserRating == null) {
          statement.bindNull(25)
        } else {
          statement.bindLong(25, _tmpUserRating.toLong())
        }
        val _tmpLastPlayPosition: Long? = entity.lastPlayPosition
        if (_tmpLastPlayPosition == null) {
          statement.bindNull(26)
        } else {
          statement.bindLong(26, _tmpLastPlayPosition)
        }
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.lastPlayDate)
        if (_tmp_1 == null) {
          statement.bindNull(27)
        } else {
          statement.bindLong(27, _tmp_1)
        }
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpArtworkId)
        }
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(29)
        } else {
          statement.bindLong(29, _tmpFlags)
        }
        // This second copy of id feeds WHERE `_id` = ?. When id is null, the comparison with NULL
        // is never true, so no row is updated.
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(30)
        } else {
          statement.bindLong(30, _tmpId_1)
        }
      }
    }
    // Deletes by primary key only; every other field of the entity is ignored.
    this.__deleteAdapterOfMedia = object : EntityDeleteOrUpdateAdapter<Media>() {
      protected override fun createQuery(): String = "DELETE FROM `Media` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Media) {
        val _tmpId: Long? = entity.id
        // A null id binds NULL, which matches no row, so passing an entity with no id deletes
        // nothing.
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
  }

  /**
   * Reads PlayCount for one id through performBlocking(db, isReadOnly = true, inTransaction =
   * false). A missing row gives 0. A NULL PlayCount also comes back as 0, because SQLite reads a
   * NULL integer column as 0, so callers cannot tell "never played" from "no such id".
   */
  public override fun getPlayCount(mediaId: Long): Long {
    val _sql: String = "SELECT PlayCount FROM Media WHERE _id=?"
    val _result: Long = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when binding or stepping throws, so
      // the connection is not left holding it.
      try {
        _stmt.bindLong(1, mediaId)
        // step() returns true when a row is available; only the first row's column 0 is read.
        if (_stmt.step()) _stmt.getLong(0) else 0L
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns the _id of a row from the given source whose RemoteId matches remoteId under LIKE, or
   * null when none matches. LIKE compares ASCII letters without regard to case and treats % and _
   * in remoteId as wildcards, so "a_1" also matches "aB1".
   */
  public override fun findIdBySourceAndRemoteId(sourceId: Long, remoteId: String): Long? {
    val _sql: String = "SELECT _id FROM Media WHERE SourceId=? AND RemoteId LIKE ?"
    val _result: Long? = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sourceId)
        _stmt.bindText(2, remoteId)
        // With several matches, whichever row SQLite yields first wins, because the query has no
        // ORDER BY. A NULL _id also maps to null.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Runs caller-built SQL and collects column 0 of each row as a Long, in the order the query
   * returns them; an empty result gives an empty list.
   */
  public override fun queryMediaList(query: SupportSQLiteQuery): List<Long> {
    // copyFrom takes the SQL text and the recorded bind arguments of the SupportSQLiteQuery, so
    // they can be replayed on the statement prepared below.
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Replays the caller's bindings on this statement; this has to happen after prepare and
        // before the first step.
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same flow as queryMediaList, except column 0 of each row is read as text.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Applies the copied bindings before any row is stepped.
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns caller-built SQL into a PagingSource of Video pages. Room invalidates the source after
   * writes to the Media table, and the pager then reloads from a new source.
   */
  public override fun getMediaPagingSource(query: SupportSQLiteQuery): PagingSource<Int, Video> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    // A fresh RoomRawQuery whose binding lambda delegates to the copied query, so every page load
    // rebinds the same caller arguments.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt: SQLiteStatement ->
      _internalQuery.getBindingFunction().invoke(_stmt)
    }
    // LimitOffsetPagingSource wraps this query with LIMIT and OFFSET for each page and also counts
    // its rows. The table name given here is the one whose changes invalidate the source.
    return object : LimitOffsetPagingSource<Video>(_rawQuery, __db, "Media") {
      /**
       * Maps one page of rows to Video objects on a read-only suspending connection, prepared from
       * the page query that the paging source built.
       */
      public override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<Video> =
          performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Applies the page query's bindings before any row is read.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Columns are found by name because the caller chooses the SELECT list. getColumnIndex
          // yields -1 for a column the query does not return, and each read below checks for that.
          val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
          val _columnIndexOfLocalPath: Int = getColumnIndex(_stmt, "LocalPath")
          val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "Title")
          val _columnIndexOfDuration: Int = getColumnIndex(_stmt, "Duration")
          val _columnIndexOfArtworkPath: Int = getColumnIndex(_stmt, "ArtworkPath")
          val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "SourceType")
          val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
          val _result: MutableList<Video> = mutableListOf()
          while (_stmt.step()) {
            // A missing _id column gives 0 instead of failing.
            val _tmpId: Long = if (_columnIndexOfId == -1) 0L else _stmt.getLong(_columnIndexOfId)
            val _tmpLocalPath: String? = if (_columnIndexOfLocalPath == -1 || _stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
            // Title is the only column whose absence throws, since Video needs a non-null title.
            // Every other column falls back to null or 0.
            if (_columnIndexOfTitle == -1) {
              throw IllegalStateException("Missing value for a NON-NULL column 'Title', found NULL value instead.")
            }
            val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
            val _tmpDuration: Long? = if (_columnIndexOfDuration == -1 || _stmt.isNull(_columnIndexOfDuration)) null else _stmt.getLong(_columnIndexOfDuration)
            val _tmpArtworkPath: String? = if (_columnIndexOfArtworkPath == -1 || _stmt.isNull(_columnIndexOfArtworkPath)) null else _stmt.getText(_columnIndexOfArtworkPath)
            // SourceType defaults to 0 when the column is absent and is narrowed from Long to Int.
            val _tmpSourceType: Int = if (_columnIndexOfSourceType == -1) 0 else _stmt.getLong(_columnIndexOfSourceType).toInt()
            val _tmpPinned: Boolean?
            if (_columnIndexOfPinned == -1) {
              _tmpPinned = null
            } else {
              // Pinned maps NULL to null, 0 to false and any other integer to true; for example, 2
              // gives true.
              val _tmp: Int? = if (_stmt.isNull(_columnIndexOfPinned)) null else _stmt.getLong(_columnIndexOfPinned).toInt()
              _tmpPinned = _tmp?.let { it != 0 }
            }
            // Arguments are positional, so this order must match the Video constructor.
            _result.add(Video(_tmpId, _tmpLocalPath, _tmpTitle, _tmpDuration, _tmpArtworkPath, _tmpSourceType, _tmpPinned))
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Returns up to four artwork paths for Type 2 media added after dateAdded, newest first. Each
   * path is the track's own artwork path when it has one, and otherwise its album's artwork path,
   * chosen by IFNULL over two LEFT JOINs of Artwork. Rows where both are missing are dropped by
   * the IS NOT NULL test on the alias.
   */
  public override fun getRecentArtworkPaths(dateAdded: Long): List<String> {
    val _sql: String = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.DateAdded > ? ORDER BY Media.DateAdded DESC LIMIT 4"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The comparison is strict (>), so media added exactly at dateAdded is excluded.
        _stmt.bindLong(1, dateAdded)
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Uses the same artwork resolution as getRecentArtworkPaths, limited to ratings above 3. It
   * orders by highest rating first, breaks ties by SortTitle ignoring case, and returns at most
   * four paths. It takes no parameters, so nothing is bound.
   */
  public override fun getTopRatedArtworkPaths(): List<String> {
    val _sql: String = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.UserRating > 3 ORDER BY Media.UserRating DESC, Media.SortTitle COLLATE NOCASE LIMIT 4"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Same flow as queryMediaList: it runs caller SQL with the copied bindings and collects column 0
   * as Long values in result order.
   */
  public override fun queryForItems(query: SupportSQLiteQuery): List<Long> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets ArtworkId on every Media row of the album and clears the 1 bit of Flags on each, as one
   * statement in a write transaction, then returns how many rows changed. For example, Flags 5
   * becomes 5 & ~1 = 4. A NULL Flags stays NULL, because bitwise operators on NULL give NULL.
   */
  public override fun updateAlbumArtwork(albumId: Long, artworkId: Long): Int {
    val _sql: String = "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE AlbumId=?"
    // performBlocking(db, isReadOnly = false, inTransaction = true): the update and the count of
    // changed rows both happen inside the same transaction.
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, artworkId)
        _stmt.bindLong(2, albumId)
        _stmt.step()
        // getTotalChangedRows reports the rows changed by the most recent statement on this
        // connection, so it must run right after step and before any other statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Like getMediaPagingSource, but it maps rows to Song. It is invalidated by writes to either
   * Media or Collection_Media, so the caller's query can join that table and still refresh.
   */
  public override fun getTrackPagingSource(query: SupportSQLiteQuery): PagingSource<Int, Song> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt: SQLiteStatement ->
      _internalQuery.getBindingFunction().invoke(_stmt)
    }
    return object : LimitOffsetPagingSource<Song>(_rawQuery, __db, "Media", "Collection_Media") {
      public override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<Song> =
          performSuspending(__db, true, false) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Applies the page query's bindings before any row is read.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Looks columns up by name, as in getMediaPagingSource; any of these may be absent from
          // the caller's SELECT list.
          val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
          val _columnIndexOfLocalPath: Int = getColumnIndex(_stmt, "LocalPath")
          val _columnIndexOfFileName: Int = getColumnIndex(_stmt, "FileName")
          val _columnIndexOfSize: Int = getColumnIndex(_stmt, "Size")
          val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "Title")
          val _columnIndexOfArtistName: Int = getColumnIndex(_stmt, "ArtistName")
          val _columnIndexOfArtworkPath: Int = getColumnIndex(_stmt, "ArtworkPath")
          val _columnIndexOfArtworkDateModified: Int = getColumnIndex(_stmt, "ArtworkDateModified")
          val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "SourceType")
          val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
          // MediaId is optional: it becomes null when the query omits the column or the value is
          // NULL.
          val _columnIndexOfMediaId: Int = getColumnIndex(_stmt, "MediaId")
          val _result: MutableList<Song> = mutableListOf()
          while (_stmt.step()) {
            val _tmpId: Long = if (_columnIndexOfId == -1) 0L else _stmt.getLong(_columnIndexOfId)
            val _tmpLocalPath: String? = if (_columnIndexOfLocalPath == -1 || _stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
            val _tmpFileName: String? = if (_columnIndexOfFileName == -1 || _stmt.isNull(_columnIndexOfFileName)) null else _stmt.getText(_columnIndexOfFileName)
            val _tmpSize: Long? = if (_columnIndexOfSize == -1 || _stmt.isNull(_columnIndexOfSize)) null else _stmt.getLong(_columnIndexOfSize)
            // A missing Title column throws, because Song takes a non-null title.
            if (_columnIndexOfTitle == -1) {
              throw IllegalStateException("Missing value for a NON-NULL column 'Title', found NULL value instead.")
            }
            val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
            val _tmpArtistName: String? = if (_columnIndexOfArtistName == -1 || _stmt.isNull(_columnIndexOfArtistName)) null else _stmt.getText(_columnIndexOfArtistName)
            val _tmpArtworkPath: String? = if (_columnIndexOfArtworkPath == -1 || _stmt.isNull(_columnIndexOfArtworkPath)) null else _stmt.getText(_columnIndexOfArtworkPath)
            val _tmpArtworkDateModified: Long? = if (_columnIndexOfArtworkDateModified == -1 || _stmt.isNull(_columnIndexOfArtworkDateModified)) null else _stmt.getLong(_columnIndexOfArtworkDateModified)
            val _tmpSourceType: Int = if (_columnIndexOfSourceType == -1) 0 else _stmt.getLong(_columnIndexOfSourceType).toInt()
            val _tmpPinned: Boolean?
            if (_columnIndexOfPinned == -1) {
              _tmpPinned = null
            } else {
              val _tmp: Int? = if (_stmt.isNull(_columnIndexOfPinned)) null else _stmt.getLong(_columnIndexOfPinned).toInt()
              _tmpPinned = _tmp?.let { it != 0 }
            }
            val _tmpMediaId: Long? = if (_columnIndexOfMediaId == -1 || _stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getLong(_columnIndexOfMediaId)
            // Arguments are positional, so this order must match the Song constructor.
            _result.add(Song(_tmpId, _tmpLocalPath, _tmpFileName, _tmpSize, _tmpTitle, _tmpArtistName, _tmpArtworkPath, _tmpArtworkDateModified, _tmpSourceType, _tmpPinned, _tmpMediaId))
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Returns the _id of a row whose FileName matches filename under LIKE and whose Size equals size
   * exactly, or null. SQLite identifiers ignore case, so Filename in the SQL names the FileName
   * column. LIKE makes the name match case-insensitive for ASCII letters and treats % and _ as
   * wildcards.
   */
  public override fun findIdByFileNameAndSize(filename: String, size: Long): Long? {
    val _sql: String = "SELECT _id FROM Media WHERE Filename LIKE ? AND Size=?"
    val _result: Long? = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, filename)
        _stmt.bindLong(2, size)
        // Only the first matching row is read; the query sets no order.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Lists the id and local path of each media row that has a LocalPath and whose source's Type is
   * not 0. Although the join is LEFT OUTER, the WHERE test on Sources.Type drops media with no
   * matching source, since NULL != 0 is not true.
   */
  public override fun getAllMediaPaths(): List<ItemLocalPath> {
    val _sql: String = "SELECT Media._id, Media.LocalPath FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id WHERE Sources.Type != 0 AND Media.LocalPath IS NOT NULL"
    val _result: List<ItemLocalPath> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _list: MutableList<ItemLocalPath> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(0)
          // LocalPath is read as non-null text, which the IS NOT NULL filter in the query ensures.
          val _tmpLocalPath: String = _stmt.getText(1)
          _list.add(ItemLocalPath(_tmpId, _tmpLocalPath))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Blocking, one-shot form of the Song mapping used by getTrackPagingSource and observeMedia; it
   * reads every row of the caller's query in a single call.
   */
  public override fun queryMediaInfoList(query: SupportSQLiteQuery): List<Song> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        // Column lookup runs after the bindings are applied and before the first step, and the
        // indices are reused for every row.
        val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
        val _columnIndexOfLocalPath: Int = getColumnIndex(_stmt, "LocalPath")
        val _columnIndexOfFileName: Int = getColumnIndex(_stmt, "FileName")
        val _columnIndexOfSize: Int = getColumnIndex(_stmt, "Size")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "Title")
        val _columnIndexOfArtistName: Int = getColumnIndex(_stmt, "ArtistName")
        val _columnIndexOfArtworkPath: Int = getColumnIndex(_stmt, "ArtworkPath")
        val _columnIndexOfArtworkDateModified: Int = getColumnIndex(_stmt, "ArtworkDateModified")
        val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "SourceType")
        val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        val _columnIndexOfMediaId: Int = getColumnIndex(_stmt, "MediaId")
        val _result: MutableList<Song> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = if (_columnIndexOfId == -1) 0L else _stmt.getLong(_columnIndexOfId)
          val _tmpLocalPath: String? = if (_columnIndexOfLocalPath == -1 || _stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
          val _tmpFileName: String? = if (_columnIndexOfFileName == -1 || _stmt.isNull(_columnIndexOfFileName)) null else _stmt.getText(_columnIndexOfFileName)
          val _tmpSize: Long? = if (_columnIndexOfSize == -1 || _stmt.isNull(_columnIndexOfSize)) null else _stmt.getLong(_columnIndexOfSize)
          // A missing Title column throws on the first row, because Song needs a non-null title.
          if (_columnIndexOfTitle == -1) {
            throw IllegalStateException("Missing value for a NON-NULL column 'Title', found NULL value instead.")
          }
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistName: String? = if (_columnIndexOfArtistName == -1 || _stmt.isNull(_columnIndexOfArtistName)) null else _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtworkPath: String? = if (_columnIndexOfArtworkPath == -1 || _stmt.isNull(_columnIndexOfArtworkPath)) null else _stmt.getText(_columnIndexOfArtworkPath)
          val _tmpArtworkDateModified: Long? = if (_columnIndexOfArtworkDateModified == -1 || _stmt.isNull(_columnIndexOfArtworkDateModified)) null else _stmt.getLong(_columnIndexOfArtworkDateModified)
          val _tmpSourceType: Int = if (_columnIndexOfSourceType == -1) 0 else _stmt.getLong(_columnIndexOfSourceType).toInt()
          val _tmpPinned: Boolean?
          if (_columnIndexOfPinned == -1) {
            _tmpPinned = null
          } else {
            val _tmp: Int? = if (_stmt.isNull(_columnIndexOfPinned)) null else _stmt.getLong(_columnIndexOfPinned).toInt()
            // Any non-zero Pinned value reads as true, 0 as false and NULL as null.
            _tmpPinned = _tmp?.let { it != 0 }
          }
          val _tmpMediaId: Long? = if (_columnIndexOfMediaId == -1 || _stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getLong(_columnIndexOfMediaId)
          _result.add(Song(_tmpId, _tmpLocalPath, _tmpFileName, _tmpSize, _tmpTitle, _tmpArtistName, _tmpArtworkPath, _tmpArtworkDateModified, _tmpSourceType, _tmpPinned, _tmpMediaId))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the id, type, signature, path, album and flags of one media row.
   */
  public override fun getMediaInfo(mediaId: Long): MediaInfo {
    val _sql: String = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE _id=?"
    val _result: MediaInfo = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        // An empty result throws IllegalStateException instead of returning null, because the
        // declared return type is non-null.
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaInfo>.")
        }
        val _tmpId: Long = _stmt.getLong(0)
        val _tmpType: Int = _stmt.getLong(1).toInt()
        val _tmpSignature: String = _stmt.getText(2)
        // Only LocalPath and Flags are read with a NULL check; Type, Signature and AlbumId are
        // read directly.
        val _tmpLocalPath: String? = if (_stmt.isNull(3)) null else _stmt.getText(3)
        val _tmpAlbumId: Long = _stmt.getLong(4)
        val _tmpFlags: Long? = if (_stmt.isNull(5)) null else _stmt.getLong(5)
        MediaInfo(_tmpId, _tmpType, _tmpSignature, _tmpLocalPath, _tmpAlbumId, _tmpFlags)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Overwrites Duration for one id and returns the number of rows changed, which is 0 when no row
   * has that id.
   */
  public override fun updateDuration(mediaId: Long, duration: Long): Int {
    val _sql: String = "UPDATE Media SET Duration=? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, duration)
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Writes pinned exactly as given, with no mapping to 0 or 1; readers treat any non-zero value as
   * pinned. Unlike the other updates it returns nothing, so callers cannot tell whether the id
   * existed.
   */
  public override fun setPinned(mediaId: Long, pinned: Int) {
    val _sql: String = "UPDATE Media SET Pinned=? WHERE _id=?"
    performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, pinned.toLong())
        _stmt.bindLong(2, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts Type 2 media rated above 3 and sums their Duration. An aggregate without GROUP BY
   * yields exactly one row even when nothing matches; in that case COUNT is 0 and SUM is NULL,
   * which is read as 0.
   */
  public override fun getTopRatedStats(): MediaStats {
    val _sql: String = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND UserRating > 3"
    val _result: MediaStats = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaStats>.")
        }
        // COUNT is narrowed to Int while SUM stays Long. SUM skips NULL durations, so three rows
        // with 1000, NULL and 2500 give count 3 and duration 3500.
        val _tmpMediaCount: Int = _stmt.getLong(0).toInt()
        val _tmpDuration: Long = _stmt.getLong(1)
        MediaStats(_tmpMediaCount, _tmpDuration)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Deletes one row by id in a write transaction and returns the rows removed, which is 0 when the
   * id is absent.
   */
  public override fun deleteMedia(mediaId: Long): Int {
    val _sql: String = "DELETE FROM Media WHERE _id = ?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Sets the 1 bit of Flags on every row that has no ArtworkId and does not have the 4 bit set,
   * then returns how many rows matched. For example, Flags 0 becomes 1, Flags 2 becomes 3 and
   * Flags 4 is skipped. Rows that already had the 1 bit are still counted as changed. Rows with
   * NULL Flags fail the test, because NULL & 4 is NULL, and are left alone.
   */
  public override fun flagMediaWithoutArtwork(): Int {
    val _sql: String = "UPDATE Media SET Flags = Flags | 1 WHERE ArtworkId IS NULL AND Flags & 4 = 0"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Nothing is bound; the statement is stepped once to run the update.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Clears the bits given in flag from one row's Flags and returns the rows changed. For example,
   * Flags 7 with flag 2 gives 7 & ~2 = 5. flag may hold several bits, so 3 clears both of the two
   * lowest bits.
   */
  public override fun clearFlags(mediaId: Long, flag: Long): Int {
    val _sql: String = "UPDATE Media SET Flags = Flags & ~? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, flag)
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Single-row form of updateAlbumArtwork: it sets ArtworkId for one id and clears the 1 bit that
   * flagMediaWithoutArtwork sets, so a row that gains artwork stops being reported by
   * getMediaByFlag(1).
   */
  public override fun updateArtwork(mediaId: Long, artworkId: Long): Int {
    val _sql: String = "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, artworkId)
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns the ids whose Flags share at least one bit with flag. SQLite reads the condition as
   * (Flags & ?) != 0, because & binds tighter than !=. For example, flag 5 matches Flags 1, 4 and
   * 6 but not 2. Rows with NULL Flags never match.
   */
  public override fun getMediaByFlag(flag: Long): List<Long> {
    val _sql: String = "SELECT _id FROM Media WHERE Flags & ? != 0"
    val _result: List<Long> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, flag)
        val _list: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getLong(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns 0 both when the id is missing and when LastPlayPosition is NULL, so callers cannot
   * tell these cases apart from a stored 0.
   */
  public override fun getLastPlayPosition(mediaId: Long): Long {
    val _sql: String = "SELECT LastPlayPosition FROM Media WHERE _id=?"
    val _result: Long = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) _stmt.getLong(0) else 0L
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Blocking, one-shot form of the Video mapping in getMediaPagingSource, reading the whole result
   * of the caller's query.
   */
  public override fun queryMediaTitles(query: SupportSQLiteQuery): List<Video> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
        val _columnIndexOfLocalPath: Int = getColumnIndex(_stmt, "LocalPath")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "Title")
        val _columnIndexOfDuration: Int = getColumnIndex(_stmt, "Duration")
        val _columnIndexOfArtworkPath: Int = getColumnIndex(_stmt, "ArtworkPath")
        val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "SourceType")
        val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        val _result: MutableList<Video> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = if (_columnIndexOfId == -1) 0L else _stmt.getLong(_columnIndexOfId)
          val _tmpLocalPath: String? = if (_columnIndexOfLocalPath == -1 || _stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
          // A missing Title column throws, because Video needs a non-null title.
          if (_columnIndexOfTitle == -1) {
            throw IllegalStateException("Missing value for a NON-NULL column 'Title', found NULL value instead.")
          }
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _tmpDuration: Long? = if (_columnIndexOfDuration == -1 || _stmt.isNull(_columnIndexOfDuration)) null else _stmt.getLong(_columnIndexOfDuration)
          val _tmpArtworkPath: String? = if (_columnIndexOfArtworkPath == -1 || _stmt.isNull(_columnIndexOfArtworkPath)) null else _stmt.getText(_columnIndexOfArtworkPath)
          val _tmpSourceType: Int = if (_columnIndexOfSourceType == -1) 0 else _stmt.getLong(_columnIndexOfSourceType).toInt()
          val _tmpPinned: Boolean?
          if (_columnIndexOfPinned == -1) {
            _tmpPinned = null
          } else {
            val _tmp: Int? = if (_stmt.isNull(_columnIndexOfPinned)) null else _stmt.getLong(_columnIndexOfPinned).toInt()
            _tmpPinned = _tmp?.let { it != 0 }
          }
          _result.add(Video(_tmpId, _tmpLocalPath, _tmpTitle, _tmpDuration, _tmpArtworkPath, _tmpSourceType, _tmpPinned))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the title and artist name of one media row. The LEFT OUTER JOIN keeps the media row
   * even when its ArtistId has no Artists row.
   */
  public override fun getMediaTitle(mediaId: Long): MediaTitle {
    val _sql: String = "SELECT Media.Title, Artists.Name AS ArtistName FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Media._id=?"
    val _result: MediaTitle = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        // No media row with this id throws instead of returning null, matching the non-null return
        // type.
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaTitle>.")
        }
        val _tmpTitle: String = _stmt.getText(0)
        val _tmpArtistName: String = _stmt.getText(1)
        MediaTitle(_tmpTitle, _tmpArtistName)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Uses the same track-then-album artwork resolution as getRecentArtworkPaths, limited to rows
   * with PlayCount above 0. It orders by most played first, breaks ties by SortTitle ignoring
   * case, and returns at most four paths.
   */
  public override fun getMostPlayedArtworkPaths(): List<String> {
    val _sql: String = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.PlayCount > 0 ORDER BY Media.PlayCount DESC, Media.SortTitle COLLATE NOCASE LIMIT 4"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Overwrites the saved position for one id and returns the rows changed; getLastPlayPosition
   * reads this value back.
   */
  public override fun updateLastPlayPosition(mediaId: Long, lastPlayPosition: Long): Int {
    val _sql: String = "UPDATE Media SET LastPlayPosition=? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, lastPlayPosition)
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns null both when the id is absent and when LocalPath is NULL.
   */
  public override fun getLocalPath(mediaId: Long): String? {
    val _sql: String = "SELECT LocalPath FROM Media WHERE _id=?"
    val _result: String? = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Counts Type 2 media with a PlayCount above 0 and sums their Duration. The row is read the same
   * way as in getTopRatedStats, so no matches give count 0 and duration 0.
   */
  public override fun getMostPlayedStats(): MediaStats {
    val _sql: String = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND PlayCount > 0 LIMIT 25"
    val _result: MediaStats = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaStats>.")
        }
        val _tmpMediaCount: Int = _stmt.getLong(0).toInt()
        val _tmpDuration: Long = _stmt.getLong(1)
        MediaStats(_tmpMediaCount, _tmpDuration)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Lists the Signature of every row with the given Type, in no defined order; duplicates are kept
   * if several rows share a signature.
   */
  public override fun getSignaturesByType(type: Int): List<String> {
    val _sql: String = "SELECT Signature FROM Media WHERE Type=?"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, type.toLong())
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns a Flow that runs the caller's query when collected, emits a fresh Song list, and runs
   * it again after each write to Media. Writes only to other joined tables do not trigger a new
   * emission. The query is copied once, and its bindings are replayed on every run.
   */
  public override fun observeMedia(query: SupportSQLiteQuery): Flow<List<Song>> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    // createFlow(db, inTransaction = false, tables): each run prepares and closes its own
    // statement on the connection it is given.
    return createFlow(__db, false, arrayOf("Media")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same copied bindings are applied on every re-run, so each emission uses the
        // arguments given when observeMedia was called.
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
        val _columnIndexOfLocalPath: Int = getColumnIndex(_stmt, "LocalPath")
        val _columnIndexOfFileName: Int = getColumnIndex(_stmt, "FileName")
        val _columnIndexOfSize: Int = getColumnIndex(_stmt, "Size")
        val _columnIndexOfTitle: Int = getColumnIndex(_stmt, "Title")
        val _columnIndexOfArtistName: Int = getColumnIndex(_stmt, "ArtistName")
        val _columnIndexOfArtworkPath: Int = getColumnIndex(_stmt, "ArtworkPath")
        val _columnIndexOfArtworkDateModified: Int = getColumnIndex(_stmt, "ArtworkDateModified")
        val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "SourceType")
        val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        val _columnIndexOfMediaId: Int = getColumnIndex(_stmt, "MediaId")
        val _result: MutableList<Song> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long = if (_columnIndexOfId == -1) 0L else _stmt.getLong(_columnIndexOfId)
          val _tmpLocalPath: String? = if (_columnIndexOfLocalPath == -1 || _stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
          val _tmpFileName: String? = if (_columnIndexOfFileName == -1 || _stmt.isNull(_columnIndexOfFileName)) null else _stmt.getText(_columnIndexOfFileName)
          val _tmpSize: Long? = if (_columnIndexOfSize == -1 || _stmt.isNull(_columnIndexOfSize)) null else _stmt.getLong(_columnIndexOfSize)
          // A missing Title column makes the flow fail with IllegalStateException.
          if (_columnIndexOfTitle == -1) {
            throw IllegalStateException("Missing value for a NON-NULL column 'Title', found NULL value instead.")
          }
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtistName: String? = if (_columnIndexOfArtistName == -1 || _stmt.isNull(_columnIndexOfArtistName)) null else _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtworkPath: String? = if (_columnIndexOfArtworkPath == -1 || _stmt.isNull(_columnIndexOfArtworkPath)) null else _stmt.getText(_columnIndexOfArtworkPath)
          val _tmpArtworkDateModified: Long? = if (_columnIndexOfArtworkDateModified == -1 || _stmt.isNull(_columnIndexOfArtworkDateModified)) null else _stmt.getLong(_columnIndexOfArtworkDateModified)
          val _tmpSourceType: Int = if (_columnIndexOfSourceType == -1) 0 else _stmt.getLong(_columnIndexOfSourceType).toInt()
          val _tmpPinned: Boolean?
          if (_columnIndexOfPinned == -1) {
            _tmpPinned = null
          } else {
            val _tmp: Int? = if (_stmt.isNull(_columnIndexOfPinned)) null else _stmt.getLong(_columnIndexOfPinned).toInt()
            _tmpPinned = _tmp?.let { it != 0 }
          }
          val _tmpMediaId: Long? = if (_columnIndexOfMediaId == -1 || _stmt.isNull(_columnIndexOfMediaId)) null else _stmt.getLong(_columnIndexOfMediaId)
          _result.add(Song(_tmpId, _tmpLocalPath, _tmpFileName, _tmpSize, _tmpTitle, _tmpArtistName, _tmpArtworkPath, _tmpArtworkDateModified, _tmpSourceType, _tmpPinned, _tmpMediaId))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists LocalPath for every row of one source, in no defined order; sourceId is matched with
   * plain equality.
   */
  public override fun getLocalPathsBySource(sourceId: Long): List<String> {
    val _sql: String = "SELECT LocalPath FROM Media WHERE SourceId=?"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sourceId)
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Lists RemoteId for every row of one source, in no defined order; unlike
   * findIdBySourceAndRemoteId, no LIKE matching is involved.
   */
  public override fun getRemoteIdsBySource(sourceId: Long): List<String> {
    val _sql: String = "SELECT RemoteId FROM Media WHERE SourceId=?"
    val _result: List<String> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sourceId)
        val _list: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _list.add(_stmt.getText(0))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Stores rating exactly as given, with no range check here. A value above 3 makes the song count
   * toward getTopRatedArtworkPaths and getTopRatedStats.
   */
  public override fun updateRating(mediaId: Long, rating: Int): Int {
    val _sql: String = "UPDATE Media SET UserRating=? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, rating.toLong())
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns the Signature of one row and throws IllegalStateException when no row has that id.
   */
  public override fun getSignature(mediaId: Long): String {
    val _sql: String = "SELECT Signature FROM Media WHERE _id=?"
    val _result: String = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, mediaId)
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <kotlin.String>.")
        }
        _stmt.getText(0)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * A null localPath clears the column to NULL, which also removes the row from getAllMediaPaths.
   * Returns the rows changed.
   */
  public override fun updateLocalPath(mediaId: Long, localPath: String?): Int {
    val _sql: String = "UPDATE Media SET LocalPath=? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Null needs bindNull, since bindText takes only a non-null String.
        if (localPath == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, localPath)
        }
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Returns Signature, rating and play count for Type 2 media that have at least one of the two
   * values set. A NULL in the other column is read as 0; for example, rating NULL with play count
   * 5 gives SongRating(signature, 0, 5).
   */
  public override fun getAllSongs(): List<SongRating> {
    val _sql: String = "SELECT Signature, UserRating, PlayCount FROM Media WHERE Type=2 AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)"
    val _result: List<SongRating> = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _list: MutableList<SongRating> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSignature: String = _stmt.getText(0)
          val _tmpUserRating: Int = _stmt.getLong(1).toInt()
          val _tmpPlayCount: Long = _stmt.getLong(2)
          _list.add(SongRating(_tmpSignature, _tmpUserRating, _tmpPlayCount))
        }
        _list
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Writes the play count and last play date together in one statement, so both change or neither
   * does. Values are stored as given, not incremented. lastPlayDate is bound as a raw Long, so it
   * should be in the same timestamp form that Converters.dateToTimestamp writes in the insert
   * adapter.
   */
  public override fun updatePlayStats(
    mediaId: Long,
    playCount: Long,
    lastPlayDate: Long,
  ): Int {
    val _sql: String = "UPDATE Media SET PlayCount=?, LastPlayDate=? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, playCount)
        _stmt.bindLong(2, lastPlayDate)
        _stmt.bindLong(3, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * ORs flag into one row's Flags and returns the rows changed. For example, Flags 4 with flag 1
   * gives 5. clearFlags undoes this bit by bit.
   */
  public override fun setFlags(mediaId: Long, flag: Long): Int {
    val _sql: String = "UPDATE Media SET Flags = Flags | ? WHERE _id=?"
    val _result: Int = performBlocking(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, flag)
        _stmt.bindLong(2, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Counts Type 2 media added strictly after dateAdded and sums their Duration. It always yields
   * one row, and no matches give count 0 and duration 0.
   */
  public override fun getStatsSince(dateAdded: Long): MediaStats {
    val _sql: String = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND DateAdded > ?"
    val _result: MediaStats = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, dateAdded)
        if (!_stmt.step()) {
          throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaStats>.")
        }
        val _tmpMediaCount: Int = _stmt.getLong(0).toInt()
        val _tmpDuration: Long = _stmt.getLong(1)
        MediaStats(_tmpMediaCount, _tmpDuration)
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Nullable counterpart of getMediaInfo, matched by exact Signature equality rather than LIKE. No
   * match returns null instead of throwing. If several rows share the signature, the first row
   * SQLite returns wins.
   */
  public override fun getMediaInfoBySignature(signature: String): MediaInfo? {
    val _sql: String = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE Signature=?"
    val _result: MediaInfo? = performBlocking(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, signature)
        // Only the first row is read; the column order matches the SELECT list, indices 0 to 5.
        if (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(0)
          val _tmpType: Int = _stmt.getLong(1).toInt()
          val _tmpSignature: String = _stmt.getText(2)
          val _tmpLocalPath: String? = if (_stmt.isNull(3)) null else _stmt.getText(3)
          val _tmpAlbumId: Long = _stmt.getLong(4)
          val _tmpFlags: Long? = if (_stmt.isNull(5)) null else _stmt.getLong(5)
          MediaInfo(_tmpId, _tmpType, _tmpSignature, _tmpLocalPath, _tmpAlbumId, _tmpFlags)
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
    return _result
  }

  /**
   * Runs the INSERT OR REPLACE adapter in a write transaction and returns the row id SQLite
   * reports for the inserted row. When a clashing row was replaced, this is the id of the new row.
   */
  public override fun insert(type: Media): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMedia.insertAndReturnId(_connection, type)
  }

  /**
   * getRequiredConverters returns an empty list: the Converters calls above are made directly on
   * the object, so no converter instances need to be supplied.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
