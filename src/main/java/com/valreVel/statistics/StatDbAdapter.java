package com.valreVel.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

//adapter to hold information about statistics we are currently uploading.  
public class StatDbAdapter {
    /**
     * Two tables are used. dt_stats is the upload queue, where each row holds a Java-serialized
     * HashMap and its insert time. dt_stats_time holds the next scheduled upload time.
     */
    public static final String ID = "_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String PARAMS = "params";
    
    public static final String DB_NAME = "dt_stats";
    public static final String DB_TABLE = "dt_stats";
    public static final int DB_VERSION = 1;
    public static final String TIME_TABLE = "dt_stats_time";
    
    private SQLiteDatabase db;
    private Context ctx;
    private DatabaseHelper helper;
    
    public StatDbAdapter(Context context)
    {
        this.ctx = context;

    }
    
    /**
     * Must be called before any other method, because db is only set here. Opening may create or
     * upgrade the database.
     */
    public StatDbAdapter open() throws SQLException {
       helper = new DatabaseHelper(ctx);
       db = helper.getWritableDatabase();
       return this;
   }
    
    public void close()
    {
        helper.close();
    }
    
    /**
     * The map is written with ObjectOutputStream, and StatService reads it back with
     * ObjectInputStream, so both sides must stay compatible. Returns false if serialization fails
     * or the insert does not return a positive row id.
     */
    public boolean insertItem(HashMap<String, String> stat) throws SQLException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean res = false;
        
        try {
         ObjectOutputStream oos = new ObjectOutputStream(baos);
         oos.writeObject(stat);
         oos.flush();
         byte [] arr = baos.toByteArray(); 
           ContentValues args = new ContentValues();
           args.put(PARAMS, arr);
           // Wall-clock millis, used only to order rows in getAllItems.
           args.put(TIMESTAMP, System.currentTimeMillis());
    
           res = db.insert(DB_TABLE, null, args) > 0;
        } catch (IOException e) {
            Log.e("dt", "Cannot serialize stat object");
        }
        return res;
    }
    
    public Cursor getAllItems() {
      return db.query(DB_TABLE, new String[] {ID, TIMESTAMP, PARAMS}, null, null, null, null,  TIMESTAMP + " ASC");
    }

    /**
     * Builds an IN list such as "(3, 7, 9)" and deletes all listed rows in one statement.
     * StatService only calls this with a non-empty list.
     */
    public void deleteItems(List<Long> items) {

        String where = "(";
        boolean isFirst = true;
        for (Long id : items) {
            if (!isFirst) {
                where += ", ";
            } else
                isFirst = false;            
            
            where += id.toString();
        }
        where += ")";
        
        db.delete(DB_TABLE, ID + " in " + where, null);
    
    }
    
    public void deleteItem(Long item) {
        db.delete(DB_TABLE, ID + "=" + item, null);    
    }

    public long getSize() {
        SQLiteStatement stmt = db.compileStatement("SELECT count(*) FROM " + DB_TABLE);
        return stmt.simpleQueryForLong();
    }
    
    /**
     * Deleting before inserting keeps at most one row, so getLastUpdateTime reads a single value.
     */
    public boolean setLastUpdateTime(long time) {
        ContentValues cv = new ContentValues();
        cv.put(TIMESTAMP, time);
        
        //delete all entries from the table
        db.delete(TIME_TABLE, null, null);
        //insert new value
        return db.insert(TIME_TABLE, null, cv) > 0;
    }
    
    /**
     * Returns 0 when no time has been stored yet.
     */
    public long getLastUpdateTime() {
        Cursor csr = null;
        long ts = 0;
        try {
              csr = db.query(TIME_TABLE, new String[]{TIMESTAMP}, null, null, null, null, null);
              if (csr.getCount() > 0) {
                  csr.moveToFirst();
                  ts = csr.getLong(0);
              }
             
        } finally {
            if (csr != null)
                csr.close();
        }
        return ts;
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + DB_TABLE 
                    + "(" + StatDbAdapter.ID + " integer primary key autoincrement, "
                    + StatDbAdapter.TIMESTAMP + " integer not null, "
                    + StatDbAdapter.PARAMS + " blob not null)");
            
            db.execSQL("create table " + TIME_TABLE 
                    + "(" + StatDbAdapter.TIMESTAMP + " integer not null)");
        }

        /**
         * Any version change drops both tables, which discards every queued stat and the stored
         * schedule time.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("dt", "Upgrading stats database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TIME_TABLE);
            onCreate(db);
         }
        }

}
