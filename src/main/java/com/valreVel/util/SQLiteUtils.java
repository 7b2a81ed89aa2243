/*
 * Helpers for Android SQLite databases that check tables and columns, rebuild a table under a new
 * schema, add missing columns, run SQL scripts from app assets inside one transaction, and back up
 * a live database with VACUUM INTO. A static initializer tries to load the native library and
 * records the outcome in nativeLibLoaded, which isBackupCapabilityAvailable reads. Most operations
 * come in pairs, one for SQLiteDatabase and one for SupportSQLiteDatabase, and each pair shares
 * the same logic.
 */
package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SQLiteUtils {
    private static final String TAG = "SQLiteUtils";
    /**
     * Set only by the static initializer; it stays false when loading the library fails.
     */
    public static boolean nativeLibLoaded;
    static {
        try {
            // UnsatisfiedLinkError is caught so a missing library leaves nativeLibLoaded false
            // instead of failing class initialization.
            System.loadLibrary("sqlite-utils");
            nativeLibLoaded = true;
        } catch(UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, "error loading native SQLite library");
        }
    }

    /**
     * Whether the device's SQLite can copy a live database to a file (VACUUM INTO, SQLite 3.27,
     * Android 11).
     */
    public static boolean isBackupAvailable() {
        return android.os.Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Copies the database, consistent as of now, to path (replacing the file there).
     */
    public static void backupDatabase(SQLiteDatabase db, String path) {
        // SQLite refuses VACUUM INTO when the target file exists and is not empty, so any old file
        // is removed first.
        new java.io.File(path).delete();
        db.execSQL("VACUUM INTO ?", new Object[] { path });
    }

    public static boolean tableExists(final SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("PRAGMA table_info("+table+")", null);
        if(c != null) {
            try {
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * INSERT ... SELECT * copies by column position, so the new schema must have as many columns
     * as the old table, in matching order. These are six separate statements, and no transaction
     * is opened here.
     */
    public static void recreateTableWithColumns(SQLiteDatabase db, String table, String schema) {
        //create temp table
        db.execSQL(String.format("CREATE TEMPORARY TABLE %s_Temp (%s)", table, schema));
        //copy over data to temp table
        db.execSQL(String.format("INSERT INTO %s_Temp SELECT * FROM %s", table, table));
        //drop original table
        db.execSQL(String.format("DROP TABLE %s", table));
        //recreate original table with new version
        db.execSQL(String.format("CREATE TABLE %s (%s)", table, schema));
        //copy data from temp table back to new table
        db.execSQL(String.format("INSERT INTO %s SELECT * FROM %s_Temp", table, table));
        //delete temp table
        db.execSQL(String.format("DROP TABLE %s_Temp", table));
    }

    public static String getTableSql(SQLiteDatabase db, String table) {
        // The sql column of sqlite_master holds the CREATE TABLE text. The method returns null
        // when no table has this name.
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[]{ table });
        if(null != c) {
            try {
                if(c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    public static boolean columnHasConstraint(SQLiteDatabase db, String table, String column, String constraint) {
        String sql = getTableSql(db, table);
        if(sql == null)
            throw new SQLiteException("could not get sql for table: "+table);
        // The text between the first '(' and the last ')' is split on commas, and each part is
        // split on single spaces. A part whose first token equals column is then searched for a
        // token equal to constraint, ignoring case. Because only single tokens are compared, a
        // two-word constraint can never match. Example: for "(id INTEGER PRIMARY KEY, name TEXT
        // NOT NULL)", column name with constraint null gives tokens [name, TEXT, NOT, NULL], which
        // returns true.
        int paren = sql.indexOf('(');
        int rparen = sql.lastIndexOf(')');
        if(paren == -1 || rparen == -1)
            throw new SQLiteException("invald sql for table: "+table);
        String[] param = sql.substring(paren + 1, rparen).split(",");
        for(String s : param) {
            String[] tokens = s.trim().split(" ");
            if(tokens[0].equals(column)) {
                for(int i = 1; i < tokens.length; ++i) {
                    if(tokens[i].equalsIgnoreCase(constraint)) return true;
                }
                return false;
            }
        }
        // Reached only when no part of the definition starts with the column name.
        throw new SQLiteException("table '"+table+"' does not have column " + column);
    }

    public enum ConflictAlgorithm {

        ROLLBACK("ROLLBACK"),
        ABORT("ABORT"),
        FAIL("FAIL"),
        IGNORE("IGNORE"),
        REPLACE("REPLACE");

        /**
         * The SQL keyword for the conflict clause, identical to the constant's name.
         */
        private final String mValue;

        ConflictAlgorithm(String value) {
            mValue = value;
        }

        public static ConflictAlgorithm[] all() {
            // Returns a new array on each call, in declaration order.
            return new ConflictAlgorithm[] { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE };
        }
    }

    public static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        // The limit "1" keeps the query cheap. The cursor still reports the table's column names
        // when the table is empty, so getColumnIndex can detect the column.
        Cursor c = db.query(table, null, null, null, null, null, null, "1");
        if(c != null) {
            try {
                if(c.getColumnIndex(column) == -1) {
                    android.util.Log.d(TAG, "altering table to add column");
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, type));
                } else {
                    android.util.Log.d(TAG, "already has column");
                }
            } finally {
                c.close();
            }
            return;
        }
        // A null cursor is only logged, and the table is left unchanged.
        android.util.Log.d(TAG, "no cursor");
    }

    public static void addSupportColumnIfMissing(SupportSQLiteDatabase db, String table, String column, String type) {
        Cursor c = db.query(SupportSQLiteQueryBuilder.builder(table).limit("1").create());
        if(c != null) {
            try {
                if(c.getColumnIndex(column) == -1) {
                    android.util.Log.d(TAG, "altering table to add column");
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, type));
                } else {
                    android.util.Log.d(TAG, "already has column");
                }
            } finally {
                c.close();
            }
            return;
        }
        android.util.Log.d(TAG, "no cursor");
    }

    public static boolean executeSqlAsset(Context context, SQLiteDatabase db, String assetName) {
        db.beginTransaction();
        try {
            InputStream is = context.getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            // scratch marks that a BEGIN has been seen. While it is set, lines ending in ';' do
            // not end the statement, and a line containing END; does. This keeps a trigger body
            // together: "CREATE TRIGGER ... BEGIN", "UPDATE ...;", "END;" becomes a single execSQL
            // call.
            boolean scratch = false;
            String line;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                // Only whole lines starting with "--" are skipped, and this check runs after
                // trimming.
                if(line.startsWith("--")) continue;
                sb.append(line).append("\n");
                if(line.contains("BEGIN"))
                    scratch = true;
                if((!scratch && line.endsWith(";")) || line.contains("END;")) {
                    String cmd = sb.toString();
                    try {
                        db.execSQL(cmd);
                    } catch(SQLiteException e) {
                        // An ALTER TABLE ... ADD COLUMN that fails with "duplicate column name" is
                        // swallowed, so rerunning the script is harmless. Any other error
                        // propagates, setTransactionSuccessful is skipped, and endTransaction
                        // rolls back every statement.
                        if(!cmd.startsWith("ALTER TABLE")
                                || !cmd.contains("ADD COLUMN")
                                || !e.getMessage().contains("duplicate column name"))
                            throw e;
                    }
                    sb.setLength(0);
                    scratch = false;
                }
            }
            // Text left without a terminator is never executed; it is only logged.
            if(sb.length() > 0) {
                android.util.Log.d(TAG, "WARNING: trailing characters in sql program");
            }
            db.setTransactionSuccessful();
            return true;
        } catch(IOException e) {
            // A read failure returns false. The transaction was never marked successful, so it
            // rolls back.
            android.util.Log.e(TAG, "couldn't read sql file", e);
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * Same script runner as executeSqlAsset, for a SupportSQLiteDatabase.
     */
    public static boolean executeSupportSqlAsset(Context context, SupportSQLiteDatabase db, String assetName) {
        db.beginTransaction();
        try {
            InputStream is = context.getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            boolean scratch = false;
            String line;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                if(line.startsWith("--")) continue;
                sb.append(line).append("\n");
                if(line.contains("BEGIN"))
                    scratch = true;
                if((!scratch && line.endsWith(";")) || line.contains("END;")) {
                    String cmd = sb.toString();
                    try {
                        db.execSQL(cmd);
                    } catch(SQLiteException e) {
                        if (!cmd.startsWith("ALTER TABLE")
                                || !cmd.contains("ADD COLUMN")
                                || !e.getMessage().contains("duplicate column name"))
                            throw e;
                    }
                    sb.setLength(0);
                    scratch = false;
                }
            }
            if(sb.length() > 0) {
                android.util.Log.d(TAG, "WARNING: trailing characters in sql program");
            }
            db.setTransactionSuccessful();
            return true;
        } catch(IOException e) {
            android.util.Log.e(TAG, "couldn't read sql file", e);
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * The values the type column of sqlite_master can hold.
     */
    public static final String[] schemaObjectTypes = {"table", "index", "view", "trigger" };

    /**
     * Whether databases can be backed up: by the native library, or by the device's SQLite
     * (VACUUM INTO, Android 11).
     */
    public static boolean isBackupCapabilityAvailable() {
        // True if either backup route is available: the loaded native library, or VACUUM INTO on
        // API 30 and above.
        return nativeLibLoaded || android.os.Build.VERSION.SDK_INT >= 30;
    }
}
