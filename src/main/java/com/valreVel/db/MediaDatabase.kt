/*
 * Defines the Room database for the media library: the entity tables, one DAO accessor per table,
 * and a lazily built process-wide instance returned by get. The builder registers one-step
 * migrations from version 20 up to 27 and a callback. On first creation the callback seeds three
 * smart collections. On every open it runs an SQL asset; on opens of an existing database it also
 * queues a one-time Firestore upload of ratings and play counts and may start offline caching.
 * Migrations run in version order inside Room's transaction, which MIGRATION_24 closes and reopens
 * so it can vacuum.
 */
package com.valreVel.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.text.TextUtils
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import com.valreVel.androidPlayer.R
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.DownloadService
import com.valreVel.cloudPlayer.MediaLibraryService
import com.valreVel.cloudPlayer.PremiumUtils
import com.valreVel.cloudPlayer.SettingsUtils
import com.valreVel.cloudPlayer.executeOnSingleThread
import com.valreVel.db.dao.AlbumDao
import com.valreVel.db.dao.ArtistDao
import com.valreVel.db.dao.ArtworkDao
import com.valreVel.db.dao.CollectionDao
import com.valreVel.db.dao.CollectionMediaDao
import com.valreVel.db.dao.ComposerDao
import com.valreVel.db.dao.FolderDao
import com.valreVel.db.dao.GenreDao
import com.valreVel.db.dao.MediaDao
import com.valreVel.db.dao.SourceDao
import com.valreVel.db.models.Album
import com.valreVel.db.models.Artist
import com.valreVel.db.models.Artwork
import com.valreVel.db.models.Collection
import com.valreVel.db.models.CollectionMedia
import com.valreVel.db.models.Composer
import com.valreVel.db.models.Folder
import com.valreVel.db.models.Genre
import com.valreVel.db.models.Media
import com.valreVel.db.models.Source
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.CompatUtils
import com.valreVel.util.CryptoUtils
import com.valreVel.util.PrefUtils
import com.valreVel.util.SQLiteUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.nio.charset.Charset
import java.util.Locale

@Database(
    entities = [
        Artist::class,
        Album::class,
        Media::class,
        Composer::class,
        Genre::class,
        Artwork::class,
        Collection::class,
        CollectionMedia::class,
        Source::class,
        Folder::class
    ],
    version = 27
)
@TypeConverters(Converters::class)
abstract class MediaDatabase : RoomDatabase() {
    abstract fun artistDao(): ArtistDao
    abstract fun albumDao(): AlbumDao
    abstract fun mediaDao(): MediaDao
    abstract fun composerDao(): ComposerDao
    abstract fun genreDao(): GenreDao
    abstract fun artworkDao(): ArtworkDao
    abstract fun collectionDao(): CollectionDao
    abstract fun collectionMediaDao(): CollectionMediaDao
    abstract fun sourceDao(): SourceDao
    abstract fun folderDao(): FolderDao

    companion object {
        private const val TAG = "MediaDatabase"
        /**
         * Paired by index with SMART_COLLECTION_NAMES, so both arrays must keep the same length
         * and order; these ids are written as fixed _id values rather than generated ones.
         */
        private val SMART_COLLECTION_IDS = longArrayOf(-2L, -3L, -4L)
        private val SMART_COLLECTION_NAMES = intArrayOf(R.string.recently_added, R.string.most_played, R.string.top_rated)

        /**
         * Writes the three smart collections in one transaction, all sharing one timestamp for
         * DateAdded and DateModified. If any insert throws, the error is logged,
         * setTransactionSuccessful is skipped and endTransaction rolls back every row written so
         * far.
         */
        fun insertSmartCollections(context: Context, db: SupportSQLiteDatabase) {
            db.beginTransaction()
            try {
                val dateAdded = System.currentTimeMillis()
                for (i in SMART_COLLECTION_IDS.indices) {
                    val id = SMART_COLLECTION_IDS[i]
                    val values = ContentValues()
                    values.put("_id", id)
                    values.put("Name", context.getString(SMART_COLLECTION_NAMES[i]))
                    // SortName is a space followed by the id, e.g. " -2" for id -2; the leading
                    // space sorts ahead of letters and digits in binary ordering.
                    values.put("SortName", " $id")
                    values.put("Type", NGMediaStore.CollectionType.Smart.value)
                    values.put("DateAdded", dateAdded)
                    values.put("DateModified", dateAdded)
                    // Conflict algorithm 0 means no conflict clause, so an existing row with the
                    // same _id makes the insert fail instead of replacing it.
                    db.insert("Collections", 0, values)
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.e(TAG, "error inserting smart collections", e)
            } finally {
                db.endTransaction()
            }
        }

        private val MIGRATION_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SQLiteUtils.addSupportColumnIfMissing(db, "Media", "RemotePath", "TEXT")
            }
        }

