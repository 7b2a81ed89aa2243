/*
 * Implements ComposerDao on Room's connection API. Statement adapters store Composer rows, and raw
 * queries from the interface's companion are replayed on prepared statements and mapped into
 * ComposerInfo. dateAdded passes through Converters in both directions. pinned is stored as 1, 0
 * or NULL, and any nonzero value reads back as true. Paged results come from a
 * LimitOffsetPagingSource that reruns the same SQL per page in a suspending read-only block.
 * getComposerInfos maps the whole result with the same column rules. Writes block inside a
 * transaction on a writable connection.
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
import com.valreVel.db.models.Composer
import com.valreVel.db.models.ComposerInfo

import java.util.Date

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ComposerDao_Impl public constructor(
  __db: RoomDatabase,
) : ComposerDao {
  private val __db: RoomDatabase

  /**
   * Inserts all five columns and replaces any row that clashes on a key.
   */
  private val __insertAdapterOfComposer: EntityInsertAdapter<Composer>

  /**
   * Overwrites every column of the row whose _id matches, with the id bound again as parameter 6.
   */
  private val __updateAdapterOfComposer: EntityDeleteOrUpdateAdapter<Composer>

  private val __deleteAdapterOfComposer: EntityDeleteOrUpdateAdapter<Composer>
  init {
    this.__db = __db
    this.__insertAdapterOfComposer = object : EntityInsertAdapter<Composer>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Composers` (`_id`,`Name`,`SortName`,`DateAdded`,`Pinned`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Composer) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.sortName)
        // The timestamp from the converter is bound as NULL whenever it comes back null.
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        val _tmpPinned: Boolean? = entity.pinned
        // true is bound as 1 and false as 0. A null pinned stays SQL NULL, so the difference
        // between unset and false survives a round trip.
        val _tmpPinned_1: Int? = if (_tmpPinned == null) null else if (_tmpPinned) 1 else 0
        if (_tmpPinned_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpPinned_1.toLong())
        }
      }
    }
    this.__updateAdapterOfComposer = object : EntityDeleteOrUpdateAdapter<Composer>() {
      protected override fun createQuery(): String =
          "UPDATE OR REPLACE `Composers` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`Pinned` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Composer) {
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
        val _tmpPinned_1: Int? = if (_tmpPinned == null) null else if (_tmpPinned) 1 else 0
        if (_tmpPinned_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpPinned_1.toLong())
        }
        // This is the WHERE parameter, and a null id here matches no row.
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpId_1)
        }
      }
    }
    this.__deleteAdapterOfComposer = object : EntityDeleteOrUpdateAdapter<Composer>() {
      protected override fun createQuery(): String = "DELETE FROM `Composers` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Composer) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
  }

  /**
   * Binds the caller's arguments and collects column 0 of each row as text. use closes the
   * statement when the block ends or throws.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _tmpBinder: SQLiteStatement = _stmt
        _internalQuery.getBindingFunction().invoke(_tmpBinder)
        val _result: MutableList<String> = ArrayList<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Like queryForList, but reads column 0 as a Long.
   */
  public override fun queryForItems(query: SupportSQLiteQuery): List<Long> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _tmpBinder: SQLiteStatement = _stmt
        _internalQuery.getBindingFunction().invoke(_tmpBinder)
        val _result: MutableList<Long> = ArrayList<Long>()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Copies the SQL and arguments out of the support query. The new binder lambda replays them on
   * whatever statement each page load prepares.
   */
  public override fun getComposersPaged(query: SupportSQLiteQuery): PagingSource<Int,
      ComposerInfo> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _rawQuery: RoomRawQuery = RoomRawQuery(_internalQuery.sql) {
        _stmt ->
      _internalQuery.getBindingFunction().invoke(_stmt)
    }
    // Only writes to the Composers table invalidate this source. A change confined to Media or
    // Sources does not by itself refresh counts that are already loaded.
    return object : LimitOffsetPagingSource<ComposerInfo>(_rawQuery, __db, "Composers") {
      /**
       * Maps one page. The page query binds the original arguments together with the source's own
       * limit and offset.
       */
      protected override suspend fun convertRows(_limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ComposerInfo> = performSuspending(__db, true, false)
          { _connection ->
        val _sql: String = _limitOffsetQuery.sql
        _connection.prepare(_sql).use { _stmt ->
          val _tmpBinder: SQLiteStatement = _stmt
          _limitOffsetQuery.getBindingFunction().invoke(_tmpBinder)
          // Columns are found by name, and -1 means the column is absent from the result. Each
          // mapping below decides whether an absent column is allowed.
          val _cursorIndexOfAlbumCount: Int = getColumnIndex(_stmt, "AlbumCount")
          val _cursorIndexOfMediaCount: Int = getColumnIndex(_stmt, "MediaCount")
          val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_stmt, "MaxSourceType")
          val _cursorIndexOfId: Int = getColumnIndex(_stmt, "_id")
          val _cursorIndexOfName: Int = getColumnIndex(_stmt, "Name")
          val _cursorIndexOfSortName: Int = getColumnIndex(_stmt, "SortName")
          val _cursorIndexOfDateAdded: Int = getColumnIndex(_stmt, "DateAdded")
          val _cursorIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
          val _result: MutableList<ComposerInfo> = ArrayList<ComposerInfo>()
          while (_stmt.step()) {
            val _tmpInfo: Composer
            val _tmpId: Long?
            if (_cursorIndexOfId == -1 || _stmt.isNull(_cursorIndexOfId)) {
              _tmpId = null
            } else {
              _tmpId = _stmt.getLong(_cursorIndexOfId)
            }
            val _tmpName: String
            // Name and SortName are required columns, and the mapping throws if either is absent.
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
            val _tmpDateAdded: Date?
            val _tmp: Long?
            if (_cursorIndexOfDateAdded == -1) {
              // DateAdded is required. A NULL or unconvertible timestamp also throws, because the
              // check after the conversion rejects a null Date.
              error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
            } else {
              if (_stmt.isNull(_cursorIndexOfDateAdded)) {
                _tmp = null
              } else {
                _tmp = _stmt.getLong(_cursorIndexOfDateAdded)
              }
              _tmpDateAdded = Converters.timestampToDate(_tmp)
              if (_tmpDateAdded == null) {
                error("Expected NON-NULL 'java.util.Date', but it was NULL.")
              }
            }
            // Pinned is optional, so an absent column or a NULL value gives null. Otherwise any
            // nonzero value is true, so a stored 2 reads as true.
            val _tmpPinned: Boolean?
            if (_cursorIndexOfPinned != -1) {
              val _tmp_1: Int?
              if (_stmt.isNull(_cursorIndexOfPinned)) {
                _tmp_1 = null
              } else {
                _tmp_1 = _stmt.getLong(_cursorIndexOfPinned).toInt()
              }
              _tmpPinned = _tmp_1?.let { it != 0 }
            } else {
              _tmpPinned = null
            }
            _tmpInfo = Composer(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpPinned)
            // Each count is copied only when its column exists, otherwise ComposerInfo keeps its
            // defaults. MediaCount is stored in songCount.
            val _item: ComposerInfo = ComposerInfo()
            if (_cursorIndexOfAlbumCount != -1) {
              _item.albumCount = _stmt.getLong(_cursorIndexOfAlbumCount).toInt()
            }
            if (_cursorIndexOfMediaCount != -1) {
              _item.songCount = _stmt.getLong(_cursorIndexOfMediaCount).toInt()
            }
            if (_cursorIndexOfMaxSourceType != -1) {
              _item.sourceType = _stmt.getLong(_cursorIndexOfMaxSourceType).toInt()
            }
            _item.composer = _tmpInfo
            _result.add(_item)
          }
          _result
        }
      }
    }
  }

  /**
   * Stores pinned exactly as the Int given, with no narrowing to 0 or 1, and returns no
   * changed-row count.
   */
  public override fun setPinned(composerId: Long, pinned: Int): Unit =
      performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE Composers SET Pinned=? WHERE _id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // pinned fills the SET placeholder 1 and composerId fills the WHERE placeholder 2.
      _stmt.bindLong(_argIndex, pinned.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, composerId)
      _stmt.step()
    }
  }

  /**
   * Blocking counterpart of the paged mapping. It reads the whole result on a read-only connection
   * and applies the same rules, so a missing Name, SortName or DateAdded throws.
   */
  public override fun getComposerInfos(query: SupportSQLiteQuery): List<ComposerInfo> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _tmpBinder: SQLiteStatement = _stmt
        _internalQuery.getBindingFunction().invoke(_tmpBinder)
        val _cursorIndexOfAlbumCount: Int = getColumnIndex(_stmt, "AlbumCount")
        val _cursorIndexOfMediaCount: Int = getColumnIndex(_stmt, "MediaCount")
        val _cursorIndexOfMaxSourceType: Int = getColumnIndex(_stmt, "MaxSourceType")
        val _cursorIndexOfId: Int = getColumnIndex(_stmt, "_id")
        val _cursorIndexOfName: Int = getColumnIndex(_stmt, "Name")
        val _cursorIndexOfSortName: Int = getColumnIndex(_stmt, "SortName")
        val _cursorIndexOfDateAdded: Int = getColumnIndex(_stmt, "DateAdded")
        val _cursorIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        val _result: MutableList<ComposerInfo> = ArrayList<ComposerInfo>()
        while (_stmt.step()) {
          val _tmpInfo: Composer
          val _tmpId: Long?
          if (_cursorIndexOfId == -1 || _stmt.isNull(_cursorIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_cursorIndexOfId)
          }
          val _tmpName: String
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
          val _tmpDateAdded: Date?
          val _tmp: Long?
          if (_cursorIndexOfDateAdded == -1) {
            error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
          } else {
            if (_stmt.isNull(_cursorIndexOfDateAdded)) {
              _tmp = null
            } else {
              _tmp = _stmt.getLong(_cursorIndexOfDateAdded)
            }
            _tmpDateAdded = Converters.timestampToDate(_tmp)
            if (_tmpDateAdded == null) {
              error("Expected NON-NULL 'java.util.Date', but it was NULL.")
            }
          }
          val _tmpPinned: Boolean?
          if (_cursorIndexOfPinned != -1) {
            val _tmp_1: Int?
            if (_stmt.isNull(_cursorIndexOfPinned)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _stmt.getLong(_cursorIndexOfPinned).toInt()
            }
            _tmpPinned = _tmp_1?.let { it != 0 }
          } else {
            _tmpPinned = null
          }
          _tmpInfo = Composer(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpPinned)
          val _item: ComposerInfo = ComposerInfo()
          if (_cursorIndexOfAlbumCount != -1) {
            _item.albumCount = _stmt.getLong(_cursorIndexOfAlbumCount).toInt()
          }
          if (_cursorIndexOfMediaCount != -1) {
            _item.songCount = _stmt.getLong(_cursorIndexOfMediaCount).toInt()
          }
          if (_cursorIndexOfMaxSourceType != -1) {
            _item.sourceType = _stmt.getLong(_cursorIndexOfMaxSourceType).toInt()
          }
          _item.composer = _tmpInfo
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns the rowid that the INSERT OR REPLACE produced.
   */
  public override fun insert(type: Composer): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfComposer.insertAndReturnId(_connection, type)
  }

  public companion object {
    /**
     * Lists no converter classes, although the adapters and mappers call Converters directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
