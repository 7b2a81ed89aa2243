/*
 * Implements SourceDao against a RoomDatabase by running each statement inside performBlocking,
 * which supplies a connection, binding arguments by position, stepping through rows and closing
 * the statement in a finally block. Lookups run with the read-only flag set and no transaction,
 * while insert and delete run as writes inside a transaction. The two single-value lookups return
 * the first matching _id or null. The raw-query methods copy any SupportSQLiteQuery into a
 * RoomRawQuery and collect column 0 of every row.
 */
package com.valreVel.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.valreVel.db.models.Source

import kotlin.reflect.KClass
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Holds only the database; each method prepares and closes its own statement, so no statement
 * state is kept between calls.
 */
class SourceDao_Impl(
  private val __db: RoomDatabase,
) : SourceDao {
  /**
   * INSERT OR REPLACE makes a row with an existing _id be replaced instead of causing a conflict
   * error.
   */
  private val insertAdapter: EntityInsertAdapter<Source> = object : EntityInsertAdapter<Source>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `Sources` (`_id`,`Type`,`Info`) VALUES (?,?,?)"

    // Indexes 1 to 3 follow the column list _id, Type, Info; Type is widened to Long because
    // integers are bound as Long.
    protected override fun bind(statement: SQLiteStatement, entity: Source) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
      statement.bindLong(2, entity.type.toLong())
      val _tmpInfo: String? = entity.info
      if (_tmpInfo == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpInfo)
      }
    }
  }

  private val updateAdapter: EntityDeleteOrUpdateAdapter<Source> = object :
      EntityDeleteOrUpdateAdapter<Source>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `Sources` SET `_id` = ?,`Type` = ?,`Info` = ? WHERE `_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Source) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
      statement.bindLong(2, entity.type.toLong())
      val _tmpInfo: String? = entity.info
      if (_tmpInfo == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpInfo)
      }
      if (_tmpId == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpId)
      }
    }
  }

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<Source> = object :
      EntityDeleteOrUpdateAdapter<Source>() {
    protected override fun createQuery(): String = "DELETE FROM `Sources` WHERE `_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Source) {
      val _tmpId: Long? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId)
      }
    }
  }

  /**
   * Returns the row id given back by insertAndReturnId.
   */
  public override fun insert(entity: Source): Long {
    return performBlocking(__db, false, true) { _connection ->
      insertAdapter.insertAndReturnId(_connection, entity)
    }
  }

  public override fun findIdByType(type: Int): Long? {
    val _sql: String = "SELECT _id FROM Sources WHERE Type=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, type.toLong())
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun findIdByTypeAndInfo(type: Int, info: String): Long? {
    val _sql: String = "SELECT _id FROM Sources WHERE Type=? AND Info=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound in placeholder order: type at 1, info at 2.
        _stmt.bindLong(_argIndex, type.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, info)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteSource(sourceId: Long): Int {
    val _sql: String = "DELETE FROM Sources WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _stmt.step()
        // Reads the connection's change count after step, so the result is the number of rows
        // deleted, 0 when the id does not exist.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    // copyFrom takes both the SQL and its bound arguments from any SupportSQLiteQuery, such as a
    // SimpleSQLiteQuery; the binding function applies them to the newly prepared statement.
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_stmt)
        buildList<String> {
          while (_stmt.step()) {
            // Only column 0 is read, as text, once per row.
            add(_stmt.getText(0))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Follows the same steps as queryForList but reads column 0 as a Long; a query with no rows
   * gives an empty list.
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
     * Returns an empty list, so this DAO declares no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