        private val MIGRATION_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SQLiteUtils.addSupportColumnIfMissing(db, "Collections", "RemoteId", "TEXT")
            }
        }

        /**
         * Recomputes the signature of every audio row from its lowercased title, artist, album and
         * track number and hashes it with CryptoUtils.digestHex. Where the result differs, it is
         * written to the Media row and to every Collection_Media row that held the old value, so
         * collection entries keep matching their tracks.
         */
        private fun updateSignatures(db: SupportSQLiteDatabase) {
            val query = SupportSQLiteQueryBuilder.builder("MediaInfo")
                    .columns(arrayOf("_id", "Signature", "Title",
                            "ArtistName", "AlbumName", "TrackNumber"))
                    .selection("Type=${NGMediaStore.MediaType.Audio.value}", null)
                    .create()
            val cursor = db.query(query)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val oldSignature = cursor.getString(1)
                val title = cursor.getString(2)
                val artistName = cursor.getString(3)
                val albumName = cursor.getString(4)
                // Only the last three digits of TrackNumber count, e.g. 2005 becomes 5; a null
                // track number becomes 0.
                val trackNumber = if (!cursor.isNull(5)) cursor.getLong(5) % 1000 else 0

                // signature input is built with Locale.ROOT so it does not depend on the device locale
                val signatureInput = "A|" + title.lowercase(Locale.ROOT) + "|" + (if (TextUtils.isEmpty(artistName)) "<unknown>" else artistName.lowercase(Locale.ROOT)) + "|" + (if (TextUtils.isEmpty(albumName)) "<unknown>" else albumName.lowercase(Locale.ROOT)) + "|" + trackNumber.toString()
                val newSignature = try {
                    CryptoUtils.digestHex(signatureInput.toByteArray(Charset.forName("UTF-8")))
                } catch (e: Exception) {
                    Log.d(TAG, "encoding error", e)
                    // A row whose input cannot be hashed keeps its old signature and the loop
                    // moves on to the next row.
                    continue
                }
                if (newSignature != oldSignature) {
                    val values = ContentValues()
                    values.put("Signature", newSignature)
                    // A constraint failure on either update is logged and the loop continues with
                    // the next row.
                    try {
                        db.update("Media", 0, values, "_id=?", arrayOf(id))
                        db.update("Collection_Media", 0, values, "Signature=?", arrayOf(oldSignature))
                    } catch (e: SQLiteConstraintException) {
                        Log.e(TAG, "error updating signature", e)
                    }
                }
            }
        }

        private val MIGRATION_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Signatures are recalculated only when App.isClassicPlayer is false; otherwise
                // this step changes nothing but the version.
                if (!App.isClassicPlayer) {
                    MediaDatabase.updateSignatures(db)
                }
            }
        }

        private val MIGRATION_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // columns stored in db as DATETIME values, now we use unix timestamps
                val columnMap = hashMapOf(
                        "Media" to arrayOf("DateAdded", "LastPlayDate"),
                        "Albums" to arrayOf("DateAdded", "ArtworkLocalSearchDate", "ArtworkOnlineSearchDate"),
                        "Artists" to arrayOf("DateAdded", "ArtworkSearchDate", "BiographySearchDate"),
                        "Composers" to arrayOf("DateAdded"),
                        "Genres" to arrayOf("DateAdded"),
                        "Artwork" to arrayOf("DateModified")
                )
                val now = System.currentTimeMillis()
                for (table in columnMap.keys) {
                    val columns = columnMap[table]!!
                    for (column in columns) {
                        // strftime('%s', ..., 'utc') treats the stored text as local time,
                        // converts it to UTC seconds, and the *1000 makes milliseconds. Text
                        // strftime cannot parse gives NULL, so IFNULL puts in the migration's
                        // current time instead. NULL columns are skipped by the WHERE clause.
                        db.execSQL("UPDATE $table SET $column=IFNULL(strftime('%s',$column,'utc')*1000,$now) WHERE $column IS NOT NULL;")
                    }
                }

                // fix the column types in the stored table definitions
                db.execSQL("PRAGMA writable_schema = 1;")
                // The stored CREATE TABLE text is rewritten in place rather than rebuilding
                // tables: DATETIME declarations become INTEGER to match the millisecond values
                // just written, and the next statement redeclares Collections.RemoteId as TEXT.
                // Row data is untouched.
                db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'DATETIME', 'INTEGER') WHERE type = 'table' AND sql LIKE '%DATETIME%';")
                db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'RemoteId INTEGER', 'RemoteId TEXT') WHERE type = 'table' AND name = 'Collections' AND sql LIKE '%RemoteId INTEGER%';")
                db.execSQL("PRAGMA writable_schema = 0;")

                // VACUUM cannot run inside a transaction, so end the migration's transaction first
                db.setTransactionSuccessful()
                db.endTransaction()

                // Whether VACUUM succeeds or throws, the finally block reopens a transaction for
                // Room to close after migrate returns.
                try {
                    // reclaim unused space
                    db.execSQL("VACUUM;")
                } finally {
                    db.beginTransaction() // start a new transaction so ending the migration succeeds
                }
            }
        }

        private val MIGRATION_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // store each file's name, taken from its remote or local path
                db.execSQL("ALTER TABLE Media ADD COLUMN FileName TEXT")
                // IFNULL prefers RemotePath and falls back to LocalPath; rows with neither yield
                // null and are skipped.
                val c = db.query("SELECT _id,IFNULL(RemotePath,LocalPath) FROM Media")
                while (c.moveToNext()) {
                    val path = c.getString(1) ?: continue
                    // FileName is everything after the last slash, e.g. "/music/a/song.mp3" gives
                    // "song.mp3"; a path with no slash is stored whole.
                    val pos = path.lastIndexOf('/')
                    val values = ContentValues()
                    values.put("FileName", path.substring(if (pos == -1) 0 else pos + 1))
                    db.update("Media", 0, values, "_id=?", arrayOf(c.getLong(0)))
                }
            }
        }

        private val MIGRATION_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Artwork ADD COLUMN Signature TEXT")
                db.execSQL("CREATE INDEX ArtworkSignatureIndex ON Artwork(Signature)")
            }
        }

        private val MIGRATION_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No default is given, so existing rows get NULL in each new Flags column.
                db.execSQL("ALTER TABLE Media ADD COLUMN Flags INTEGER")
                db.execSQL("ALTER TABLE Albums ADD COLUMN Flags INTEGER")
                db.execSQL("ALTER TABLE Artists ADD COLUMN Flags INTEGER")
            }
        }

        /**
         * Completion listener for each Firestore write; a failure is only logged.
         */
        private fun onRatingUploadComplete(task: Task<*>) {
            if (!task.isSuccessful) {
                Log.e(TAG, "error saving rating", task.exception)
            }
        }

        private const val RATINGS_SAVED_PREF_KEY = "UserRatingsSaved2"

        /**
         * Returns early if PremiumUtils.hasTwistpass is false, if the saved flag is already set,
         * or if no Firebase user is signed in. Otherwise each song with a rating or plays becomes
         * a document under users/{uid}/media keyed by its signature. The document is written with
         * merge, so stored fields not in the map are kept. Keys are added only for positive
         * values, e.g. rating 4 with no plays sends {r=4}.
         */
        private fun uploadRatings(context: Context) {
            if (!PremiumUtils.hasTwistpass(context)) {
                return
            }
            if (PrefUtils.getCachedBoolean(context, RATINGS_SAVED_PREF_KEY, false)) {
                return
            }
            val user = FirebaseAuth.getInstance().currentUser ?: return
            try {
                val media = get(context).mediaDao().getAllSongs()
                val mediaUserRef = FirebaseFirestore.getInstance().collection("users").document(user.uid).collection("media")
                for (m in media) {
                    if (m.userRating == 0 && m.playCount == 0L) {
                        continue
                    }
                    val map = mutableMapOf<String, Any>()
                    if (m.userRating > 0) {
                        map["r"] = m.userRating
                    }
                    if (m.playCount > 0) {
                        map["pc"] = m.playCount
                    }
                    mediaUserRef.document(m.signature).set(map, SetOptions.merge()).addOnCompleteListener {
                        onRatingUploadComplete(it)
                    }
                }
                // The flag is set once every write is queued, without waiting for their results.
                PrefUtils.setBooleanPref(context, RATINGS_SAVED_PREF_KEY, true)
            } catch (e: Exception) {
                Log.e(TAG, "error uploading ratings", e)
            }
        }

        private var instance: MediaDatabase? = null

        /**
         * Synchronized so concurrent first callers build only one instance; later calls return the
         * same object.
         */
        @Synchronized
        fun get(context: Context): MediaDatabase {
            if (instance == null) {
                val applicationContext = context.applicationContext
                val builder = Room.databaseBuilder(applicationContext, MediaDatabase::class.java, "MediaDatabase.sqlite")
                        .addCallback(object : RoomDatabase.Callback() {
                            // Room calls onCreate before onOpen on a fresh database, so this flag
                            // tells onOpen whether this open created it.
                            var created = false

                            override fun onCreate(db: SupportSQLiteDatabase) {
                                created = true
                                insertSmartCollections(context, db)
                            }

                            override fun onOpen(db: SupportSQLiteDatabase) {
                                // The SQL asset runs on every open, whether the database was just
                                // created or opened.
                                SQLiteUtils.executeSupportSqlAsset(context, db, "sql/media_v1.sql")

                                // On a freshly created database the rating upload and offline
                                // cache start are skipped; otherwise the upload is handed to
                                // executeOnSingleThread rather than run inside onOpen.
                                if (!created) {
                                    executeOnSingleThread {
                                        uploadRatings(context)
                                    }
                                    if (SettingsUtils.isAnyCloudLinked(context)) {
                                        DownloadService.startOfflineCache(context)
                                    }
                                }

                                if (CompatUtils.isMediaLibraryRequired(context) || CompatUtils.isMediaBrowserRequired(context)) {
                                    // MediaLibraryService is told whether this open created the
                                    // database.
                                    MediaLibraryService.onDatabaseOpened(context, created)
                                }
                            }
                        })
                        .addMigrations(MIGRATION_21, MIGRATION_22, MIGRATION_23, MIGRATION_24, MIGRATION_25, MIGRATION_26,
                                MIGRATION_27)
                instance = builder.build()
            }
            return instance!!
        }
    }
}
