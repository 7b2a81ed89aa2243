/*
 * Runs the CollectionDao operations against a Room database for the Collections table. Writes go
 * through three entity adapters built once in the constructor or through fixed UPDATE statements,
 * and reads use fixed SQL or a query supplied by the caller. Each public method passes a lambda to
 * performBlocking, performSuspending or the invalidation tracker, which supplies the
 * SQLiteConnection. The companion's helpers then prepare a statement, bind arguments, step through
 * rows into model objects and close the statement in a finally block. Dates pass through
 * Converters as Long timestamps, and the nullable Boolean pinned is stored as 1, 0 or NULL.
 */
package com.valreVel.db.dao

import androidx.lifecycle.LiveData
import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.Converters
import com.valreVel.db.models.Collection
import com.valreVel.db.models.CollectionInfo
import com.valreVel.db.models.CollectionWithArtwork
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class CollectionDao_Impl(
  __db: RoomDatabase,
) : CollectionDao {
  /**
   * The database that every query, write and LiveData in this class runs against or observes.
   */
  private val __db: RoomDatabase

  /**
   * Writes with INSERT OR REPLACE, so a row that conflicts on a key is replaced rather than
   * failing the insert.
   */
  private val insertAdapter: EntityInsertAdapter<Collection>

  /**
   * Matches rows by _id only. An entity with a null id binds NULL, and `_id = NULL` is never true
   * in SQL, so no row is deleted.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<Collection>

  /**
   * Rewrites every column of the row whose _id equals the entity's id. OR ABORT makes a constraint
   * violation abort the statement and raise an error.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<Collection>

  init {
    this.__db = __db
    this.insertAdapter = object : EntityInsertAdapter<Collection>() {
      // The column order here fixes the bind indexes 1 to 9 used in bind below, so the two must
      // change together.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Collections` (`_id`,`RemoteId`,`Name`,`SortName`,`Type`,`ArtworkId`,`DateAdded`,`DateModified`,`Pinned`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Collection) {
        val id: Long? = entity.id
        if (id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, id)
        }
        val remoteId: String? = entity.remoteId
        if (remoteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, remoteId)
        }
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.sortName)
        statement.bindLong(5, entity.type.toLong())
        val artworkId: Long? = entity.artworkId
        if (artworkId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, artworkId)
        }
        // Converters.dateToTimestamp returns a nullable Long, and a null result is stored as SQL
        // NULL.
        val tmpDateAdded: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (tmpDateAdded == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, tmpDateAdded)
        }
        val tmpDateModified: Long? = Converters.dateToTimestamp(entity.dateModified)
        if (tmpDateModified == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, tmpDateModified)
        }
        // Keeps three states: true becomes 1, false becomes 0 and null stays NULL. The readers
        // below map any nonzero value back to true.
        val tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (tmpPinned == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, tmpPinned.toLong())
        }
      }
    }
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<Collection>() {
      protected override fun createQuery(): String = "DELETE FROM `Collections` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Collection) {
        val id: Long? = entity.id
        if (id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, id)
        }
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<Collection>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Collections` SET `_id` = ?,`RemoteId` = ?,`Name` = ?,`SortName` = ?,`Type` = ?,`ArtworkId` = ?,`DateAdded` = ?,`DateModified` = ?,`Pinned` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Collection) {
        val id: Long? = entity.id
        if (id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, id)
        }
        val remoteId: String? = entity.remoteId
        if (remoteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, remoteId)
        }
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.sortName)
        statement.bindLong(5, entity.type.toLong())
        val artworkId: Long? = entity.artworkId
        if (artworkId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, artworkId)
        }
        val tmpDateAdded: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (tmpDateAdded == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, tmpDateAdded)
        }
        val tmpDateModified: Long? = Converters.dateToTimestamp(entity.dateModified)
        if (tmpDateModified == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, tmpDateModified)
        }
        val tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (tmpPinned == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, tmpPinned.toLong())
        }
        // The tenth parameter feeds the WHERE clause and uses the same id as column 1, so this
        // update never changes a row's key.
        if (id == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, id)
        }
      }
    }
  }

  /**
   * Copies the caller's SupportSQLiteQuery into a RoomRawQuery and runs it read-only, outside a
   * transaction. The first column of each row is returned as text.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _roomRawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      queryRawNames(_connection, _roomRawQuery)
    }
  }

  /**
   * Runs inside a write transaction and returns the changed-row count from getTotalChangedRows,
   * which is 0 when no collection has that id. A null artworkId clears the link.
   */
  public override fun updateArtworkId(collectionId: Long, artworkId: Long?): Int {
    val _sql: String = "UPDATE Collections SET ArtworkId=? WHERE _id=?"
    return performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      updateArtworkId(_sql, artworkId, collectionId, _connection)
    }
  }

  /**
   * The integer is stored exactly as given. A value such as 2 is not reduced to 1, and the readers
   * later treat it as true.
   */
  public override fun updatePinned(collectionId: Long, pinned: Int) {
    val _sql: String = "UPDATE Collections SET Pinned=? WHERE _id=?"
    performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
      updatePinned(_sql, pinned, collectionId, _connection)
    }
  }

  /**
   * Wraps the caller's query in a LimitOffsetPagingSource that watches only the Collections table.
   * Changes to other tables the query joins do not invalidate loaded pages.
   */
  public override fun queryPagingSource(query: SupportSQLiteQuery): PagingSource<Int,
      CollectionInfo> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // Builds a new RoomRawQuery with the same SQL whose binder replays the original arguments
    // through bindRawQuery, so the caller's parameters survive when the paging source adds limit
    // and offset.
    return object : LimitOffsetPagingSource<CollectionInfo>(
      RoomRawQuery(_sql) { statement ->
        bindRawQuery(_rawQuery, statement)
      },
      __db,
      "Collections"
    ) {
      protected override suspend fun convertRows(
        limitOffsetQuery: RoomRawQuery,
        itemCount: Int,
      ): List<CollectionInfo> = performSuspending(db = __db, isReadOnly = true, inTransaction =
          false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The arguments must be bound before the first step, or the query runs with unbound
        // parameters.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<CollectionInfo> = mutableListOf()
        try {
          // getColumnIndex returns -1 for a column missing from the result set. Optional columns
          // then fall back to null or 0, but a missing Name, SortName, DateAdded or DateModified
          // fails the check below. For example, "SELECT _id, Name FROM Collections" throws
          // IllegalStateException at the SortName check.
          val _columnIndexOfArtworkLocalPath: Int = getColumnIndex(_stmt, "ArtworkLocalPath")
          val _columnIndexOfArtworkDateModified: Int = getColumnIndex(_stmt, "ArtworkDateModified")
          val _columnIndexOf_id: Int = getColumnIndex(_stmt, "_id")
          val _columnIndexOfRemoteId: Int = getColumnIndex(_stmt, "RemoteId")
          val _columnIndexOfName: Int = getColumnIndex(_stmt, "Name")
          val _columnIndexOfSortName: Int = getColumnIndex(_stmt, "SortName")
          val _columnIndexOfType: Int = getColumnIndex(_stmt, "Type")
          val _columnIndexOfArtworkId: Int = getColumnIndex(_stmt, "ArtworkId")
          val _columnIndexOfDateAdded: Int = getColumnIndex(_stmt, "DateAdded")
          val _columnIndexOfDateModified: Int = getColumnIndex(_stmt, "DateModified")
          val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
          while (_stmt.step()) {
            val _tmpId: Long?
            if (_columnIndexOf_id == -1 || _stmt.isNull(_columnIndexOf_id)) {
              _tmpId = null
            } else {
              _tmpId = _stmt.getLong(_columnIndexOf_id)
            }
            val _tmpRemoteId: String?
            if (_columnIndexOfRemoteId == -1 || _stmt.isNull(_columnIndexOfRemoteId)) {
              _tmpRemoteId = null
            } else {
              _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
            }
            val _tmpName: String
            check(_columnIndexOfName != -1) { "Missing value for a NON-NULL column 'Name', found NULL value instead." }
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpSortName: String
            check(_columnIndexOfSortName != -1) { "Missing value for a NON-NULL column 'SortName', found NULL value instead." }
            _tmpSortName = _stmt.getText(_columnIndexOfSortName)
            val _tmpType: Int
            // Without a Type column the collection gets type 0 instead of failing.
            if (_columnIndexOfType == -1) {
              _tmpType = 0
            } else {
              _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
            }
            val _tmpArtworkId: Long?
            if (_columnIndexOfArtworkId == -1 || _stmt.isNull(_columnIndexOfArtworkId)) {
              _tmpArtworkId = null
            } else {
              _tmpArtworkId = _stmt.getLong(_columnIndexOfArtworkId)
            }
            val _tmpDateAdded: Date
            val _tmp: Long?
            check(_columnIndexOfDateAdded != -1) { "Missing value for a NON-NULL column 'DateAdded', found NULL value instead." }
            // A NULL DateAdded is passed to Converters.timestampToDate. If that yields null,
            // error() throws IllegalStateException and the page load fails.
            if (_stmt.isNull(_columnIndexOfDateAdded)) {
              _tmp = null
            } else {
              _tmp = _stmt.getLong(_columnIndexOfDateAdded)
            }
            val _tmp_1: Date? = Converters.timestampToDate(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.util.Date', but it was NULL.")
            } else {
              _tmpDateAdded = _tmp_1
            }
            val _tmpDateModified: Date
            val _tmp_2: Long?
            check(_columnIndexOfDateModified != -1) { "Missing value for a NON-NULL column 'DateModified', found NULL value instead." }
            if (_stmt.isNull(_columnIndexOfDateModified)) {
              _tmp_2 = null
            } else {
              _tmp_2 = _stmt.getLong(_columnIndexOfDateModified)
            }
            val _tmp_3: Date? = Converters.timestampToDate(_tmp_2)
            if (_tmp_3 == null) {
              error("Expected NON-NULL 'java.util.Date', but it was NULL.")
            } else {
              _tmpDateModified = _tmp_3
            }
            // Pinned becomes null when the column is missing or NULL. Otherwise any nonzero value
            // becomes true, so 2 reads as true and 0 reads as false.
            val _tmpPinned: Boolean?
            if (_columnIndexOfPinned == -1) {
              _tmpPinned = null
            } else {
              val _tmp_4: Int?
              if (_stmt.isNull(_columnIndexOfPinned)) {
                _tmp_4 = null
              } else {
                _tmp_4 = _stmt.getLong(_columnIndexOfPinned).toInt()
              }
              _tmpPinned = _tmp_4?.let { it != 0 }
            }
            val _tmpCollection: Collection = Collection(_tmpId, _tmpRemoteId, _tmpName, _tmpSortName,
                _tmpType, _tmpArtworkId, _tmpDateAdded, _tmpDateModified, _tmpPinned)
            // The two artwork fields are set only when the query selects columns with these exact
            // alias names. Otherwise they keep the defaults of CollectionInfo.
            val _item: CollectionInfo = CollectionInfo()
            if (_columnIndexOfArtworkLocalPath != -1) {
              if (_stmt.isNull(_columnIndexOfArtworkLocalPath)) {
                _item.artworkLocalPath = null
              } else {
                _item.artworkLocalPath = _stmt.getText(_columnIndexOfArtworkLocalPath)
              }
            }
            if (_columnIndexOfArtworkDateModified != -1) {
              if (_stmt.isNull(_columnIndexOfArtworkDateModified)) {
                _item.artworkDateModified = null
              } else {
                _item.artworkDateModified = _stmt.getLong(_columnIndexOfArtworkDateModified)
              }
            }
            _item.collection = _tmpCollection
            _result.add(_item)
          }
        } finally {
          // Closing in finally releases the statement even when a check or error throws partway
          // through a row, and that failure discards the whole page.
          _stmt.close()
        }
        _result
      }
    }
  }

  /**
   * There is no ORDER BY, so names come back in whatever order SQLite produces. Each name is read
   * as non-null text.
   */
  public override fun getCollectionNames(): List<String> {
    val _sql: String = "SELECT Name FROM Collections"
    return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      queryNames(_sql, _connection)
    }
  }

  /**
   * Maps rows with the same column rules as the paging path, but loads the whole result in one
   * call on the calling thread.
   */
  public override fun queryCollections(query: SupportSQLiteQuery): List<CollectionInfo> {
    val _roomRawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      queryCollectionInfos(_connection, _roomRawQuery)
    }
  }

  /**
   * Returns the ids of collections that have no linked artwork.
   */
  public override fun getAllWithoutArtwork(): List<Long> {
    val _sql: String = "SELECT _id FROM Collections WHERE ArtworkId IS NULL"
    return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      queryIds(_sql, _connection)
    }
  }

  /**
   * Adds one placeholder per id. For example, three ids give "IN (?,?,?)". The LEFT OUTER JOIN
   * keeps collections without artwork and gives them a null path, and ids with no matching
   * collection produce no row.
   */
  public override fun getByIds(collectionIds: LongArray): List<CollectionWithArtwork> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT Collections._id, Collections.ArtworkId, Artwork.LocalPath AS ArtworkLocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id")
    _stringBuilder.append(" WHERE Collections._id IN (")
    val _inputSize: Int = collectionIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      queryArtworkByIds(_sql, collectionIds, _connection)
    }
  }

  /**
   * The LiveData recomputes whenever Collections or Artwork changes. It holds null when the
   * collection does not exist, has no artwork, or its artwork has a NULL LocalPath.
   */
  public override fun observeArtworkPath(collectionId: Long): LiveData<String?> {
    val _sql: String = "SELECT Artwork.LocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id=?"
    return __db.invalidationTracker.createLiveData(
      tableNames = arrayOf("Collections", "Artwork"),
      inTransaction = false,
      computeFunction = { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, collectionId)
          val _result: String?
          if (_stmt.step()) {
            if (_stmt.isNull(0)) {
              _result = null
            } else {
              _result = _stmt.getText(0)
            }
          } else {
            _result = null
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    )
  }

  /**
   * Runs in a write transaction and returns the new row id. Under REPLACE semantics, a row that
   * conflicts on a key is deleted first and the new row gets the returned id.
   */
  public override fun insert(type: Collection): Long = performBlocking(__db, false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, type)
  }

  /**
   * Reads only the first column of each row as a Long, so the caller's query must select the ids
   * first.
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
            add(_stmt.getLong(0))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because this DAO calls Converters through static functions, so Room
     * needs no converter instances for it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = kotlin.collections.emptyList()

    /**
     * Reads column 0 of each row as non-null text. It serves getCollectionNames.
     */
    private fun queryNames(_query: String, connection: SQLiteConnection): List<String> {
      val _stmt: SQLiteStatement = connection.prepare(_query)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Shared by queryCollections. It binds the caller's arguments, resolves column indexes once
     * before the loop, then builds a Collection and wraps it in a CollectionInfo for each row.
     */
    private fun queryCollectionInfos(connection: SQLiteConnection, query: RoomRawQuery):
        List<CollectionInfo> {
      val _stmt: SQLiteStatement = connection.prepare(query.sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<CollectionInfo> = mutableListOf()
        val _columnIndexOfArtworkLocalPath: Int = getColumnIndex(_stmt, "ArtworkLocalPath")
        val _columnIndexOfArtworkDateModified: Int = getColumnIndex(_stmt, "ArtworkDateModified")
        val _columnIndexOf_id: Int = getColumnIndex(_stmt, "_id")
        val _columnIndexOfRemoteId: Int = getColumnIndex(_stmt, "RemoteId")
        val _columnIndexOfName: Int = getColumnIndex(_stmt, "Name")
        val _columnIndexOfSortName: Int = getColumnIndex(_stmt, "SortName")
        val _columnIndexOfType: Int = getColumnIndex(_stmt, "Type")
        val _columnIndexOfArtworkId: Int = getColumnIndex(_stmt, "ArtworkId")
        val _columnIndexOfDateAdded: Int = getColumnIndex(_stmt, "DateAdded")
        val _columnIndexOfDateModified: Int = getColumnIndex(_stmt, "DateModified")
        val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
        while (_stmt.step()) {
          val _tmpCollection: Collection
          val _tmpId: Long?
          if (_columnIndexOf_id == -1 || _stmt.isNull(_columnIndexOf_id)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOf_id)
          }
          val _tmpRemoteId: String?
          if (_columnIndexOfRemoteId == -1 || _stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpName: String
          check(_columnIndexOfName != -1) { "Missing value for a NON-NULL column 'Name', found NULL value instead." }
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortName: String
          check(_columnIndexOfSortName != -1) { "Missing value for a NON-NULL column 'SortName', found NULL value instead." }
          _tmpSortName = _stmt.getText(_columnIndexOfSortName)
          val _tmpType: Int
          if (_columnIndexOfType == -1) {
            _tmpType = 0
          } else {
            _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          }
          val _tmpArtworkId: Long?
          if (_columnIndexOfArtworkId == -1 || _stmt.isNull(_columnIndexOfArtworkId)) {
            _tmpArtworkId = null
          } else {
            _tmpArtworkId = _stmt.getLong(_columnIndexOfArtworkId)
          }
          val _tmpDateAdded: Date
          val _tmp: Long?
          check(_columnIndexOfDateAdded != -1) { "Missing value for a NON-NULL column 'DateAdded', found NULL value instead." }
          if (_stmt.isNull(_columnIndexOfDateAdded)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDateAdded)
          }
          val _tmp_1: Date? = Converters.timestampToDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDateAdded = _tmp_1
          }
          val _tmpDateModified: Date
          val _tmp_2: Long?
          check(_columnIndexOfDateModified != -1) { "Missing value for a NON-NULL column 'DateModified', found NULL value instead." }
          if (_stmt.isNull(_columnIndexOfDateModified)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfDateModified)
          }
          val _tmp_3: Date? = Converters.timestampToDate(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDateModified = _tmp_3
          }
          val _tmpPinned: Boolean?
          if (_columnIndexOfPinned == -1) {
            _tmpPinned = null
          } else {
            val _tmp_4: Int?
            if (_stmt.isNull(_columnIndexOfPinned)) {
              _tmp_4 = null
            } else {
              _tmp_4 = _stmt.getLong(_columnIndexOfPinned).toInt()
            }
            _tmpPinned = _tmp_4?.let { it != 0 }
          }
          _tmpCollection = Collection(_tmpId, _tmpRemoteId, _tmpName, _tmpSortName, _tmpType,
              _tmpArtworkId, _tmpDateAdded, _tmpDateModified, _tmpPinned)
          val _item: CollectionInfo = CollectionInfo()
          if (_columnIndexOfArtworkLocalPath != -1) {
            if (_stmt.isNull(_columnIndexOfArtworkLocalPath)) {
              _item.artworkLocalPath = null
            } else {
              _item.artworkLocalPath = _stmt.getText(_columnIndexOfArtworkLocalPath)
            }
          }
          if (_columnIndexOfArtworkDateModified != -1) {
            if (_stmt.isNull(_columnIndexOfArtworkDateModified)) {
              _item.artworkDateModified = null
            } else {
              _item.artworkDateModified = _stmt.getLong(_columnIndexOfArtworkDateModified)
            }
          }
          _item.collection = _tmpCollection
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Replays the binding captured from the caller's query onto each statement the paging source
     * prepares for a page.
     */
    private fun bindRawQuery(_query: RoomRawQuery, _stmt: SQLiteStatement) {
      _query.getBindingFunction().invoke(_stmt)
    }

    private fun queryRawNames(connection: SQLiteConnection, query: RoomRawQuery): List<String> {
      val _stmt: SQLiteStatement = connection.prepare(query.sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Binds ids to indexes 1 to n in array order, matching the placeholders built in getByIds.
     * Columns are then read by position, with 0 as _id, 1 as ArtworkId and 2 as the artwork path,
     * so the SELECT list in getByIds must keep this order.
     */
    private fun queryArtworkByIds(
      _query: String,
      collectionIds: LongArray,
      connection: SQLiteConnection,
    ): List<CollectionWithArtwork> {
      val _stmt: SQLiteStatement = connection.prepare(_query)
      try {
        var _argIndex: Int = 1
        for (_item: Long in collectionIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<CollectionWithArtwork> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CollectionWithArtwork
          val _tmpId: Long
          _tmpId = _stmt.getLong(0)
          val _tmpArtworkId: Long?
          if (_stmt.isNull(1)) {
            _tmpArtworkId = null
          } else {
            _tmpArtworkId = _stmt.getLong(1)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(2)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(2)
          }
          _item_1 = CollectionWithArtwork(_tmpId, _tmpArtworkId, _tmpLocalPath)
          _result.add(_item_1)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Reads column 0 of each row as a Long. It serves getAllWithoutArtwork.
     */
    private fun queryIds(_query: String, connection: SQLiteConnection): List<Long> {
      val _stmt: SQLiteStatement = connection.prepare(_query)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Parameter 1 is the new ArtworkId and parameter 2 is the collection _id, following the
     * placeholder order in the UPDATE text.
     */
    private fun updateArtworkId(
      _query: String,
      artworkId: Long?,
      collectionId: Long,
      connection: SQLiteConnection,
    ): Int {
      val _stmt: SQLiteStatement = connection.prepare(_query)
      try {
        var _argIndex: Int = 1
        if (artworkId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, artworkId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, collectionId)
        // A single step runs the UPDATE. The count is read afterward from the connection rather
        // than from the statement.
        _stmt.step()
        return getTotalChangedRows(connection)
      } finally {
        _stmt.close()
      }
    }

    /**
     * Binds the pin value at index 1 and the collection id at index 2, then runs one step. It
     * returns nothing, so a missing id goes unnoticed.
     */
    private fun updatePinned(
      _query: String,
      pinned: Int,
      collectionId: Long,
      connection: SQLiteConnection,
    ) {
      val _stmt: SQLiteStatement = connection.prepare(_query)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pinned.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, collectionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
