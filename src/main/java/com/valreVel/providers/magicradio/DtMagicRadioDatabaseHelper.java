package com.valreVel.providers.magicradio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The station database: Station (Type: a DtMagicRadioStore.StationType value; Seed: the Eldavia
 * ids the station starts from, comma separated; Title and ArtistName: the seed song or artist as
 * shown) and StationOrderHelper (the place of each station in the list).
 */
class DtMagicRadioDatabaseHelper extends SQLiteOpenHelper {
    DtMagicRadioDatabaseHelper(DtMagicRadioProvider provider, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Station (_id INTEGER PRIMARY KEY AUTOINCREMENT, Type INTEGER NOT NULL,"
                + " Name TEXT, Seed TEXT, Title TEXT, ArtistName TEXT, DateCreated INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS StationOrderHelper (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " StationId INTEGER NOT NULL, Position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
