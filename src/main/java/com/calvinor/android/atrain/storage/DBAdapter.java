/*
 * Manages an SQLite database that holds a single train table. The nested helper creates that table
 * on first open. On a version change it drops the table and two other table names, then recreates
 * it, so an upgrade discards all stored rows. deleteAllTrains opens a writable handle, empties the
 * table and closes the helper in finally, whether or not the delete failed.
 */
package com.calvinor.android.atrain.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        dbHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Android compares DATABASE_VERSION with the version stored in the file, and any
            // difference leads here to onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_TRAIN);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop old tables.
            db.execSQL("DROP TABLE IF EXISTS " + "trains");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_TRAIN);
            db.execSQL("DROP TABLE IF EXISTS " + "tickets");
            // Create new tables.
            onCreate(db);
        }

    }

    public final void deleteAllTrains() {
        try {
            database = dbHelper.getWritableDatabase();
            // A null where clause deletes every row, and the returned row count is ignored.
            database.delete(DATABASE_TABLE_TRAIN, null, null);
        } catch (Exception e) {
        } finally {
            // Closing the helper also closes the handle opened above, so the database field is
            // left pointing at a closed database after each call.
            dbHelper.close();
        }
    }

    private static final int DATABASE_VERSION = 23;
    private static final String DATABASE_NAME = "ATrain_DB";
    private static final String DATABASE_TABLE_TRAIN = "train";

    /**
     * These column names are package-visible so other classes in this package can build queries
     * against the train table.
     */
    static final String KEY_ID = "_id";
    static final String KEY_TRAIN_ID = "trainId";
    static final String KEY_TRAIN_INFO = "info"; // blob
    static final String KEY_LAST_UPDATED = "lastUpdated"; // long

    /**
     * IF NOT EXISTS keeps onCreate harmless on an existing table. The type name "long" is not one
     * SQLite recognizes, so that column gets numeric affinity.
     */
    private static final String DATABASE_CREATE_TRAIN = "create table IF NOT EXISTS " + DATABASE_TABLE_TRAIN + " ("
                                                      + KEY_ID + " integer primary key autoincrement, "
                                                      + KEY_TRAIN_ID + " text not null, " + KEY_TRAIN_INFO
                                                      + " blob, " + KEY_LAST_UPDATED + " long" + ");";

}
