/*
 * Runs the FolderDao calls on a Room database. Each raw query is copied into a RoomRawQuery, its
 * SQL is prepared on a connection, the stored bind values are applied, rows are read and the
 * statement is closed in a finally block. Reads pass read-only true to performBlocking, writes
 * pass false and run in a transaction, and observeFolderInfos goes through createFlow instead. The
 * insert, delete and update adapters are built once in init and hold the SQL and the binding of a
 * Folder's fields.
 */
package com.valreVel.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndex
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.models.Folder
import com.valreVel.db.models.FolderInfo
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class FolderDao_Impl(
  __db: RoomDatabase,
) : FolderDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFolder: EntityInsertAdapter<Folder>

  private val __deleteAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder>

  private val __updateAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder>

  init {
    this.__db = __db
    // With INSERT OR REPLACE, a Folder whose _id already exists replaces that row instead of
    // failing.
    this.__insertAdapterOfFolder = object : EntityInsertAdapter<Folder>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `Folders` (`_id`,`Name`,`ParentId`,`Pinned`) VALUES (?,?,?,?)"

      // Binds the four values in the order of the column list; a null id or parentId is bound as
      // NULL.
      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        val _tmpParentId: Long? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpParentId)
        }
        // pinned is stored as 1 for true, 0 for false and NULL when unset.
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPinned.toLong())
        }
      }
    }
    this.__deleteAdapterOfFolder = object : EntityDeleteOrUpdateAdapter<Folder>() {
      protected override fun createQuery(): String = "DELETE FROM `Folders` WHERE `_id` = ?"

      // Only the _id is bound; with a null id the WHERE compares against NULL, which is never true
      // in SQL, so no row is deleted.
      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
    // The entity's id is bound twice, to SET _id and to the WHERE match, so the row keeps its key;
    // OR ABORT makes a constraint conflict fail this statement.
    this.__updateAdapterOfFolder = object : EntityDeleteOrUpdateAdapter<Folder>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `Folders` SET `_id` = ?,`Name` = ?,`ParentId` = ?,`Pinned` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Folder) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        val _tmpParentId: Long? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpParentId)
        }
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPinned.toLong())
        }
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpId_1)
        }
      }
    }
  }

  public override fun setPinned(
    folderId: Long,
    pinned: Int,
  ) {
    val _sql: String = "UPDATE Folders SET Pinned=? WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      _connection.updatePinned(_sql, pinned, folderId)
    }
  }

  public override fun getFolderInfos(query: SupportSQLiteQuery): List<FolderInfo> {
    // The caller's query is copied into Room's raw form so its SQL and bound arguments can be
    // replayed on the connection.
    val query_1: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = query_1.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.queryFolderInfos(_sql, query_1)
    }
  }

  public override fun observeFolderInfos(query: SupportSQLiteQuery): Flow<List<FolderInfo>> {
    val query_1: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = query_1.sql
    // Only the Folders table is watched: an insert, update or delete there re-runs the query and
    // emits a new list, while changes to Media alone do not.
    return createFlow(__db, false, arrayOf("Folders")) { _connection ->
      _connection.queryFolderInfosForFlow(_sql, query_1)
    }
  }

  public override fun getFolderIds(query: SupportSQLiteQuery): List<Long> {
    val query_1: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = query_1.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.queryIds(_sql, query_1)
    }
  }

  /**
   * Returns the row id produced by the INSERT OR REPLACE.
   */
  public override fun insert(type: Folder): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFolder.insertAndReturnId(_connection, type)
  }

  /**
   * Returns the first column of every row as text; any other columns are ignored.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a failing bind or step does not leave it open.
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList<String> {
          while (_stmt.step()) {
            add(_stmt.getText(0))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like queryForList but reads the first column as a Long.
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
     * No type converters are needed; the only non-primitive mapping, the Boolean pinned, is done
     * inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

private fun SQLiteConnection.updatePinned(
  _sql: String,
  pinned: Int,
  folderId: Long,
) {
  val _stmt: SQLiteStatement = this.prepare(_sql)
  try {
    // Placeholders are bound in SQL order, pinned to the first and folderId to the second; step
    // runs the update once.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, pinned.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, folderId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

private fun SQLiteConnection.queryFolderInfos(_sql: String, query: RoomRawQuery): List<FolderInfo> {
  val _stmt: SQLiteStatement = this.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    // Column positions are looked up by name once before the loop; -1 means the result has no such
    // column.
    val _columnIndexOfFolderCount: Int = getColumnIndex(_stmt, "FolderCount")
    val _columnIndexOfMediaCount: Int = getColumnIndex(_stmt, "MediaCount")
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "Name")
    val _columnIndexOfParentId: Int = getColumnIndex(_stmt, "ParentId")
    val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
    val _result: MutableList<FolderInfo> = mutableListOf<FolderInfo>()
    // Each step moves to the next row and returns false after the last, ending the loop; an empty
    // result gives an empty list.
    while (_stmt.step()) {
      val _item: FolderInfo
      // A missing _id column or a NULL value gives a folder with a null id.
      val _tmp: Long?
      if (_columnIndexOfId == -1 || _stmt.isNull(_columnIndexOfId)) {
        _tmp = null
      } else {
        _tmp = _stmt.getLong(_columnIndexOfId)
      }
      val _tmpName: String
      // Name is required: a query without a Name column fails here with an error.
      if (_columnIndexOfName == -1) {
        error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
      } else {
        _tmpName = _stmt.getText(_columnIndexOfName)
      }
      val _tmpParentId: Long?
      if (_columnIndexOfParentId == -1 || _stmt.isNull(_columnIndexOfParentId)) {
        _tmpParentId = null
      } else {
        _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
      }
      // Pinned maps NULL or a missing column to null, 0 to false and any other value to true, so 2
      // gives true.
      val _tmpPinned: Boolean?
      if (_columnIndexOfPinned == -1) {
        _tmpPinned = null
      } else {
        val _tmpPinned_1: Int?
        if (_stmt.isNull(_columnIndexOfPinned)) {
          _tmpPinned_1 = null
        } else {
          _tmpPinned_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
        }
        _tmpPinned = _tmpPinned_1?.let { it != 0 }
      }
      val _tmpFolder: Folder = Folder(
        id = _tmp,
        name = _tmpName,
        parentId = _tmpParentId,
        pinned = _tmpPinned,
      )
      _item = FolderInfo()
      // The count columns are copied only when present, so queries without them leave FolderInfo's
      // defaults in place.
      if (_columnIndexOfFolderCount != -1) {
        _item.sortOrder = _stmt.getLong(_columnIndexOfFolderCount).toInt()
      }
      if (_columnIndexOfMediaCount != -1) {
        _item.depth = _stmt.getLong(_columnIndexOfMediaCount).toInt()
      }
      _item.folder = _tmpFolder
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Uses the same row mapping as queryFolderInfos but is called from the Flow; a change to one
 * mapping needs the same change in the other.
 */
