/*
 * Maps rows of the SQLite table Genres to and from Genre and GenreInfo objects through Room. The
 * constructor builds statement adapters for insert-or-replace, delete by id and full-row update by
 * id. These adapters share one binding layout: id, name, sort name, a date stored as a timestamp
 * through Converters, and pinned as 0/1 or NULL. Queries supplied by the caller are copied into a
 * RoomRawQuery, run on a blocking read-only connection and read column by column. setPinned and
 * insert run in a write transaction, and the paging source applies the same row-to-GenreInfo
 * mapping on a suspending connection for each page.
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
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery

import com.valreVel.db.Converters
import com.valreVel.db.models.Genre
import com.valreVel.db.models.GenreInfo

import java.util.Date
import kotlin.reflect.KClass

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
class GenreDao_Impl(
  __db: RoomDatabase,
) : GenreDao {
  /**
   * Database handle shared by every query and adapter below; each statement is prepared on a
   * connection it hands out.
   */
  private val __db: RoomDatabase

  /**
   * Insert uses INSERT OR REPLACE, so a Genre whose _id already exists in the table replaces that
   * row instead of failing.
   */
  private val __insertAdapterOfGenre: EntityInsertAdapter<Genre>

  private val __deleteAdapterOfGenre: EntityDeleteOrUpdateAdapter<Genre>

  private val __updateAdapterOfGenre: EntityDeleteOrUpdateAdapter<Genre>
  init {
    this.__db = __db
    this.__insertAdapterOfGenre = object : EntityInsertAdapter<Genre>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Genres` (`_id`,`Name`,`SortName`,`DateAdded`,`Pinned`) VALUES (?,?,?,?,?)"

      // Parameters are bound in the order of the column list in the SQL; a null id is bound as
      // NULL, which leaves the key value to the table definition.
      protected override fun bind(statement: SQLiteStatement, entity: Genre) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.sortName)
        // Converters turns the Date into a Long timestamp; if that yields null, the column gets
        // NULL instead of a number.
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        // Pinned is stored as 0/1, or NULL when unset
        val _tmpPinned: Boolean? = entity.pinned
        val _tmp_1: Int? = if (_tmpPinned == null) null else if (_tmpPinned) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_1.toLong())
        }
      }
    }
    // Deletes match only on _id, so an entity with a null id binds NULL, and since `_id = NULL` is
    // never true in SQL, no row is deleted.
    this.__deleteAdapterOfGenre = object : EntityDeleteOrUpdateAdapter<Genre>() {
      protected override fun createQuery(): String = "DELETE FROM `Genres` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Genre) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
    // OR ABORT makes a constraint conflict abort this statement instead of replacing rows, unlike
    // the insert adapter above.
    this.__updateAdapterOfGenre = object : EntityDeleteOrUpdateAdapter<Genre>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Genres` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`Pinned` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Genre) {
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
        val _tmpPinned: Boolean? = entity.pinned
        val _tmp_1: Int? = if (_tmpPinned == null) null else if (_tmpPinned) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp_1.toLong())
        }
        // The id is bound a second time as parameter 6 for the WHERE clause, so the update only
        // targets the row whose _id equals the entity's own id.
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpId_1)
        }
      }
    }
  }

  /**
   * Runs any query built by the caller and returns column 0 of each row as text; the statement is
   * closed in finally even if binding or stepping throws.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // The two flags request a read-only connection and no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        // Each step() that returns true yields one row, so an empty result gives an empty list.
        buildList<String> {
          while (_stmt.step()) {
            val _item: String
            _item = _stmt.getText(0)
            add(_item)
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Follows the same flow as queryForList but reads column 0 as a Long; for example, a query
   * selecting three ids gives a list of three Longs.
   */
  public override fun queryForItems(query: SupportSQLiteQuery): List<Long> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList<Long> {
          while (_stmt.step()) {
            val _item: Long
            _item = _stmt.getLong(0)
            add(_item)
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the pinned integer exactly as given; readers later treat any nonzero value as true. An
   * id with no matching row changes nothing.
   */
  public override fun setPinned(genreId: Long, pinned: Int) {
    val _sql: String = "UPDATE Genres SET Pinned=? WHERE _id=?"
    // Runs on a writable connection inside a transaction.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pinned.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, genreId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Columns are looked up by name, so the caller's SELECT may list them in any order;
   * getColumnIndex returns -1 for a column the result lacks.
   */
  public override fun getGenreInfos(query: SupportSQLiteQuery): List<GenreInfo> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _cursorIndexOfArtistCount: Int = getColumnIndex(_stmt, "ArtistCount")
        val _cursorIndexOfAlbumCount: Int = getColumnIndex(_stmt, "AlbumCount")
        val _cursorIndexOfMediaCount: Int = getColumnIndex(_stmt, "MediaCount")
        val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_stmt, "MaxSourceType")
        val _cursorIndexOfId: Int = getColumnIndex(_stmt, "_id")
        val _cursorIndexOfName: Int = getColumnIndex(_stmt, "Name")
        val _cursorIndexOfSortName: Int = getColumnIndex(_stmt, "SortName")
        val _cursorIndexOfDateAdded: Int = getColumnIndex(_stmt, "DateAdded")
        val _cursorIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        buildList<GenreInfo> {
          while (_stmt.step()) {
            val _item: GenreInfo
            val _tmpGenre: Genre
            val _tmpId: Long?
            if (_cursorIndexOfId == -1 || _stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null
            } else {
              _tmpId = _stmt.getLong(_cursorIndexOfId)
            }
            val _tmpName: String
            // Name and SortName must be present in the result; a query that omits either fails
            // with IllegalStateException on its first row.
            if (_cursorIndexOfName == -1) {
              error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
            } else {
              _tmpName = _stmt.getText(_cursorIndexOfName)
            }
            val _tmpSortName: String
            if (_cursorIndexOfSortName == -1) {
              error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
            } else {
              _tmpSortName = _stmt.getText(_cursorIndexOfSortName)
            }
            val _tmpDateAdded: Date
            val _tmp: Long?
            if (_cursorIndexOfDateAdded == -1) {
              error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
            } else {
              if (_stmt.isNull(_cursorIndexOfDateAdded)) {
                _tmp = null
              } else {
                _tmp = _stmt.getLong(_cursorIndexOfDateAdded)
              }
              val _converted: Date? = Converters.timestampToDate(_tmp)
              if (_converted == null) {
                error("Expected NON-NULL 'java.util.Date', but it was NULL.")
              } else {
                _tmpDateAdded = _converted
              }
            }
            // Pinned reads back as three states: an absent column or NULL gives null, 0 gives
            // false, and any other value, such as 1 or 5, gives true.
            val _tmpPinned: Boolean?
            if (_cursorIndexOfPinned == -1) {
              _tmpPinned = null
            } else {
              val _tmp_1: Int?
              if (_stmt.isNull(_cursorIndexOfPinned)) {
                _tmp_1 = null
              } else {
                _tmp_1 = _stmt.getLong(_cursorIndexOfPinned).toInt()
              }
              _tmpPinned = _tmp_1?.let { it != 0 }
            }
            _tmpGenre = Genre(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpPinned)
            // The count columns are optional aggregates; when a query leaves one out, the
            // GenreInfo keeps its own default for that field.
            _item = GenreInfo()
            if (_cursorIndexOfArtistCount != -1) {
              val _tmpArtistCount: Int
              // No isNull check is made here, so a NULL count is read through getLong, which
              // SQLite reports as 0.
              _tmpArtistCount = _stmt.getLong(_cursorIndexOfArtistCount).toInt()
              _item.artistCount = _tmpArtistCount
            }
            if (_cursorIndexOfAlbumCount != -1) {
              val _tmpAlbumCount: Int
              _tmpAlbumCount = _stmt.getLong(_cursorIndexOfAlbumCount).toInt()
              _item.albumCount = _tmpAlbumCount
            }
            // MediaCount fills songCount and MaxSourceType fills sourceType, so queries must use
            // these column aliases for the values to arrive.
            if (_cursorIndexOfMediaCount != -1) {
              val _tmpMediaCount: Int
              _tmpMediaCount = _stmt.getLong(_cursorIndexOfMediaCount).toInt()
              _item.songCount = _tmpMediaCount
            }
            if (_cursorIndexOfMaxSourceType != -1) {
              val _tmpMaxSourceType: Int
              _tmpMaxSourceType = _stmt.getLong(_cursorIndexOfMaxSourceType).toInt()
              _item.sourceType = _tmpMaxSourceType
            }
            // The Genre is attached last, after the optional counts, so each GenreInfo carries
            // both the aggregate values and the full genre row.
            _item.genre = _tmpGenre
            add(_item)
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Wraps the caller's SQL and its bindings in a new RoomRawQuery, which LimitOffsetPagingSource
   * extends with LIMIT and OFFSET for each page; "Genres" is the table whose changes invalidate
   * the source.
   */
  public override fun getGenrePagingSource(query: SupportSQLiteQuery): PagingSource<Int, GenreInfo> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    val _statement: RoomRawQuery = RoomRawQuery(_sql, fun(_stmt: SQLiteStatement) {
      _rawQuery.getBindingFunction().invoke(_stmt)
    })
    return object : LimitOffsetPagingSource<GenreInfo>(_statement, __db, "Genres") {
      // Called once per page with the limited query; it reads rows on a suspending read-only
      // connection and maps each one as getGenreInfos does, so a change to one mapping must be
      // repeated in the other.
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<GenreInfo> = performSuspending(__db,
          true, false) { _connection ->
        val _sql_1: String = limitOffsetQuery.sql
        val _stmt_1: SQLiteStatement = _connection.prepare(_sql_1)
        limitOffsetQuery.getBindingFunction().invoke(_stmt_1)
        try {
          val _cursorIndexOfArtistCount: Int = getColumnIndex(_stmt_1, "ArtistCount")
          val _cursorIndexOfAlbumCount: Int = getColumnIndex(_stmt_1, "AlbumCount")
          val _cursorIndexOfMediaCount: Int = getColumnIndex(_stmt_1, "MediaCount")
          val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_stmt_1, "MaxSourceType")
          val _cursorIndexOfId: Int = getColumnIndex(_stmt_1, "_id")
          val _cursorIndexOfName: Int = getColumnIndex(_stmt_1, "Name")
          val _cursorIndexOfSortName: Int = getColumnIndex(_stmt_1, "SortName")
          val _cursorIndexOfDateAdded: Int = getColumnIndex(_stmt_1, "DateAdded")
          val _cursorIndexOfPinned: Int = getColumnIndex(_stmt_1, "Pinned")
          buildList<GenreInfo> {
            while (_stmt_1.step()) {
              val _item: GenreInfo
              val _tmpGenre: Genre
              val _tmpId: Long?
              if (_cursorIndexOfId == -1 || _stmt_1.isNull(_cursorIndexOfId)) {
                _tmpId = null
              } else {
                _tmpId = _stmt_1.getLong(_cursorIndexOfId)
              }
              val _tmpName: String
              if (_cursorIndexOfName == -1) {
                error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
              } else {
                _tmpName = _stmt_1.getText(_cursorIndexOfName)
              }
              val _tmpSortName: String
              if (_cursorIndexOfSortName == -1) {
                error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
              } else {
                _tmpSortName = _stmt_1.getText(_cursorIndexOfSortName)
              }
              val _tmpDateAdded: Date
              val _tmp: Long?
              if (_cursorIndexOfDateAdded == -1) {
                error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
              } else {
                if (_stmt_1.isNull(_cursorIndexOfDateAdded)) {
                  _tmp = null
                } else {
                  _tmp = _stmt_1.getLong(_cursorIndexOfDateAdded)
                }
                val _converted: Date? = Converters.timestampToDate(_tmp)
                if (_converted == null) {
                  error("Expected NON-NULL 'java.util.Date', but it was NULL.")
                } else {
                  _tmpDateAdded = _converted
                }
              }
              // Tri-state pinned decoding, identical to the non-paged path: absent or NULL gives
              // null, and nonzero gives true.
              val _tmpPinned: Boolean?
              if (_cursorIndexOfPinned == -1) {
                _tmpPinned = null
              } else {
                val _tmp_1: Int?
                if (_stmt_1.isNull(_cursorIndexOfPinned)) {
                  _tmp_1 = null
                } else {
                  _tmp_1 = _stmt_1.getLong(_cursorIndexOfPinned).toInt()
                }
                _tmpPinned = _tmp_1?.let { it != 0 }
              }
              _tmpGenre = Genre(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpPinned)
              _item = GenreInfo()
              if (_cursorIndexOfArtistCount != -1) {
                val _tmpArtistCount: Int
                _tmpArtistCount = _stmt_1.getLong(_cursorIndexOfArtistCount).toInt()
                _item.artistCount = _tmpArtistCount
              }
              if (_cursorIndexOfAlbumCount != -1) {
                val _tmpAlbumCount: Int
                _tmpAlbumCount = _stmt_1.getLong(_cursorIndexOfAlbumCount).toInt()
                _item.albumCount = _tmpAlbumCount
              }
              if (_cursorIndexOfMediaCount != -1) {
                val _tmpMediaCount: Int
                _tmpMediaCount = _stmt_1.getLong(_cursorIndexOfMediaCount).toInt()
                _item.songCount = _tmpMediaCount
              }
              if (_cursorIndexOfMaxSourceType != -1) {
                val _tmpMaxSourceType: Int
                _tmpMaxSourceType = _stmt_1.getLong(_cursorIndexOfMaxSourceType).toInt()
                _item.sourceType = _tmpMaxSourceType
              }
              _item.genre = _tmpGenre
              add(_item)
            }
          }
        } finally {
          _stmt_1.close()
        }
      }
    }
  }

  /**
   * Inserts or replaces inside a write transaction and returns the row id from insertAndReturnId;
   * with REPLACE, inserting a Genre whose id already exists replaces that row and returns the same
   * id.
   */
  public override fun insert(type: Genre): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfGenre.insertAndReturnId(_connection, type)
  }

  public companion object {
    // No type converters are required by this DAO
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
