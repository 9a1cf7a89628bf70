/*
 * Wraps SQLiteOpenHelper so that the caller's observer creates and migrates the schema, while thin
 * helpers run queries, inserts and deletes on the writable database. SQLiteOpenHelper calls
 * onCreate or onUpgrade on the first getWritableDatabase, so the observer must be in place before
 * any helper runs. generateSQLQueryCreateTable builds CREATE TABLE text that an observer can
 * execute in its onCreate.
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * SQLite database whose creation and upgrade are left to the observer.
 */
public class DBGenericAdapter extends SQLiteOpenHelper {

    public interface DBObserver {
        void onCreate(SQLiteDatabase database);

        void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
    }

    private final DBObserver mObserver;

    public DBGenericAdapter(Context context, String name, int version, DBObserver observer) {
        super(context, name, null, version);
        mObserver = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        mObserver.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        mObserver.onUpgrade(database, oldVersion, newVersion);
    }

    public Cursor execQuery(String table, String[] columns, String where, String[] whereArgs,
                            String groupBy, String having, String orderBy) {
        // Queries also open the writable database, which can create or upgrade it on first use.
        return getWritableDatabase().query(table, columns, where, whereArgs, groupBy, having, orderBy);
    }

    public long insertRow(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int deleteRows(String table, String where) {
        return getWritableDatabase().delete(table, where, null);
    }

    /**
     * params: the table name, then column name and type pairs.
     */
    public String generateSQLQueryCreateTable(List<String> params) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(params.get(0)).append(" (");
        // Pairs are read only while both members exist, so an odd trailing name is dropped;
        // ["t","id","INTEGER","name","TEXT"] gives "CREATE TABLE t (id INTEGER, name TEXT)". An
        // empty list throws at params.get(0).
        for (int i = 1; i + 1 < params.size(); i += 2) {
            if (i > 1) {
                sql.append(", ");
            }
            sql.append(params.get(i)).append(' ').append(params.get(i + 1));
        }
        return sql.append(")").toString();
    }
}
