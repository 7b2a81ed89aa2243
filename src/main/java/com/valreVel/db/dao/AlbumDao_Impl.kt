/*
 * Implements AlbumDao on a RoomDatabase by preparing SQLite statements directly. Whole Album rows
 * are written through three adapters built once in init. Each read or flag update prepares, binds,
 * steps and closes its own statement inside performBlocking or performSuspending. Reads run
 * read-only without a transaction, and every write runs writable inside a transaction.
 * Caller-built SupportSQLiteQuery objects are copied into RoomRawQuery values whose binding
 * function replays their arguments onto the prepared statement. AlbumInfo rows are decoded by
 * looking up each column by name once per query, so a raw query may leave columns out and the
 * matching fields fall back to null, zero or the AlbumInfo defaults; Name, SortName and DateAdded
 * are the exceptions and must be present.
 */
package com.valreVel.db.dao

import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndex
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.Converters
import com.valreVel.db.models.Album
import com.valreVel.db.models.AlbumInfo
import com.valreVel.db.models.AlbumWithArtist
import java.util.Date
import kotlin.reflect.KClass

/**
 * Holds one RoomDatabase and three statement adapters for the Albums table. Every method borrows a
 * connection from that database and closes each statement it prepares in a finally block, so a
 * failing step or decode does not leave the statement open.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "ABSTRACT_METHOD_IN_NON_ABSTRACT_CLASS")
class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  /**
   * The database whose connections every query and write runs on; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole Album with INSERT OR REPLACE, so a row that collides with an existing key is
   * replaced instead of rejected; insert uses it.
   */
  private val __insertAdapterOfAlbum: EntityInsertAdapter<Album>
  /**
   * Deletes the single row matched by the Album's id.
   */
  private val __deleteAdapterOfAlbum: EntityDeleteOrUpdateAdapter<Album>
  /**
   * Rewrites all ten columns of the row whose _id equals the Album's id, and aborts the statement
   * on a constraint conflict.
   */
  private val __updateAdapterOfAlbum: EntityDeleteOrUpdateAdapter<Album>
  init {
    this.__db = __db
    this.__insertAdapterOfAlbum = object : EntityInsertAdapter<Album>() {
      // The ten placeholders follow column order, so bind must fill indexes 1 to 10 in this same
      // order or values land in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `Albums` (`_id`,`Name`,`SortName`,`DateAdded`,`ArtistId`,`ArtworkId`,`ArtworkLocalSearchDate`,`ArtworkOnlineSearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Each nullable field is checked and bound as NULL when absent. Dates pass through
      // Converters.dateToTimestamp, and a null result from it is also bound as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: Album) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        // Name, SortName and ArtistId are non-null properties, so they are bound without a null
        // check.
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.sortName)
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        statement.bindLong(5, entity.artistId)
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpArtworkId)
        }
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.artworkLocalSearchDate)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp_1)
        }
        val _tmp_2: Long? = Converters.dateToTimestamp(entity.artworkOnlineSearchDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        // Pinned is stored as an integer: true becomes 1, false becomes 0, and null stays NULL.
        val _tmp_3: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFlags)
        }
      }
    }
    this.__deleteAdapterOfAlbum = object : EntityDeleteOrUpdateAdapter<Album>() {
      // Only the key is bound, so the Album's other fields play no part in choosing the deleted
      // row.
      protected override fun createQuery(): String = "DELETE FROM `Albums` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Album) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
    this.__updateAdapterOfAlbum = object : EntityDeleteOrUpdateAdapter<Album>() {
      // The id appears twice: at index 1 as the new value of _id and at index 11 in the WHERE
      // clause, so the row is located by the same id it keeps.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Albums` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtistId` = ?,`ArtworkId` = ?,`ArtworkLocalSearchDate` = ?,`ArtworkOnlineSearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Album) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.sortName)
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        statement.bindLong(5, entity.artistId)
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpArtworkId)
        }
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.artworkLocalSearchDate)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp_1)
        }
        val _tmp_2: Long? = Converters.dateToTimestamp(entity.artworkOnlineSearchDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        val _tmp_3: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_3.toLong())
        }
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFlags)
        }
        // This second binding of the id fills the WHERE placeholder at index 11. With a null id,
        // _id = NULL is never true in SQL, so no row is updated.
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpId_1)
        }
      }
    }
  }

  /**
   * Runs a caller-built query and returns column 0 of each row as text. copyFrom captures the
   * query's SQL and arguments so the binding function can replay them onto the prepared statement.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    // The flags true, false request a read-only connection without a transaction.
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          // Arguments must be bound before the first step, or the placeholders run
                          // unbound.
                          _internalQuery.getBindingFunction().invoke(_result)
                          // Rows are read until step returns false, so an empty result gives an
                          // empty list.
                          buildList {
                            while (_result.step()) {
                              val _item: String
                              _item = _result.getText(0)
                              add(_item)
                            }
                          }
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

  /**
   * Returns a PagingSource over a caller-built query that yields AlbumInfo rows.
   * LimitOffsetPagingSource pages the query with LIMIT and OFFSET and watches the Albums table, so
   * the source is invalidated when that table changes.
   */
  public override fun getPagedAlbums(query: SupportSQLiteQuery): PagingSource<Int, AlbumInfo> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    // Wraps the SQL in a new RoomRawQuery whose binder delegates to the copied arguments, so the
    // paging source can bind them again on every page load.
    val _pagingQuery: RoomRawQuery = RoomRawQuery(_sql) { _statement ->
      _internalQuery.getBindingFunction().invoke(_statement)
    }
    return object : LimitOffsetPagingSource<AlbumInfo>(_pagingQuery, __db, "Albums") {
        /**
         * Called once per page with the query already limited and offset. It decodes rows by the
         * same rules as queryAlbums, but suspends instead of blocking.
         */
        protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount:
            Int): List<AlbumInfo> = performSuspending(__db, true, false, { _connection ->
            val _result: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
            limitOffsetQuery.getBindingFunction().invoke(_result)
            try {
              // Each index is looked up once per page rather than once per row. getColumnIndex
              // gives -1 when the result has no such column, and each branch below checks for
              // that.
              val _cursorIndexOfArtistName: Int = getColumnIndex(_result, "ArtistName")
              val _cursorIndexOfArtworkLocalPath: Int = getColumnIndex(_result,
                  "ArtworkLocalPath")
              val _cursorIndexOfArtworkVibrantColor: Int = getColumnIndex(_result, "ArtworkVibrantColor")
              val _cursorIndexOfArtworkDateModified: Int = getColumnIndex(_result, "ArtworkDateModified")
              val _cursorIndexOfMediaCount: Int = getColumnIndex(_result, "MediaCount")
              val _cursorIndexOfYear: Int = getColumnIndex(_result, "Year")
              val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_result, "MaxSourceType")
              val _cursorIndexOfId: Int = getColumnIndex(_result, "_id")
              val _cursorIndexOfName: Int = getColumnIndex(_result, "Name")
              val _cursorIndexOfSortName: Int = getColumnIndex(_result, "SortName")
              val _cursorIndexOfDateAdded: Int = getColumnIndex(_result, "DateAdded")
              val _cursorIndexOfArtistId: Int = getColumnIndex(_result, "ArtistId")
              val _cursorIndexOfArtworkId: Int = getColumnIndex(_result, "ArtworkId")
              val _cursorIndexOfArtworkLocalSearchDate: Int = getColumnIndex(_result,
                  "ArtworkLocalSearchDate")
              val _cursorIndexOfArtworkOnlineSearchDate: Int = getColumnIndex(_result,
                  "ArtworkOnlineSearchDate")
              val _cursorIndexOfPinned: Int = getColumnIndex(_result, "Pinned")
              val _cursorIndexOfFlags: Int = getColumnIndex(_result, "Flags")
              buildList {
                while (_result.step()) {
                  val _item: AlbumInfo
                  // A missing _id column and a NULL _id both give a null id.
                  val _tmpId: Long?
                  if (_cursorIndexOfId == -1 || _result.isNull(_cursorIndexOfId)) {
                    _tmpId = null
                  } else {
                    _tmpId = _result.getLong(_cursorIndexOfId)
                  }
                  val _tmpName: String
                  // Name and SortName are required, so a missing column stops the whole page load
                  // with IllegalStateException from error().
                  if (_cursorIndexOfName == -1) {
                    error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
                  } else {
                    _tmpName = _result.getText(_cursorIndexOfName)
                  }
                  val _tmpSortName: String
                  if (_cursorIndexOfSortName == -1) {
                    error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
                  } else {
                    _tmpSortName = _result.getText(_cursorIndexOfSortName)
                  }
                  // The DateAdded column must exist. A NULL value in it is still passed on to the
                  // converter.
                  val _tmpDateAdded: Long?
                  if (_cursorIndexOfDateAdded == -1) {
                    error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
                  } else {
                    if (_result.isNull(_cursorIndexOfDateAdded)) {
                      _tmpDateAdded = null
                    } else {
                      _tmpDateAdded = _result.getLong(_cursorIndexOfDateAdded)
                    }
                  }
                  val _tmp: Date?
                  _tmp = Converters.timestampToDate(_tmpDateAdded)
                  // Any null Date from the converter throws IllegalStateException here and ends
                  // the page load.
                  if (_tmp == null) {
                    error("Expected NON-NULL 'java.util.Date', but it was NULL.")
                  }
                  val _tmpArtistId: Long
                  // Without an ArtistId column the id defaults to 0 instead of null.
                  if (_cursorIndexOfArtistId == -1) {
                    _tmpArtistId = 0L
                  } else {
                    _tmpArtistId = _result.getLong(_cursorIndexOfArtistId)
                  }
                  val _tmpArtworkId: Long?
                  if (_cursorIndexOfArtworkId == -1 || _result.isNull(_cursorIndexOfArtworkId)) {
                    _tmpArtworkId = null
                  } else {
                    _tmpArtworkId = _result.getLong(_cursorIndexOfArtworkId)
                  }
                  // Unlike DateAdded, a missing column or a NULL value for either search date
                  // gives a null Date instead of an error.
                  val _tmp_1: Date?
                  if (_cursorIndexOfArtworkLocalSearchDate == -1) {
                    _tmp_1 = null
                  } else {
                    val _tmpArtworkLocalSearchDate: Long?
                    if (_result.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
                      _tmpArtworkLocalSearchDate = null
                    } else {
                      _tmpArtworkLocalSearchDate = _result.getLong(_cursorIndexOfArtworkLocalSearchDate)
                    }
                    _tmp_1 = Converters.timestampToDate(_tmpArtworkLocalSearchDate)
                  }
                  val _tmp_2: Date?
                  if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
                    _tmp_2 = null
                  } else {
                    val _tmpArtworkOnlineSearchDate: Long?
                    if (_result.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
                      _tmpArtworkOnlineSearchDate = null
                    } else {
                      _tmpArtworkOnlineSearchDate = _result.getLong(_cursorIndexOfArtworkOnlineSearchDate)
                    }
                    _tmp_2 = Converters.timestampToDate(_tmpArtworkOnlineSearchDate)
                  }
                  // Any nonzero stored integer reads back as true, so 1 or 2 give true and 0 gives
                  // false; NULL stays null.
                  val _tmpPinned: Boolean?
                  if (_cursorIndexOfPinned == -1) {
                    _tmpPinned = null
                  } else {
                    val _tmp_3: Int?
                    if (_result.isNull(_cursorIndexOfPinned)) {
                      _tmp_3 = null
                    } else {
                      _tmp_3 = _result.getLong(_cursorIndexOfPinned).toInt()
                    }
                    _tmpPinned = _tmp_3?.let { it != 0 }
                  }
                  val _tmpFlags: Long?
                  if (_cursorIndexOfFlags == -1 || _result.isNull(_cursorIndexOfFlags)) {
                    _tmpFlags = null
                  } else {
                    _tmpFlags = _result.getLong(_cursorIndexOfFlags)
                  }
                  val _tmpAlbum: Album
                  // Album is built positionally, so the argument order must match Album's
                  // constructor parameters.
                  _tmpAlbum =
                      Album(_tmpId,_tmpName,_tmpSortName,_tmp,_tmpArtistId,_tmpArtworkId,_tmp_1,_tmp_2,_tmpPinned,_tmpFlags)
                  // AlbumInfo starts empty and each optional column is copied only when present,
                  // so absent columns leave its defaults untouched.
                  _item = AlbumInfo()
                  if (_cursorIndexOfArtistName != -1) {
                    _item.artistName = if (_result.isNull(_cursorIndexOfArtistName)) null else _result.getText(_cursorIndexOfArtistName)
                  }
                  if (_cursorIndexOfArtworkLocalPath != -1) {
                    _item.artworkLocalPath = if (_result.isNull(_cursorIndexOfArtworkLocalPath)) null else _result.getText(_cursorIndexOfArtworkLocalPath)
                  }
                  if (_cursorIndexOfArtworkVibrantColor != -1) {
                    // The color is read as a 64-bit integer and narrowed with toInt, which keeps
                    // its low 32 bits.
                    _item.artworkVibrantColor = if (_result.isNull(_cursorIndexOfArtworkVibrantColor)) null else _result.getLong(_cursorIndexOfArtworkVibrantColor).toInt()
                  }
                  if (_cursorIndexOfArtworkDateModified != -1) {
                    _item.artworkDateModified = if (_result.isNull(_cursorIndexOfArtworkDateModified)) null else _result.getLong(_cursorIndexOfArtworkDateModified)
                  }
                  if (_cursorIndexOfMediaCount != -1) {
                    // MediaCount and MaxSourceType are read without a NULL check. SQLite returns 0
                    // when a NULL is read as an integer, so a NULL count becomes 0.
                    _item.trackCount = _result.getLong(_cursorIndexOfMediaCount).toInt()
                  }
                  if (_cursorIndexOfYear != -1) {
                    _item.year = if (_result.isNull(_cursorIndexOfYear)) null else _result.getLong(_cursorIndexOfYear).toInt()
                  }
                  if (_cursorIndexOfMaxSourceType != -1) {
                    _item.sourceType = _result.getLong(_cursorIndexOfMaxSourceType).toInt()
                  }
                  // The decoded Album is attached last, after the joined columns have been copied.
                  _item.album = _tmpAlbum
                  add(_item)
                }
              }
            } finally {
              _result.close()
            }
        })
      }
  }

    /**
     * Finds the id of the album whose Name equals name and whose ArtistId is the id of an artist
     * with that same name. If no artist matches, the subquery is NULL and ArtistId=NULL is never
     * true, so the result is null. If several artists match, SQLite compares against the first row
     * the subquery yields.
     */
    public override fun getDefaultAlbumId(name: String): Long? {
    val _sql: String = "SELECT Albums._id FROM Albums WHERE Albums.Name=? AND Albums.ArtistId=(SELECT Artists._id FROM Artists WHERE Artists.Name=?)"
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          // the same name fills both the album and the artist placeholder
                          var _argIndex: Int = 1
                          _result.bindText(_argIndex, name)
                          _argIndex = 2
                          _result.bindText(_argIndex, name)
                          // Only the first row is read, and further matches are ignored. No row
                          // and a NULL _id both return null.
                          val _tmpResult: Long?
                          if (_result.step()) {
                            val _tmp: Long?
                            if (_result.isNull(0)) {
                              _tmp = null
                            } else {
                              _tmp = _result.getLong(0)
                            }
                            _tmpResult = _tmp
                          } else {
                            _tmpResult = null
                          }
                          _tmpResult
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

    /**
     * Runs a caller-built query and returns column 0 of every row as a Long, in result order; an
     * empty result gives an empty list.
     */
    public override fun queryForItems(query: SupportSQLiteQuery): List<Long> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          _internalQuery.getBindingFunction().invoke(_result)
                          buildList {
                            while (_result.step()) {
                              val _item: Long
                              _item = _result.getLong(0)
                              add(_item)
                            }
                          }
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

    /**
     * Blocking counterpart of the page decoder in getPagedAlbums. It decodes the whole result of a
     * caller-built query into one list of AlbumInfo, using the same rules for missing and NULL
     * columns.
     */
    public override fun queryAlbums(query: SupportSQLiteQuery): List<AlbumInfo> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          _internalQuery.getBindingFunction().invoke(_result)
                          // Positions are resolved by name once, before the loop, because a raw
                          // query may select columns in any order or leave some out.
                          val _cursorIndexOfArtistName: Int = getColumnIndex(_result, "ArtistName")
                          val _cursorIndexOfArtworkLocalPath: Int = getColumnIndex(_result,
                              "ArtworkLocalPath")
                          val _cursorIndexOfArtworkVibrantColor: Int = getColumnIndex(_result,
                              "ArtworkVibrantColor")
                          val _cursorIndexOfArtworkDateModified: Int = getColumnIndex(_result,
                              "ArtworkDateModified")
                          val _cursorIndexOfMediaCount: Int = getColumnIndex(_result,
                              "MediaCount")
                          val _cursorIndexOfYear: Int = getColumnIndex(_result,
                              "Year")
                          val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_result,
                              "MaxSourceType")
                          val _cursorIndexOfId: Int = getColumnIndex(_result, "_id")
                          val _cursorIndexOfName: Int = getColumnIndex(_result, "Name")
                          val _cursorIndexOfSortName: Int = getColumnIndex(_result,
                              "SortName")
                          val _cursorIndexOfDateAdded: Int = getColumnIndex(_result,
                              "DateAdded")
                          val _cursorIndexOfArtistId: Int = getColumnIndex(_result,
                              "ArtistId")
                          val _cursorIndexOfArtworkId: Int = getColumnIndex(_result,
                              "ArtworkId")
                          val _cursorIndexOfArtworkLocalSearchDate: Int = getColumnIndex(_result,
                              "ArtworkLocalSearchDate")
                          val _cursorIndexOfArtworkOnlineSearchDate: Int =
                              getColumnIndex(_result, "ArtworkOnlineSearchDate")
                          val _cursorIndexOfPinned: Int = getColumnIndex(_result, "Pinned")
                          val _cursorIndexOfFlags: Int = getColumnIndex(_result, "Flags")
                          buildList {
                            while (_result.step()) {
                              val _item: AlbumInfo
                              val _tmpId: Long?
                              if (_cursorIndexOfId == -1 || _result.isNull(_cursorIndexOfId)) {
                                _tmpId = null
                              } else {
                                _tmpId = _result.getLong(_cursorIndexOfId)
                              }
                              val _tmpName: String
                              // A missing Name or SortName column aborts the whole call with
                              // IllegalStateException, and no partial list is returned.
                              if (_cursorIndexOfName == -1) {
                                error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
                              } else {
                                _tmpName = _result.getText(_cursorIndexOfName)
                              }
                              val _tmpSortName: String
                              if (_cursorIndexOfSortName == -1) {
                                error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
                              } else {
                                _tmpSortName = _result.getText(_cursorIndexOfSortName)
                              }
                              val _tmpDateAdded: Long?
                              if (_cursorIndexOfDateAdded == -1) {
                                error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
                              } else {
                                if (_result.isNull(_cursorIndexOfDateAdded)) {
                                  _tmpDateAdded = null
                                } else {
                                  _tmpDateAdded = _result.getLong(_cursorIndexOfDateAdded)
                                }
                              }
                              val _tmp: Date?
                              _tmp = Converters.timestampToDate(_tmpDateAdded)
                              // A DateAdded that converts to null throws here, so one such row
                              // fails the entire call.
                              if (_tmp == null) {
                                error("Expected NON-NULL 'java.util.Date', but it was NULL.")
                              }
                              val _tmpArtistId: Long
                              // Without an ArtistId column the id defaults to 0.
                              if (_cursorIndexOfArtistId == -1) {
                                _tmpArtistId = 0L
                              } else {
                                _tmpArtistId = _result.getLong(_cursorIndexOfArtistId)
                              }
                              val _tmpArtworkId: Long?
                              if (_cursorIndexOfArtworkId == -1 || _result.isNull(_cursorIndexOfArtworkId)) {
                                _tmpArtworkId = null
                              } else {
                                _tmpArtworkId = _result.getLong(_cursorIndexOfArtworkId)
                              }
                              // A missing column or a NULL value for either search date gives
                              // null.
                              val _tmp_1: Date?
                              if (_cursorIndexOfArtworkLocalSearchDate == -1) {
                                _tmp_1 = null
                              } else {
                                val _tmpArtworkLocalSearchDate: Long?
                                if (_result.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
                                  _tmpArtworkLocalSearchDate = null
                                } else {
                                  _tmpArtworkLocalSearchDate = _result.getLong(_cursorIndexOfArtworkLocalSearchDate)
                                }
                                _tmp_1 = Converters.timestampToDate(_tmpArtworkLocalSearchDate)
                              }
                              val _tmp_2: Date?
                              if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
                                _tmp_2 = null
                              } else {
                                val _tmpArtworkOnlineSearchDate: Long?
                                if (_result.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
                                  _tmpArtworkOnlineSearchDate = null
          } else {
          _tmpArtworkOnlineSearchDate =
          _result.getLong(_cursorIndexOfArtworkOnlineSearchDate)
          }
          _tmp_2 = Converters.timestampToDate(_tmpArtworkOnlineSearchDate)
          }
          // The stored integer maps to Boolean by a nonzero test, so 0 is false and any other
          // value is true.
          val _tmpPinned: Boolean?
          if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null
          } else {
          val _tmp_3: Int?
          if (_result.isNull(_cursorIndexOfPinned)) {
          _tmp_3 = null
          } else {
          _tmp_3 = _result.getLong(_cursorIndexOfPinned).toInt()
          }
          _tmpPinned = _tmp_3?.let { it != 0 }
          }
          // Flags is null when the column is absent or holds NULL.
          val _tmpFlags: Long?
          if (_cursorIndexOfFlags == -1 || _result.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null
          } else {
          _tmpFlags = _result.getLong(_cursorIndexOfFlags)
          }
                              val _tmpAlbum: Album
                              _tmpAlbum =
                                  Album(_tmpId,_tmpName,_tmpSortName,_tmp,_tmpArtistId,_tmpArtworkId,_tmp_1,_tmp_2,_tmpPinned,_tmpFlags)
                              _item = AlbumInfo()
                              if (_cursorIndexOfArtistName != -1) {
                                _item.artistName = if (_result.isNull(_cursorIndexOfArtistName)) null else _result.getText(_cursorIndexOfArtistName)
                              }
                              if (_cursorIndexOfArtworkLocalPath != -1) {
                                _item.artworkLocalPath = if (_result.isNull(_cursorIndexOfArtworkLocalPath)) null else _result.getText(_cursorIndexOfArtworkLocalPath)
                              }
                              if (_cursorIndexOfArtworkVibrantColor != -1) {
                                _item.artworkVibrantColor = if (_result.isNull(_cursorIndexOfArtworkVibrantColor)) null else _result.getLong(_cursorIndexOfArtworkVibrantColor).toInt()
                              }
                              if (_cursorIndexOfArtworkDateModified != -1) {
                                _item.artworkDateModified = if (_result.isNull(_cursorIndexOfArtworkDateModified)) null else _result.getLong(_cursorIndexOfArtworkDateModified)
                              }
                              if (_cursorIndexOfMediaCount != -1) {
                                // MediaCount feeds trackCount and MaxSourceType feeds sourceType.
                                // Neither is NULL-checked, so NULL reads as 0.
                                _item.trackCount = _result.getLong(_cursorIndexOfMediaCount).toInt()
                              }
                              if (_cursorIndexOfYear != -1) {
                                _item.year = if (_result.isNull(_cursorIndexOfYear)) null else _result.getLong(_cursorIndexOfYear).toInt()
                              }
                              if (_cursorIndexOfMaxSourceType != -1) {
                                _item.sourceType = _result.getLong(_cursorIndexOfMaxSourceType).toInt()
                              }
                              _item.album = _tmpAlbum
                              add(_item)
                            }
                          }
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

    /**
     * Stores pinned exactly as given, without mapping it to 1 or 0. The update runs writable
     * inside a transaction, and readers later treat any nonzero value as true.
     */
    public override fun setPinned(albumId: Long, pinned: Int) {
    val _sql: String = "UPDATE Albums SET Pinned=? WHERE _id=?"
    performBlocking(__db, false, true) { _connection ->
      val _result: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 takes the new Pinned value and placeholder 2 the album id, matching their
        // order in the SQL.
        _result.bindLong(_argIndex, pinned.toLong())
        _argIndex = 2
        _result.bindLong(_argIndex, albumId)
        // A single step runs the UPDATE. An unknown albumId changes no rows and raises no error.
        _result.step()
      } finally {
        _result.close()
      }
    }
  }

    /**
     * Clears the bits of mask in one album's Flags and returns the number of changed rows. For
     * example, Flags 7 (binary 111) with mask 5 (101) gives 7 & ~5 = 2 (010). A NULL Flags stays
     * NULL, because bitwise operations on NULL give NULL.
     */
    public override fun clearFlag(albumId: Long, mask: Long): Int {
    val _sql: String = "UPDATE Albums SET Flags = Flags & ~? WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      val _result: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _result.bindLong(_argIndex, mask)
        _argIndex = 2
        _result.bindLong(_argIndex, albumId)
        _result.step()
        // Read after step on the same connection, so it counts the rows of this UPDATE. That is 1
        // for an existing album even when none of the mask's bits were set, and 0 otherwise.
        getTotalChangedRows(_connection)
      } finally {
        _result.close()
      }
    }
  }

    /**
     * Sets the artwork id unconditionally and clears the bit with value 1 in Flags in the same
     * statement. For example, Flags 3 becomes 2 and Flags 2 stays 2.
     */
    public override fun updateArtwork(albumId: Long, artworkId: Long) {
    val _sql: String = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?"
    performBlocking(__db, false, true) { _connection ->
      val _result: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _result.bindLong(_argIndex, artworkId)
        _argIndex = 2
        _result.bindLong(_argIndex, albumId)
        _result.step()
      } finally {
        _result.close()
      }
    }
  }

    /**
     * Returns the ids of albums with any bit of mask set. In SQLite & binds tighter than !=, so
     * the test is (Flags & mask) != 0: mask 4 picks Flags 6 but not Flags 3. Rows whose Flags is
     * NULL never match, and a mask of 0 matches nothing.
     */
    public override fun getAlbumsByFlag(mask: Long): List<Long> {
    val _sql: String = "SELECT _id FROM Albums WHERE Flags & ? != 0"
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          var _argIndex: Int = 1
                          _result.bindLong(_argIndex, mask)
                          buildList {
                            while (_result.step()) {
                              val _item: Long
                              _item = _result.getLong(0)
                              add(_item)
                            }
                          }
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

    /**
     * Works like updateArtwork but only fills an album that has no artwork yet. When ArtworkId is
     * already set, the condition fails and neither ArtworkId nor Flags change.
     */
    public override fun updateArtworkId(albumId: Long, artworkId: Long) {
    val _sql: String = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=? AND ArtworkId IS NULL"
    performBlocking(__db, false, true) { _connection ->
      val _result: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _result.bindLong(_argIndex, artworkId)
        _argIndex = 2
        _result.bindLong(_argIndex, albumId)
        _result.step()
      } finally {
        _result.close()
      }
    }
  }

    /**
     * Reads one album's id, name and artist name through a LEFT OUTER JOIN, so an album without a
     * matching artist still returns a row with a null artist.
     */
    public override fun getAlbumWithArtist(id: Long): AlbumWithArtist {
    val _sql: String = "SELECT Albums._id, Albums.Name, Artists.Name AS Artist FROM Albums LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Albums._id=?"
    return performBlocking(
                      __db,
                      true,
                      false,
                      { _connection ->
                        val _result: SQLiteStatement = _connection.prepare(_sql)
                        try {
                          var _argIndex: Int = 1
                          _result.bindLong(_argIndex, id)
                          // These indexes are fixed because the SELECT lists the three columns in
                          // this order; reordering the SQL means changing them too.
                          val _cursorIndexOfId: Int = 0
                          val _cursorIndexOfName: Int = 1
                          val _cursorIndexOfArtist: Int = 2
                          val _tmpResult: AlbumWithArtist
                          if (_result.step()) {
                            val _tmpId: Long
                            _tmpId = _result.getLong(_cursorIndexOfId)
                            val _tmpName: String
                            _tmpName = _result.getText(_cursorIndexOfName)
                            val _tmpArtist: String?
                            if (_result.isNull(_cursorIndexOfArtist)) {
                              _tmpArtist = null
                            } else {
                              _tmpArtist = _result.getText(_cursorIndexOfArtist)
                            }
                            _tmpResult =
                                AlbumWithArtist(_tmpId,_tmpName,_tmpArtist)
                          } else {
                            // An unknown id throws IllegalStateException instead of returning
                            // null.
                            error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.AlbumWithArtist>.")
                          }
                          _tmpResult
                        } finally {
                          _result.close()
                        }
                    },
                  )
  }

  /**
   * Inserts or replaces the album inside a writable transaction and returns the row id from
   * insertAndReturnId. The !! throws NullPointerException for a null argument before the insert is
   * attempted.
   */
  public override fun insert(type: Album?): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAlbum.insertAndReturnId(_connection, type!!)
  }

  public companion object {
    /**
     * No converter instances are reported as required, because this class calls Converters
     * directly by name.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
