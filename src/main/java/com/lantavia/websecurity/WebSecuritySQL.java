/*
 * Keeps a local SQLite cache of URLs and domains already judged clean, each row stamped with the
 * time it was stored, in the WHITELIST_SDK table of the BDWebSecurity database. create builds one
 * instance that getInstance then shares. Every read and write goes through DBGenericAdapter under
 * one static lock. Rows are added by insertUrlInWhiteList and read by isInWhiteList and
 * getCategoriesForUrlOrDomain. Rows past their age limit are dropped either during a lookup or in
 * bulk by updateTimeStamp.
 */
package com.lantavia.websecurity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

import org.joda.time.DateTimeUtils;

class WebSecuritySQL implements DBGenericAdapter.DBObserver {
    private static final String TAG = WebSecuritySQL.class.getSimpleName();

    /**
     * Static, so every caller of the methods below is serialized on this one lock.
     */
    private static final Object mutex = new Object();
    /**
     * Set by create and never cleared here, so getInstance returns null until create has run.
     */
    private static WebSecuritySQL mInstance;

    private DBGenericAdapter mDBGenAdapter;

    private static final String DATABASE_NAME = "BDWebSecurity";
    private static final int DATABASE_VERSION = 2;
    /**
     * Projection used by all three queries; the names must match the columns declared in
     * createWebSecurityTable.
     */
    private String[] mColumns = new String[]{"_id", "URL", "DOMAIN", "CATEGORIES", "TIMESTAMP"};

