/*
 * Holds the app-wide database entry point. Constructing it with the Application stores it in a
 * static field, which getInstance returns. getBriteDatabase opens the SQLite helper and wraps it
 * for reactive queries on first use, then reuses that wrapper afterwards. The constructor must run
 * before getInstance is called, which otherwise returns null.
 */
package com.valteza.epub3reader.db;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

public class MySQLiteManager {
    Application mApplication;

    static MySQLiteManager mySQLiteManager;

    public static MySQLiteManager getInstance() {
        return mySQLiteManager;
    }

    public MySQLiteManager(Application mApplication) {
        this.mApplication = mApplication;
        mySQLiteManager = this;
    }

    BriteDatabase db;

    public BriteDatabase getBriteDatabase() {
        if (db == null) {
            SQLiteOpenHelper sqLiteOpenHelper = new MySQLiteOpenHelper(mApplication);

            SqlBrite sqlBrite = SqlBrite.create();

            // Schedulers.io() is the scheduler SqlBrite uses for the queries and change
            // notifications of this wrapper.
            db = sqlBrite.wrapDatabaseHelper(sqLiteOpenHelper, Schedulers.io());
        }
        return db;
    }
}
