/*
 * Maps the Artists table to and from Kotlin objects for the ArtistDao interface, using Room's
 * connection-level statement API. Writes bind each Artist field to a numbered parameter, turning
 * dates into timestamps through Converters and the nullable pinned Boolean into 1, 0 or NULL.
 * Reads run either fixed SQL or caller-built SupportSQLiteQuery objects, which are copied into
 * RoomRawQuery form so their arguments can be bound again; the list and paging readers rebuild
 * each row into an Artist wrapped in an ArtistInfo by looking columns up by name. Every call goes
 * through performBlocking or performSuspending on the one RoomDatabase, and each companion
 * extension prepares, binds, steps and closes exactly one statement, so no call order between
 * methods is required.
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
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import com.valreVel.db.Converters
import com.valreVel.db.models.Artist
import com.valreVel.db.models.ArtistInfo
import java.util.Date
import kotlin.reflect.KClass

@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "PrivatePropertyName", "REDUNDANT_PROJECTION",
  "RemoveExplicitTypeArguments", "SpellCheckingInspection", "LocalVariableName",
  "RedundantVisibilityModifier", "RemoveRedundantBackticks", "LongLine", "UNCHECKED_CAST",
  "DEPRECATION")
/**
 * Each public method gets its connection from the shared database inside its own block, so no
 * statement or cursor outlives the call that created it and methods can be called in any order.
 */