    private WebSecuritySQL(Context context) {
        // The adapter gets this object as its DBObserver, which is how onCreate and onUpgrade
        // below are reached.
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);
    }

    /**
     * Only the first call builds the instance; later calls keep it, even when they pass another
     * Context.
     */
    public static void create(final Context context) {
        if (mInstance == null) {
            mInstance = new WebSecuritySQL(context);
        }
    }

    public static WebSecuritySQL getInstance() {
        return mInstance;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    protected void resetWhiteListData() {
        synchronized (mutex) {
            if (mDBGenAdapter != null) {
                mDBGenAdapter.deleteRows("WHITELIST_SDK", null);
            }
        }
    }

    /**
     * Inserts only when no row has both the same URL and the same DOMAIN, so a repeated pair keeps
     * its first row and older timestamp. A null categories leaves that column out of the insert.
     * SQLite errors are logged and swallowed.
     */
    void insertUrlInWhiteList(@NonNull String urlCloud, @NonNull String domainCloud, @Nullable String categories, long timestampUrl) {
        synchronized (mutex) {
            if (mDBGenAdapter != null) {
                ContentValues values = new ContentValues();
                values.put("URL", urlCloud);
                values.put("DOMAIN", domainCloud);
                values.put("TIMESTAMP", timestampUrl);
                if (categories != null) {
                    values.put("CATEGORIES", categories);
                }
                Cursor cursor = null;
                try {
                    // Both columns must match here, unlike the lookups below which accept either
                    // one; values are escaped because they are spliced into the SQL text.
                    String where = "URL = '" + escape(urlCloud) + "' AND "
                            + "DOMAIN = '" + escape(domainCloud) + "' ";

                    cursor = mDBGenAdapter.execQuery("WHITELIST_SDK", mColumns, where, null, null, null, null);
                    if (cursor.getCount() == 0) {
                        BDUtils.logDebugError(TAG, "LOG_GEO: ADAUG DOMENIU IN BAZA DE DATE: " + domainCloud + " DE LA URL: " + urlCloud);
                        mDBGenAdapter.insertRow("WHITELIST_SDK", values);
                    }
                } catch (SQLiteException exception) {
                    BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - insertUrlInWhiteList: " + exception.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Gives true when a row matches the URL or the domain and the first such row is still fresh. A
     * stale first row deletes every row matching the same filter and gives false, so the caller
     * treats the URL as unknown. No match, a null cursor or an SQLite error also gives false.
     */
    boolean isInWhiteList(String urlToVerify, String domeniu) {
        synchronized (mutex) {
            Cursor cursor = null;
            try {
                String where = "URL = '" + escape(urlToVerify) + "' OR "
                        + "DOMAIN = '" + escape(domeniu) + "' ";

                cursor = mDBGenAdapter.execQuery("WHITELIST_SDK", mColumns, where, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first matching row's age is checked; if moveToFirst fails the
                    // method still reports a match.
                    if (cursor.moveToFirst()) {
                        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                        // WHITE_LIST_TIME is 1,800,000 ms, 30 minutes. For example, a row stored
                        // at 1,000,000 and checked at 2,900,000 is 1,900,000 old, so every row
                        // matching the filter is deleted.
                        if (DateTimeUtils.currentTimeMillis() - timestamp > DefinesTableSQL.SqlWebSecurityTable.WHITE_LIST_TIME) {
                            mDBGenAdapter.deleteRows("WHITELIST_SDK", where);
                            return false;
                        }
                    }
                    return true;
                }
            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - isInWhiteList: " + e.toString());
                return false;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return false;
    }

    /**
     * The current time is built into the SQL: with now at 5,000,000 the filter reads 5000000 -
     * TIMESTAMP > 1800000, which removes every row stored before 3,200,000, more than 30 minutes
     * earlier.
     */
    void updateTimeStamp() {
        synchronized (mutex) {
            if (mDBGenAdapter == null) return;
            String where = System.currentTimeMillis() + " - TIMESTAMP > 1800000";
            mDBGenAdapter.deleteRows("WHITELIST_SDK", where);
        }
    }

    /**
     * Gives the CATEGORIES text of the first row that matches the URL or the domain, ignoring the
     * row's age. It is null when nothing matches, when the column is NULL or when the query fails.
     */
    @Nullable
    String getCategoriesForUrlOrDomain(@NonNull String url, @NonNull String domain) {
        synchronized (mutex) {
            String categories = null;
            Cursor cursor = null;
            try {
                String where = "URL = '" + escape(url) + "' OR "
                        + "DOMAIN = '" + escape(domain) + "' ";

                cursor = mDBGenAdapter.execQuery("WHITELIST_SDK", mColumns, where, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    categories = cursor.getString(cursor.getColumnIndex("CATEGORIES"));
                }
            } catch (SQLiteException e) {
                BDUtils.logDebugError(TAG, "WebSecuritySDK - WebSecuritySQL - getCategoriesForUrlOrDomain: " + e.toString());
            } finally {
                if (cursor != null) cursor.close();
            }

            return categories;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        BDUtils.logDebugError(TAG, "LOG_GEO: AM INTRAT IN onCreate - WebSecDBAdapter-WebSecuritySDK");
        createWebSecurityTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (BDUtils.DEBUG)
            Log.e(TAG, "WebSecuritySQL adapter  - onUpgrade");

        database.execSQL("DROP TABLE IF EXISTS WHITELIST_SDK");
        createWebSecurityTable(database);
    }

    /**
     * The list holds the table name first, then column names and types in alternating pairs, and
     * generateSQLQueryCreateTable builds the statement from them. An SQLiteException here is
     * swallowed.
     */
    private void createWebSecurityTable(@NonNull SQLiteDatabase database) {
        ArrayList<String> tabParams = new ArrayList<>();

        tabParams.add("WHITELIST_SDK");
        tabParams.add("_id");
        tabParams.add("integer primary key autoincrement");
        tabParams.add("URL");
        tabParams.add("text");
        tabParams.add("DOMAIN");
        tabParams.add("text");
        tabParams.add("CATEGORIES");
        tabParams.add("text");
        tabParams.add("TIMESTAMP");
        tabParams.add("long");

        try {
            database.execSQL(mDBGenAdapter.generateSQLQueryCreateTable(tabParams));
        } catch (SQLiteException e) {
            // errors while creating the table are ignored
        }
    }
}
