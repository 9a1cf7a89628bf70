/*
 * A single SQLiteOpenHelper for a database whose one table, PACKAGES, holds an autoincrement id
 * and a package name. create must run before getInstance returns non-null. deletePackages empties
 * the table, opening or creating the database on first use.
 */
package com.lantavia.scanner.katastif;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The packages whose data waits for the upload to the cloud.
 */
public class DBKatastifAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "BDKatastif";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PACKAGES = "PACKAGES";

    private static DBKatastifAdapter sInstance;

    private DBKatastifAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call builds the instance; getInstance returns null until then.
     */
    public static synchronized void create(Context context) {
        if (sInstance == null) {
            sInstance = new DBKatastifAdapter(context.getApplicationContext());
        }
    }

    public static DBKatastifAdapter getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, at the first getWritableDatabase or
        // getReadableDatabase call.
        db.execSQL("CREATE TABLE " + TABLE_PACKAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PACKAGE TEXT NOT NULL)");
    }

    /**
     * With the version fixed at 1, databases made by this helper never trigger an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void deletePackages() {
        // A null where clause deletes every row. Synchronized, so concurrent calls run one after
        // another.
        getWritableDatabase().delete(TABLE_PACKAGES, null, null);
    }
}