public class ArtistDao_Impl(
  `database`: RoomDatabase,
) : ArtistDao {
  /**
   * The single database that every query, write and the paging source run against; the paging
   * source also watches it to learn when the Artists table changes.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert for every Artist, with the INSERT text and binding
   * order defined below.
   */
  private val insertAdapter: EntityInsertAdapter<Artist>

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<Artist>

  private val updateAdapter: EntityDeleteOrUpdateAdapter<Artist>
  init {
    this.__db = `database`
    this.insertAdapter = object : EntityInsertAdapter<Artist>() {
      // OR REPLACE means an Artist whose key matches an existing row replaces that row instead of
      // failing on the conflict; the column order in this text fixes the parameter numbers used by
      // bind, so both must change together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `Artists` (`_id`,`Name`,`SortName`,`DateAdded`,`ArtworkId`,`ArtworkSearchDate`,`Biography`,`BiographySearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binds all ten parameters in the INSERT's column order; a null field is bound as SQL NULL
      // rather than skipped, so no slot from 1 to 10 is ever left with a value from a previous
      // row.
      protected override fun bind(statement: SQLiteStatement, entity: Artist) {
        // A null id is sent as NULL, leaving the row key to the table's own rules; a non-null id
        // targets that exact row and, with OR REPLACE, overwrites it.
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.sortName)
        // Each Date goes through Converters first; whenever the converter yields null the column
        // receives NULL, so a missing date is stored as NULL and not as a number.
        val _tmp: Long? = Converters.dateToTimestamp(entity.dateAdded)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpArtworkId)
        }
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.artworkSearchDate)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1)
        }
        val _tmpBiography: String? = entity.biography
        if (_tmpBiography == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBiography)
        }
        val _tmp_2: Long? = Converters.dateToTimestamp(entity.biographySearchDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        // Pinned is stored as an integer: true becomes 1, false 0 and null NULL; the readers below
        // turn any nonzero value back into true.
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpPinned.toLong())
        }
        // Flags is the bit set that clearFlag, updateArtwork and getArtistsByFlag operate on; a
        // null here is stored as NULL, and such a row never matches getArtistsByFlag because NULL
        // & x is NULL.
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFlags)
        }
      }
    }
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<Artist>() {
      protected override fun createQuery(): String = "DELETE FROM `Artists` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Artist) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<Artist>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Artists` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtworkId` = ?,`ArtworkSearchDate` = ?,`Biography` = ?,`BiographySearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Artist) {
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
        val _tmpArtworkId: Long? = entity.artworkId
        if (_tmpArtworkId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpArtworkId)
        }
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.artworkSearchDate)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1)
        }
        val _tmpBiography: String? = entity.biography
        if (_tmpBiography == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBiography)
        }
        val _tmp_2: Long? = Converters.dateToTimestamp(entity.biographySearchDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        val _tmpPinned: Int? = entity.pinned?.let { if (it) 1 else 0 }
        if (_tmpPinned == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpPinned.toLong())
        }
        val _tmpFlags: Long? = entity.flags
        if (_tmpFlags == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFlags)
        }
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
   * Runs a caller-built query and returns column 0 of every row as text, in the query's row order.
   * copyFrom captures the SQL and its bound arguments, so the caller's query object is read only
   * here and the copy supplies the bindings later.
   */
  public override fun queryForList(query: SupportSQLiteQuery): List<String> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // The two flags mark this as a read-only call outside a transaction; each write method below
    // passes the opposite pair.
    return performBlocking(__db, true, false) { _connection ->
      _connection.queryForList(_sql, _rawQuery)
    }
  }

  /**
   * Same path as queryForList but reads column 0 as a Long, so a query selecting _id, for example,
   * yields the artist ids in row order; an empty result gives an empty list.
   */
  public override fun queryForItems(query: SupportSQLiteQuery): List<Long> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performBlocking(__db, true, false) { _connection ->
      _connection.queryForItems(_sql, _rawQuery)
    }
  }

  /**
   * Stores pinned exactly as given, so callers should pass 1 or 0 to agree with how insert writes
   * the Boolean. Nothing is returned, so an artistId with no row is not reported.
   */
  public override fun setPinned(artistId: Long, pinned: Int) {
    val _sql: String = "UPDATE Artists SET Pinned=? WHERE _id=?"
    // Writes run with the read-only flag off and inside a transaction, so each UPDATE either
    // completes or is rolled back as a whole.
    performBlocking(__db, false, true) { _connection ->
      _connection.setPinned(_sql, pinned, artistId)
    }
  }

  /**
   * Clears only the given bits and keeps the rest: with Flags 5 (binary 101) and flag 1 the row
   * becomes 4 (binary 100). Returns the number of rows the UPDATE touched, so 0 means no artist
   * has this id, while 1 is returned even if the bit was already clear; a NULL Flags stays NULL.
   */
  public override fun clearFlag(artistId: Long, flag: Long): Int {
    val _sql: String = "UPDATE Artists SET Flags = Flags & ~? WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      _connection.clearFlag(_sql, flag, artistId)
    }
  }

  /**
   * Sets the artwork and clears the bit with value 1 in Flags in one statement, so the two changes
   * cannot be seen apart: Flags 3 becomes 2, Flags 2 stays 2. Returns the touched-row count, 0 for
   * an unknown artistId.
   */
  public override fun updateArtwork(artistId: Long, artworkId: Long): Int {
    val _sql: String =
        "UPDATE Artists SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      _connection.updateArtwork(_sql, artworkId, artistId)
    }
  }

  /**
   * Returns ids of artists with any of the given bits set. SQLite applies & before !=, so Flags 6
   * with flag 2 gives 2 and matches, while flag 1 gives 0 and does not; a mask of 3 matches rows
   * having either bit.
   */
  public override fun getArtistsByFlag(flag: Long): List<Long> {
    val _sql: String = "SELECT _id FROM Artists WHERE Flags & ? != 0"
    return performBlocking(__db, true, false) { _connection ->
      _connection.getArtistsByFlag(_sql, flag)
    }
  }

  /**
   * Exposes a caller-built query as a PagingSource. LimitOffsetPagingSource reruns it per page
   * with a limit and offset and invalidates itself when the Artists table changes, so the pager
   * reloads after inserts or updates to that table.
   */
  public override fun getPagedArtists(query: SupportSQLiteQuery): PagingSource<Int, ArtistInfo> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // The query handed to the paging source keeps the caller's SQL text and forwards binding to
    // the captured arguments, so every page is bound with the same parameter values.
    val _limitOffsetQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = {
        _rawQuery.getBindingFunction().invoke(it)
      })
    return object : LimitOffsetPagingSource<ArtistInfo>(_limitOffsetQuery, __db, "Artists") {
      // Converts one page's rows into ArtistInfo objects; the statement is bound from
      // limitOffsetQuery, which carries the page bounds along with the caller's arguments.
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<ArtistInfo> {
        val _sql: String = limitOffsetQuery.sql
        // A suspending, read-only call outside a transaction, matching the blocking readers but
        // safe to call from the pager's coroutine.
        return performSuspending(__db, true, false) { _connection ->
          val _result: SQLiteStatement = _connection.prepare(_sql)
          limitOffsetQuery.getBindingFunction().invoke(_result)
          val _list: MutableList<ArtistInfo> = mutableListOf<ArtistInfo>()
          try {
            // Columns are found by name, so the caller's SELECT may list them in any order or omit
            // some; a missing column gives -1, which the row loop treats as absent.
            val _indexOfAlbumCount: Int = getColumnIndex(_result, "AlbumCount")
            val _indexOfMediaCount: Int = getColumnIndex(_result, "MediaCount")
            val _indexOfMaxSourceType: Int = getColumnIndex(_result, "MaxSourceType")
            val _indexOfArtworkLocalPath: Int = getColumnIndex(_result, "ArtworkLocalPath")
            val _indexOfArtworkVibrantColor: Int = getColumnIndex(_result, "ArtworkVibrantColor")
            val _indexOfArtworkDateModified: Int = getColumnIndex(_result, "ArtworkDateModified")
            val _indexOfId: Int = getColumnIndex(_result, "_id")
            val _indexOfName: Int = getColumnIndex(_result, "Name")
            val _indexOfSortName: Int = getColumnIndex(_result, "SortName")
            val _indexOfDateAdded: Int = getColumnIndex(_result, "DateAdded")
            val _indexOfArtworkId: Int = getColumnIndex(_result, "ArtworkId")
            val _indexOfArtworkSearchDate: Int = getColumnIndex(_result,
                "ArtworkSearchDate")
            val _indexOfBiography: Int = getColumnIndex(_result, "Biography")
            val _indexOfBiographySearchDate: Int = getColumnIndex(_result,
                "BiographySearchDate")
            val _indexOfPinned: Int = getColumnIndex(_result, "Pinned")
            val _indexOfFlags: Int = getColumnIndex(_result, "Flags")
            // Each step advances one row until the page is exhausted; a page with no rows returns
            // an empty list.
            while (_result.step()) {
              val _item: ArtistInfo
              val _tmpId: Long?
              if (_indexOfId == -1 || _result.isNull(_indexOfId)) {
                _tmpId = null
              } else {
                _tmpId = _result.getLong(_indexOfId)
              }
              val _tmpName: String
              // Name, SortName and DateAdded must be selected: omitting any of them throws
              // IllegalStateException on the first row, though a result with no rows returns
              // before reaching this check.
              if (_indexOfName == -1) {
                error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
              } else {
                _tmpName = _result.getText(_indexOfName)
              }
              val _tmpSortName: String
              if (_indexOfSortName == -1) {
                error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
              } else {
                _tmpSortName = _result.getText(_indexOfSortName)
              }
              val _tmpDateAdded: Date
              val _tmp: Long?
              if (_indexOfDateAdded == -1) {
                error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
              } else {
                // Even when DateAdded is selected, a NULL value, or a converter returning null,
                // fails checkNotNull, because Artist requires a non-null date.
                if (_result.isNull(_indexOfDateAdded)) {
                  _tmp = null
                } else {
                  _tmp = _result.getLong(_indexOfDateAdded)
                }
                _tmpDateAdded = checkNotNull(Converters.timestampToDate(_tmp)) {
                  "Expected NON-NULL 'java.util.Date', but it was NULL."
                }
              }
              val _tmpArtworkId: Long?
              if (_indexOfArtworkId == -1 || _result.isNull(_indexOfArtworkId)) {
                _tmpArtworkId = null
              } else {
                _tmpArtworkId = _result.getLong(_indexOfArtworkId)
              }
              val _tmpArtworkSearchDate: Date?
              if (_indexOfArtworkSearchDate == -1) {
                _tmpArtworkSearchDate = null
              } else {
                val _tmp_1: Long?
                if (_result.isNull(_indexOfArtworkSearchDate)) {
                  _tmp_1 = null
                } else {
                  _tmp_1 = _result.getLong(_indexOfArtworkSearchDate)
                }
                _tmpArtworkSearchDate = Converters.timestampToDate(_tmp_1)
              }
              val _tmpBiography: String?
              if (_indexOfBiography == -1 || _result.isNull(_indexOfBiography)) {
                _tmpBiography = null
              } else {
                _tmpBiography = _result.getText(_indexOfBiography)
              }
              val _tmpBiographySearchDate: Date?
              if (_indexOfBiographySearchDate == -1) {
                _tmpBiographySearchDate = null
              } else {
                val _tmp_2: Long?
                if (_result.isNull(_indexOfBiographySearchDate)) {
                  _tmp_2 = null
                } else {
                  _tmp_2 = _result.getLong(_indexOfBiographySearchDate)
                }
                _tmpBiographySearchDate = Converters.timestampToDate(_tmp_2)
              }
              val _tmpPinned: Boolean?
              if (_indexOfPinned == -1) {
                _tmpPinned = null
              } else {
                val _tmp_3: Int?
                if (_result.isNull(_indexOfPinned)) {
                  _tmp_3 = null
                } else {
                  // The stored integer is read as a Long, narrowed, then compared with 0, so a
                  // stored 2 also reads as pinned; NULL stays null.
                  _tmp_3 = _result.getLong(_indexOfPinned).toInt()
                }
                _tmpPinned = _tmp_3?.let { it != 0 }
              }
              val _tmpFlags: Long?
              if (_indexOfFlags == -1 || _result.isNull(_indexOfFlags)) {
                _tmpFlags = null
              } else {
                _tmpFlags = _result.getLong(_indexOfFlags)
              }
              // The row first becomes an Artist; it is then wrapped in a fresh ArtistInfo whose
              // extra fields are assigned only when their column was found, so unselected columns
              // keep the ArtistInfo defaults.
              _item = Artist(id = _tmpId, name = _tmpName, sortName = _tmpSortName, dateAdded =
                  _tmpDateAdded, artworkId = _tmpArtworkId, artworkSearchDate =
                  _tmpArtworkSearchDate, biography = _tmpBiography, biographySearchDate =
                  _tmpBiographySearchDate, pinned = _tmpPinned, flags = _tmpFlags).let { entity ->
                  ArtistInfo().apply {
                    // Count columns are read as Long and narrowed to Int; a NULL value sets the
                    // field to null explicitly.
                    if (_indexOfAlbumCount != -1) {
                      if (_result.isNull(_indexOfAlbumCount)) {
                        this.albumCount = null
                      } else {
                        this.albumCount = _result.getLong(_indexOfAlbumCount).toInt()
                      }
                    }
                    if (_indexOfMediaCount != -1) {
                      if (_result.isNull(_indexOfMediaCount)) {
                        this.trackCount = null
                      } else {
                        this.trackCount = _result.getLong(_indexOfMediaCount).toInt()
                      }
                    }
                    if (_indexOfMaxSourceType != -1) {
                      this.sourceType = _result.getLong(_indexOfMaxSourceType).toInt()
                    }
                    if (_indexOfArtworkLocalPath != -1) {
                      if (_result.isNull(_indexOfArtworkLocalPath)) {
                        this.name = null
                      } else {
                        this.name = _result.getText(_indexOfArtworkLocalPath)
                      }
                    }
                    if (_indexOfArtworkVibrantColor != -1) {
                      if (_result.isNull(_indexOfArtworkVibrantColor)) {
                        this.songCount = null
                      } else {
                        this.songCount = _result.getLong(_indexOfArtworkVibrantColor).toInt()
                      }
                    }
                    if (_indexOfArtworkDateModified != -1) {
                      if (_result.isNull(_indexOfArtworkDateModified)) {
                        this.artworkId = null
                      } else {
                        this.artworkId = _result.getLong(_indexOfArtworkDateModified)
                      }
                    }
                    // The Artist built from this row's table columns is attached after the extra
                    // fields are set.
                    this.artist = entity
                  }
                }
              _list.add(_item)
            }
            // Returning from inside the try still runs the finally, so the statement is closed
            // before performSuspending hands back the list.
            return@performSuspending _list
          } finally {
            // Closing here releases the statement even when a required column throws partway
            // through a page.
            _result.close()
          }
        }
      }
    }
  }

  /**
   * Blocking counterpart of the paging reader: runs the whole caller-built query once and returns
   * every row as an ArtistInfo, applying the same column rules.
   */
  public override fun queryArtists(query: SupportSQLiteQuery): List<ArtistInfo> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    // Read-only and outside a transaction, like the other readers.
    return performBlocking(__db, true, false) { _connection ->
      val _result: SQLiteStatement = _connection.prepare(_sql)
      val _list: MutableList<ArtistInfo> = mutableListOf<ArtistInfo>()
      try {
        // Here the arguments are bound inside the try, so the statement is closed even if binding
        // throws.
        _rawQuery.getBindingFunction().invoke(_result)
        val _indexOfAlbumCount: Int = getColumnIndex(_result, "AlbumCount")
        val _indexOfMediaCount: Int = getColumnIndex(_result, "MediaCount")
        val _indexOfMaxSourceType: Int = getColumnIndex(_result, "MaxSourceType")
        val _indexOfArtworkLocalPath: Int = getColumnIndex(_result, "ArtworkLocalPath")
        val _indexOfArtworkVibrantColor: Int = getColumnIndex(_result, "ArtworkVibrantColor")
        val _indexOfArtworkDateModified: Int = getColumnIndex(_result, "ArtworkDateModified")
        val _indexOfId: Int = getColumnIndex(_result, "_id")
        val _indexOfName: Int = getColumnIndex(_result, "Name")
        val _indexOfSortName: Int = getColumnIndex(_result, "SortName")
        val _indexOfDateAdded: Int = getColumnIndex(_result, "DateAdded")
        val _indexOfArtworkId: Int = getColumnIndex(_result, "ArtworkId")
        val _indexOfArtworkSearchDate: Int = getColumnIndex(_result, "ArtworkSearchDate")
        val _indexOfBiography: Int = getColumnIndex(_result, "Biography")
        val _indexOfBiographySearchDate: Int = getColumnIndex(_result,
            "BiographySearchDate")
        val _indexOfPinned: Int = getColumnIndex(_result, "Pinned")
        val _indexOfFlags: Int = getColumnIndex(_result, "Flags")
        // Rows are added in the order the caller's query returns them; no sorting happens here.
        while (_result.step()) {
          val _item: ArtistInfo
          val _tmpId: Long?
          if (_indexOfId == -1 || _result.isNull(_indexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _result.getLong(_indexOfId)
          }
          val _tmpName: String
          // A query that does not select Name fails on its first row rather than producing Artists
          // with a blank name.
          if (_indexOfName == -1) {
            error("Missing value for a NON-NULL column 'Name', found NULL value instead.")
          } else {
            _tmpName = _result.getText(_indexOfName)
          }
          val _tmpSortName: String
          if (_indexOfSortName == -1) {
            error("Missing value for a NON-NULL column 'SortName', found NULL value instead.")
          } else {
            _tmpSortName = _result.getText(_indexOfSortName)
          }
          val _tmpDateAdded: Date
          val _tmp: Long?
          if (_indexOfDateAdded == -1) {
            error("Missing value for a NON-NULL column 'DateAdded', found NULL value instead.")
          } else {
            if (_result.isNull(_indexOfDateAdded)) {
              _tmp = null
            } else {
              _tmp = _result.getLong(_indexOfDateAdded)
            }
            // For example, a row whose DateAdded is NULL throws here and aborts the whole call, so
            // no partial list is returned.
            _tmpDateAdded = checkNotNull(Converters.timestampToDate(_tmp)) {
              "Expected NON-NULL 'java.util.Date', but it was NULL."
            }
          }
          val _tmpArtworkId: Long?
          if (_indexOfArtworkId == -1 || _result.isNull(_indexOfArtworkId)) {
            _tmpArtworkId = null
          } else {
            _tmpArtworkId = _result.getLong(_indexOfArtworkId)
          }
          val _tmpArtworkSearchDate: Date?
          if (_indexOfArtworkSearchDate == -1) {
            _tmpArtworkSearchDate = null
          } else {
            val _tmp_1: Long?
            if (_result.isNull(_indexOfArtworkSearchDate)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _result.getLong(_indexOfArtworkSearchDate)
            }
            _tmpArtworkSearchDate = Converters.timestampToDate(_tmp_1)
          }
          val _tmpBiography: String?
          if (_indexOfBiography == -1 || _result.isNull(_indexOfBiography)) {
            _tmpBiography = null
          } else {
            _tmpBiography = _result.getText(_indexOfBiography)
          }
          val _tmpBiographySearchDate: Date?
          if (_indexOfBiographySearchDate == -1) {
            _tmpBiographySearchDate = null
          } else {
            val _tmp_2: Long?
            if (_result.isNull(_indexOfBiographySearchDate)) {
              _tmp_2 = null
            } else {
              _tmp_2 = _result.getLong(_indexOfBiographySearchDate)
            }
            _tmpBiographySearchDate = Converters.timestampToDate(_tmp_2)
          }
          val _tmpPinned: Boolean?
          if (_indexOfPinned == -1) {
            _tmpPinned = null
          } else {
            val _tmp_3: Int?
            if (_result.isNull(_indexOfPinned)) {
              _tmp_3 = null
            } else {
              _tmp_3 = _result.getLong(_indexOfPinned).toInt()
            }
            // A NULL Pinned value keeps pinned null, distinct from false, which comes only from a
            // stored 0.
            _tmpPinned = _tmp_3?.let { it != 0 }
          }
          val _tmpFlags: Long?
          if (_indexOfFlags == -1 || _result.isNull(_indexOfFlags)) {
            _tmpFlags = null
          } else {
            _tmpFlags = _result.getLong(_indexOfFlags)
          }
          // Each row yields one new Artist and one new ArtistInfo; no objects are shared between
          // rows.
          _item = Artist(id = _tmpId, name = _tmpName, sortName = _tmpSortName, dateAdded =
              _tmpDateAdded, artworkId = _tmpArtworkId, artworkSearchDate = _tmpArtworkSearchDate,
              biography = _tmpBiography, biographySearchDate = _tmpBiographySearchDate, pinned =
              _tmpPinned, flags = _tmpFlags).let { entity ->
              ArtistInfo().apply {
                if (_indexOfAlbumCount != -1) {
                  if (_result.isNull(_indexOfAlbumCount)) {
                    this.albumCount = null
                  } else {
                    this.albumCount = _result.getLong(_indexOfAlbumCount).toInt()
                  }
                }
                if (_indexOfMediaCount != -1) {
                  if (_result.isNull(_indexOfMediaCount)) {
                    this.trackCount = null
                  } else {
                    this.trackCount = _result.getLong(_indexOfMediaCount).toInt()
                  }
                }
                if (_indexOfMaxSourceType != -1) {
                  this.sourceType = _result.getLong(_indexOfMaxSourceType).toInt()
                }
                if (_indexOfArtworkLocalPath != -1) {
                  if (_result.isNull(_indexOfArtworkLocalPath)) {
                    this.name = null
                  } else {
                    this.name = _result.getText(_indexOfArtworkLocalPath)
                  }
                }
                if (_indexOfArtworkVibrantColor != -1) {
                  if (_result.isNull(_indexOfArtworkVibrantColor)) {
                    this.songCount = null
                  } else {
                    this.songCount = _result.getLong(_indexOfArtworkVibrantColor).toInt()
                  }
                }
                if (_indexOfArtworkDateModified != -1) {
                  if (_result.isNull(_indexOfArtworkDateModified)) {
                    this.artworkId = null
                  } else {
                    this.artworkId = _result.getLong(_indexOfArtworkDateModified)
                  }
                }
                this.artist = entity
              }
            }
          _list.add(_item)
        }
        // The finally runs after this return, so the list is handed back only once the statement
        // is closed.
        return@performBlocking _list
      } finally {
        _result.close()
      }
    }
  }

  /**
   * Returns one artist's name; if no row has this id the helper throws IllegalStateException
   * rather than returning a placeholder.
   */
  public override fun getArtistName(artistId: Long): String {
    val _sql: String = "SELECT Name FROM Artists WHERE _id=?"
    return performBlocking(__db, true, false) { _connection ->
      _connection.getArtistName(_sql, artistId)
    }
  }

  /**
   * Returns the biography, or null both when no artist has this id and when the column is NULL,
   * unlike getArtistName, which throws on a missing row.
   */
  public override fun getBiography(artistId: Long): String? {
    val _sql: String = "SELECT Biography FROM Artists WHERE _id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, artistId)
        // Only the first step is used, so at most one row is read; step returning false means no
        // matching row.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the biography text and returns the number of rows touched, 0 when no artist has this
   * id.
   */
  public override fun setBiography(artistId: Long, biography: String): Int {
    val _sql: String = "UPDATE Artists SET Biography=? WHERE _id=?"
    return performBlocking(__db, false, true) { _connection ->
      _connection.updateBiography(_sql, biography, artistId)
    }
  }

  /**
   * Inserts or replaces the Artist in a write transaction and returns the row id reported by
   * insertAndReturnId.
   */
  public override fun insert(type: Artist): Long = performBlocking(__db, false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, type)
  }

  public companion object {
    /**
     * Returns an empty list: the Converters functions above are called directly, not through
     * converter instances the database must supply.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Binds the bit mask and collects column 0 of every matching row as an id; no match gives an
     * empty list.
     */
    private fun SQLiteConnection.getArtistsByFlag(_sql: String, flag: Long): List<Long> {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, flag)
        val _result: MutableList<Long> = mutableListOf<Long>()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        return@getArtistsByFlag _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Expects exactly one row: when the first step finds none it throws IllegalStateException with
     * the message below instead of returning.
     */
    private fun SQLiteConnection.getArtistName(_sql: String, artistId: Long): String {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        _stmt.bindLong(1, artistId)
        if (!_stmt.step()) {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <kotlin.String>.")
        }
        return _stmt.getText(0)
      } finally {
        _stmt.close()
      }
    }

    /**
     * A single step executes the UPDATE; getTotalChangedRows then asks this same connection how
     * many rows it changed, so it must run before any other statement on the connection.
     */
    private fun SQLiteConnection.updateBiography(
      _sql: String,
      biography: String,
      artistId: Long,
    ): Int {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        _stmt.bindText(1, biography)
        _stmt.bindLong(2, artistId)
        _stmt.step()
        return getTotalChangedRows(this)
      } finally {
        _stmt.close()
      }
    }

    /**
     * Parameter 1 is the new artwork id and parameter 2 the artist id, matching the order of the
     * placeholders in updateArtwork's SQL.
     */
    private fun SQLiteConnection.updateArtwork(
      _sql: String,
      artworkId: Long,
      id: Long,
    ): Int {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, artworkId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        return getTotalChangedRows(this)
      } finally {
        _stmt.close()
      }
    }

    /**
     * Parameter 1 is the mask that the SQL inverts with ~, so passing 4 clears only the bit with
     * value 4.
     */
    private fun SQLiteConnection.clearFlag(
      _sql: String,
      flag: Long,
      id: Long,
    ): Int {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, flag)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        return getTotalChangedRows(this)
      } finally {
        _stmt.close()
      }
    }

    /**
     * Runs the UPDATE with one step and reports no count, unlike the other write helpers.
     */
    private fun SQLiteConnection.setPinned(
      _sql: String,
      pinned: Int,
      artistId: Long,
    ) {
      val _stmt: SQLiteStatement = this.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pinned.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, artistId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }

    /**
     * Binds the caller's captured arguments, then reads column 0 of each row as a Long; extra
     * selected columns are ignored.
     */
    private fun SQLiteConnection.queryForItems(_sql: String, _rawQuery: RoomRawQuery): List<Long> {
      val _result: SQLiteStatement = this.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_result)
        val _result_1: MutableList<Long> = mutableListOf<Long>()
        while (_result.step()) {
          val _item: Long
          val _tmp: Long
          _tmp = _result.getLong(0)
          _item = _tmp
          _result_1.add(_item)
        }
        return@queryForItems _result_1
      } finally {
        _result.close()
      }
    }

    /**
     * Same loop as queryForItems but reads column 0 as text; extra selected columns are ignored
     * and an empty result gives an empty list.
     */
    private fun SQLiteConnection.queryForList(_sql: String, _rawQuery: RoomRawQuery): List<String> {
      val _result: SQLiteStatement = this.prepare(_sql)
      try {
        _rawQuery.getBindingFunction().invoke(_result)
        val _result_1: MutableList<String> = mutableListOf<String>()
        while (_result.step()) {
          val _item: String
          val _tmp: String
          _tmp = _result.getText(0)
          _item = _tmp
          _result_1.add(_item)
        }
        return@queryForList _result_1
      } finally {
        _result.close()
      }
    }
  }
}
