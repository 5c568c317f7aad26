/*
 * Opens the "cyrelor.db" SQLite database at schema version 1, which holds one subscription_data
 * table of unique work ids.
 */
package com.cyrelor.base.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "cyrelor.db", null, 1);
    }
    /**
     * Builds from the application context so that the shared helper does not keep the caller's
     * context alive.
     */
    synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSubscriptionData = "CREATE TABLE IF NOT EXISTS subscription_data (_id INTEGER PRIMARY KEY,"+
                "work_id TEXT UNIQUE "+
                ")";
        db.execSQL(createTableSubscriptionData);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS subscription_data");
        onCreate(db);
    }
}
