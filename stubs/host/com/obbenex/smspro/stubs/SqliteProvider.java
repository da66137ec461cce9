package com.obbenex.smspro.stubs;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Part of the phone's stand-in providers: each keeps its rows in an in-memory SQLite database
 * made from its schema.
 */
abstract class SqliteProvider extends ContentProvider {

    protected SQLiteOpenHelper helper;

    /** The statements that create the provider's tables and views. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