private fun SQLiteConnection.queryFolderInfosForFlow(_sql: String, query: RoomRawQuery): List<FolderInfo> {
  val _stmt: SQLiteStatement = this.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfFolderCount: Int = getColumnIndex(_stmt, "FolderCount")
    val _columnIndexOfMediaCount: Int = getColumnIndex(_stmt, "MediaCount")
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "_id")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "Name")
    val _columnIndexOfParentId: Int = getColumnIndex(_stmt, "ParentId")
    val _columnIndexOfPinned: Int = getColumnIndex(_stmt, "Pinned")
    val _result: MutableList<FolderInfo> = mutableListOf<FolderInfo>()
    while (_stmt.step()) {
      val _item: FolderInfo
      val _tmp: Long?
      if (_columnIndexOfId == -1 || _stmt.isNull(_columnIndexOfId)) {
        _tmp = null
      } else {
        _tmp = _stmt.getLong(_columnIndexOfId)
      }
      val _tmpName: String
      if (_columnIndexOfName == -1) {
        error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
      } else {
        _tmpName = _stmt.getText(_columnIndexOfName)
      }
      val _tmpParentId: Long?
      if (_columnIndexOfParentId == -1 || _stmt.isNull(_columnIndexOfParentId)) {
        _tmpParentId = null
      } else {
        _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
      }
      val _tmpPinned: Boolean?
      if (_columnIndexOfPinned == -1) {
        _tmpPinned = null
      } else {
        val _tmpPinned_1: Int?
        if (_stmt.isNull(_columnIndexOfPinned)) {
          _tmpPinned_1 = null
        } else {
          _tmpPinned_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
        }
        _tmpPinned = _tmpPinned_1?.let { it != 0 }
      }
      val _tmpFolder: Folder = Folder(
        id = _tmp,
        name = _tmpName,
        parentId = _tmpParentId,
        pinned = _tmpPinned,
      )
      _item = FolderInfo()
      if (_columnIndexOfFolderCount != -1) {
        _item.sortOrder = _stmt.getLong(_columnIndexOfFolderCount).toInt()
      }
      if (_columnIndexOfMediaCount != -1) {
        _item.depth = _stmt.getLong(_columnIndexOfMediaCount).toInt()
      }
      _item.folder = _tmpFolder
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Reads only the first column of each row as a Long, in the order the query returns the rows.
 */
private fun SQLiteConnection.queryIds(_sql: String, query: RoomRawQuery): List<Long> {
  val _stmt: SQLiteStatement = this.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _result: MutableList<Long> = mutableListOf<Long>()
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
