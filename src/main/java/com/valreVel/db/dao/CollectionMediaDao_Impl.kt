/*
 * Stores and reads CollectionMedia rows, which tie a CollectionId to a media Signature at a
 * PlayOrder. Three statement adapters are built once in the constructor and bind an entity's
 * fields for insert, update and delete. The query methods prepare their own SQL and read result
 * columns by position. Writes use performBlocking(__db, false, true), a writable connection inside
 * a transaction. Reads use (true, false), a read-only connection with no transaction. Each
 * statement is closed, by use or finally, before the block returns.
 */
package com.valreVel.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.valreVel.db.models.CollectionMedia
import com.valreVel.db.models.MediaStats

import kotlin.reflect.KClass
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CollectionMediaDao_Impl public constructor(
  __db: RoomDatabase,
) : CollectionMediaDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so a row that clashes on a key is deleted and the new entity takes its
   * place.
   */
  private val __insertAdapterOfCollectionMedia: EntityInsertAdapter<CollectionMedia>

  /**
   * Rewrites every column of the row whose _id matches. OR REPLACE lets the new values displace
   * another row that would clash on a unique key.
   */
  private val __updateAdapterOfCollectionMedia: EntityDeleteOrUpdateAdapter<CollectionMedia>

  /**
   * Matches on _id alone, so the entity's other fields have no effect on the delete.
   */
  private val __deleteAdapterOfCollectionMedia: EntityDeleteOrUpdateAdapter<CollectionMedia>
  init {
    this.__db = __db
    this.__insertAdapterOfCollectionMedia = object : EntityInsertAdapter<CollectionMedia>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Collection_Media` (`_id`,`CollectionId`,`Signature`,`PlayOrder`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CollectionMedia) {
        // A null id is bound as SQL NULL. The other fields are bound directly, with playOrder
        // widened from Int to Long.
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindLong(2, entity.collectionId)
        statement.bindText(3, entity.signature)
        statement.bindLong(4, entity.playOrder.toLong())
      }
    }
    this.__updateAdapterOfCollectionMedia = object : EntityDeleteOrUpdateAdapter<CollectionMedia>()
        {
      protected override fun createQuery(): String =
          "UPDATE OR REPLACE `Collection_Media` SET `_id` = ?,`CollectionId` = ?,`Signature` = ?,`PlayOrder` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CollectionMedia) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindLong(2, entity.collectionId)
        statement.bindText(3, entity.signature)
        statement.bindLong(4, entity.playOrder.toLong())
        // Parameter 5 is the WHERE _id = ?, so the id is bound a second time. A null id there
        // matches no row, because = NULL is never true in SQL.
        val _tmpId_1: Long? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpId_1)
        }
      }
    }
    this.__deleteAdapterOfCollectionMedia = object : EntityDeleteOrUpdateAdapter<CollectionMedia>()
        {
      protected override fun createQuery(): String = "DELETE FROM `Collection_Media` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CollectionMedia) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
  }

  // Runs the interface's default implementation inside a write transaction.
  public override fun moveItem(
    collectionId: Long,
    fromPosition: Int,
    toPosition: Int,
  ): Unit = performBlocking(__db, false, true) { _connection ->
    super@CollectionMediaDao_Impl.moveItem(collectionId, fromPosition, toPosition)}

  /**
   * Returns the row count the UPDATE changed, read from the connection after stepping: 1 when the
   * id exists and 0 otherwise.
   */
  public override fun updatePlayOrder(id: Long, playOrder: Int): Int {
    val _result: Int = performBlocking(__db, false, true) { _connection ->
      val _sql: String = "UPDATE Collection_Media SET PlayOrder=? WHERE _id=?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Placeholders are numbered in text order, so playOrder in SET takes 1 and id in WHERE
        // takes 2.
        _stmt.bindLong(_argIndex, playOrder.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
    return _result
  }

  /**
   * Gives ids in ascending PlayOrder. An unknown collection gives an empty list, and entries that
   * share a PlayOrder come back in no fixed order.
   */
  public override fun getOrderedEntryIds(collectionId: Long): List<Long> {
    val _sql: String =
        "SELECT _id FROM Collection_Media WHERE Collection_Media.CollectionId=? ORDER BY PlayOrder"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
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
   * Returns at most four artwork paths, taken from the earliest entries in play order. Entries
   * with no Media row, no Artwork row or a NULL LocalPath fail the IS NOT NULL test and are
   * skipped, so fewer than four can be returned.
   */
  public override fun getArtworkPaths(collectionId: Long): List<String> {
    val _sql: String =
        "SELECT Artwork.LocalPath FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Collection_Media.CollectionId=? AND Artwork.LocalPath IS NOT NULL ORDER BY Collection_Media.PlayOrder LIMIT 4"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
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
   * An aggregate without GROUP BY always yields one row, so an empty collection gives a count of 0
   * rather than the error branch. COUNT(*) includes entries with no matching Media row because of
   * the LEFT JOIN. SUM ignores those entries, and it is NULL when no duration exists, which
   * getLong reads as 0.
   */
  public override fun getStats(collectionId: Long): MediaStats {
    val _sql: String =
        "SELECT COUNT(*) AS MediaCount, SUM(Media.Duration) AS Duration FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature WHERE Collection_Media.CollectionId=?"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, collectionId)
        val _result: MediaStats
        if (_stmt.step()) {
          val _tmpMediaCount: Int
          _tmpMediaCount = _stmt.getLong(0).toInt()
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(1)
          _result = MediaStats(_tmpMediaCount, _tmpDuration)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.valreVel.db.models.MediaStats>.")
        }
        _result
      }
    }
  }

  /**
   * Returns the rowid that the INSERT OR REPLACE produced.
   */
  public override fun insert(type: CollectionMedia): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCollectionMedia.insertAndReturnId(_connection, type)
  }

  /**
   * Runs SQL built by the caller and keeps only column 0 of each row as text, so the query must
   * select the wanted value first. copyFrom carries over the SQL and its arguments so they can be
   * bound on a statement from Room's connection.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or stepping throws.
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
   * Like queryForList, but reads column 0 as a Long, for queries that select ids.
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
