/*
 * Implements ArtworkDao against the Artwork table by running SQL on connections borrowed through
 * Room's performBlocking, which blocks the calling thread until its block returns. Reads ask for a
 * read-only connection with no transaction. Insert, the date-and-colour update and both deletes
 * run inside a write transaction. Whole-entity writes go through three statement adapters built
 * once in init, which map the five Artwork properties to positional parameters. The narrower
 * statements are prepared, bound and stepped per call, either in the lambdas or in the companion
 * helpers, and each is closed in a finally block so a failed bind or step does not leave it open.
 */
package com.valreVel.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.valreVel.db.Converters
import com.valreVel.db.models.Artwork
import com.valreVel.db.models.ItemLocalPath
import kotlin.reflect.KClass
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class ArtworkDao_Impl(__db: RoomDatabase) : ArtworkDao {
    /**
     * Database whose connections every method borrows through performBlocking; the adapters never
     * hold it and work only on the connection handed to each call.
     */
    private val __db: RoomDatabase

    /**
     * REPLACE means a row that conflicts with the new one is deleted and the new one is written,
     * so the insert does not fail on a conflict.
     */
    private val __insertAdapterOfArtwork: EntityInsertAdapter<Artwork>

    /**
     * Deletes by _id alone; every other property of the passed Artwork is ignored.
     */
    private val __deleteAdapterOfArtwork: EntityDeleteOrUpdateAdapter<Artwork>

    /**
     * Rewrites every column of the row matched by the entity's _id; ABORT makes a constraint
     * violation fail this statement and undo its changes.
     */
    private val __updateAdapterOfArtwork: EntityDeleteOrUpdateAdapter<Artwork>

    init {
        this.__db = __db
        this.__insertAdapterOfArtwork = object : EntityInsertAdapter<Artwork>() {
            protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `Artwork` (`_id`,`LocalPath`,`Signature`,`DateModified`,`VibrantColor`) VALUES (?,?,?,?,?)"

            // Parameter positions follow the column list in createQuery: 1 _id, 2 LocalPath, 3
            // Signature, 4 DateModified, 5 VibrantColor. Nullable properties are bound as SQL NULL
            // rather than skipped, so every placeholder always receives a value.
            protected override fun bind(statement: SQLiteStatement, entity: Artwork) {
                val _tmpId: Long? = entity.id
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
                // LocalPath has no null branch because the property is non-nullable, so the column
                // is always written with text.
                statement.bindText(2, entity.localPath)
                val _tmpSignature: String? = entity.signature
                if (_tmpSignature == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpSignature)
                }
                // The date goes through Converters to a Long before binding; when the converter
                // returns null the column is stored as NULL.
                val _tmp: Long? = Converters.dateToTimestamp(entity.dateModified)
                if (_tmp == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmp)
                }
                val _tmpVibrantColor: Int? = entity.vibrantColor
                if (_tmpVibrantColor == null) {
                    statement.bindNull(5)
                } else {
                    // The Int is widened to Long because integers are bound through bindLong; the
                    // sign is kept, e.g. -1 is stored as -1.
                    statement.bindLong(5, _tmpVibrantColor.toLong())
                }
            }
        }
        this.__deleteAdapterOfArtwork = object : EntityDeleteOrUpdateAdapter<Artwork>() {
            protected override fun createQuery(): String = "DELETE FROM `Artwork` WHERE `_id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: Artwork) {
                val _tmpId: Long? = entity.id
                // A null id produces WHERE _id = NULL, which matches no row in SQL, so nothing is
                // deleted.
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
            }
        }
        this.__updateAdapterOfArtwork = object : EntityDeleteOrUpdateAdapter<Artwork>() {
            protected override fun createQuery(): String =
                    "UPDATE OR ABORT `Artwork` SET `_id` = ?,`LocalPath` = ?,`Signature` = ?,`DateModified` = ?,`VibrantColor` = ? WHERE `_id` = ?"

            // Positions 1 to 5 carry the new values and position 6 repeats the id for the WHERE
            // clause. Both come from the same property, so this adapter never changes a row's _id.
            protected override fun bind(statement: SQLiteStatement, entity: Artwork) {
                val _tmpId: Long? = entity.id
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
                statement.bindText(2, entity.localPath)
                val _tmpSignature: String? = entity.signature
                if (_tmpSignature == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpSignature)
                }
                val _tmp: Long? = Converters.dateToTimestamp(entity.dateModified)
                if (_tmp == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmp)
                }
                val _tmpVibrantColor: Int? = entity.vibrantColor
                if (_tmpVibrantColor == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmpVibrantColor.toLong())
                }
                val _tmpId_1: Long? = entity.id
                // A null id makes the WHERE clause match nothing, so the update leaves the table
                // unchanged.
                if (_tmpId_1 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpId_1)
                }
            }
        }
    }

    /**
     * Only the first row stepped is read. If several rows share a path, one of them is returned
     * with no ordering guarantee, and no match gives null.
     */
    override fun getIdByLocalPath(localPath: String): Long? {
        // The flags request a read-only connection and no transaction, which is enough for a
        // single SELECT.
        return performBlocking(__db, true, false) { _connection:
                SQLiteConnection ->
            val _argIndex: Int
            _argIndex = 1
            val _result: Long?
            val _sql: String = "SELECT _id FROM Artwork WHERE LocalPath=?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(_argIndex, localPath)
                val _columnIndexOfId: Int = 0
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfId)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                return@performBlocking _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same lookup as getIdByLocalPath but keyed on Signature. Rows whose Signature is NULL are
     * never found, since = does not match NULL.
     */
    override fun getIdBySignature(signature: String): Long? {
        return performBlocking(__db, true, false) { _connection:
                SQLiteConnection ->
            val _argIndex: Int
            _argIndex = 1
            val _result: Long?
            val _sql: String = "SELECT _id FROM Artwork WHERE Signature=?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(_argIndex, signature)
                val _columnIndexOfId: Int = 0
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfId)
                    }
                    _result = _tmp
                } else {
                    _result = null
                }
                return@performBlocking _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the row id reported by the insert adapter. The write transaction applies the REPLACE
     * delete-and-insert as one unit.
     */
    override fun insert(type: Artwork): Long {
        val _result: Long = performBlocking(__db, false, true) { _connection:
                SQLiteConnection ->
            val _tmpArtwork: Artwork = type
            return@performBlocking this@ArtworkDao_Impl.__insertAdapterOfArtwork.insertAndReturnId(_connection, _tmpArtwork)
        }
        return _result
    }

    /**
     * Writes only three columns of one row and returns the changed-row count, so 0 means no
     * artwork has that id.
     */
    override fun updateDateAndColor(
        artworkId: Long,
        dateModified: Long,
        signature: String?,
        vibrantColor: Int?
    ): Int {
        val _result: Int = performBlocking(__db, false, true) { _connection:
                SQLiteConnection ->
            return@performBlocking runUpdateDateAndColor(artworkId, dateModified, signature, vibrantColor, _connection)
        }
        return _result
    }

    override fun deleteById(id: Long): Int {
        val _result: Int = performBlocking(__db, false, true) { _connection:
                SQLiteConnection ->
            return@performBlocking runDeleteById(id, _connection)
        }
        return _result
    }

    /**
     * The lambda's connection is unused; the count returned by the super call is passed through
     * unchanged.
     */
    override fun deleteByIds(ids: List<Long>): Int {
        // Runs the interface's default implementation inside a write transaction
        val _result: Int = performBlocking(__db, false, true) { _ ->
            return@performBlocking super@ArtworkDao_Impl.deleteByIds(ids)
        }
        return _result
    }

    /**
     * Returns the id and path of every artwork row. There is no ORDER BY, so row order is whatever
     * SQLite yields, and an empty table gives an empty list.
     */
    override fun getAll(): List<ItemLocalPath> {
        val _result: List<ItemLocalPath> = performBlocking(__db, true, false)
                { _connection: SQLiteConnection ->
            return@performBlocking queryAll(_connection)
        }
        return _result
    }

    /**
     * Runs caller-built SQL read-only and collects the first column of each row as text. Further
     * columns are ignored, and a query with no rows yields an empty list.
     */
    public override fun queryForList(query: SupportSQLiteQuery): List<String> {
        // The query is copied into Room's raw-query form so that its SQL text and its argument
        // bindings can be applied to a statement prepared on the borrowed connection.
        val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
        val _sql: String = _rawQuery.sql
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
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
     * Same flow as queryForList, but column 0 is read as a Long, so a SELECT of _id yields each
     * key.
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

        /**
         * DateModified is bound directly as the given Long, whereas the adapters convert a date
         * through Converters. A null signature or colour is written as NULL, which clears the
         * stored value instead of keeping it.
         */
        private fun runUpdateDateAndColor(
            artworkId: Long,
            dateModified: Long,
            signature: String?,
            vibrantColor: Int?,
            _connection: SQLiteConnection
        ): Int {
            val _argIndex: Int
            _argIndex = 1
            val _sql: String = "UPDATE Artwork SET DateModified=?, Signature=?, VibrantColor=? WHERE _id=?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _stmtIndex: Int
            try {
                _stmt.bindLong(_argIndex, dateModified)
                _stmtIndex = 2
                if (signature == null) {
                    _stmt.bindNull(_stmtIndex)
                } else {
                    _stmt.bindText(_stmtIndex, signature)
                }
                _stmtIndex = 3
                if (vibrantColor == null) {
                    _stmt.bindNull(_stmtIndex)
                } else {
                    _stmt.bindLong(_stmtIndex, vibrantColor.toLong())
                }
                _stmtIndex = 4
                _stmt.bindLong(_stmtIndex, artworkId)
                // step runs the UPDATE once; its boolean result is not needed because an UPDATE
                // returns no rows.
                _stmt.step()
                // Reads how many rows the last statement on this connection changed: 1 when the id
                // exists and 0 when it does not.
                return getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }

        /**
         * Deletes one row by key and returns the changed-row count, which is 0 when the id is
         * absent.
         */
        private fun runDeleteById(id: Long, _connection: SQLiteConnection): Int {
            val _argIndex: Int
            _argIndex = 1
            val _sql: String = "DELETE FROM Artwork WHERE _id=?"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
                return getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }

        /**
         * Columns are read by fixed positions 0 and 1, which must match the order of the SELECT
         * list.
         */
        private fun queryAll(_connection: SQLiteConnection): List<ItemLocalPath> {
            val _sql: String = "SELECT _id, LocalPath FROM Artwork"
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = 0
                val _columnIndexOfLocalPath: Int = 1
                val _result: MutableList<ItemLocalPath> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ItemLocalPath
                    val _tmpId: Long
                    // Both values are read without null checks into non-nullable locals, so each
                    // row is expected to hold an _id and a LocalPath.
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpLocalPath: String
                    _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
                    _item = ItemLocalPath(id = _tmpId, localPath = _tmpLocalPath)
                    _result.add(_item)
                }
                return _result
            } finally {
                _stmt.close()
            }
        }
    }
}
