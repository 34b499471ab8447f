/*
 * Records which product identifiers were bought on this device, with the time of the last
 * purchase, in a one-table SQLite database. add and contains are synchronized on the helper, and
 * each opens the database on demand, so the table is made on first open.
 */
package com.ixlavik.android.frame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlavik.lib.db.DatabaseNameProvider;

/**
 * The activation products bought on this device, in the SDK's database.
 */
class PurchaseDatabase extends SQLiteOpenHelper {

    PurchaseDatabase(Context context) {
        // Version 1 with no cursor factory; since onUpgrade does nothing, raising this number
        // would leave the table unchanged.
        super(context, DatabaseNameProvider.getDatabaseName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onOpen call this on every open without failing on an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS purchased (identifier TEXT PRIMARY KEY, time INTEGER)");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // a database copied from the old version may lack the table
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void add(String identifier) {
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE makes a repeat purchase overwrite the row, so each identifier appears
        // once with the newest time.
        getWritableDatabase().insertWithOnConflict("purchased", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized boolean contains(String identifier) {
        Cursor cursor = getReadableDatabase().query("purchased", new String[]{"identifier"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            // True when at least one row matched; the primary key allows at most one.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
