/*
 * Lazily opens the app database and shares it. Each constructor call stores that manager in a
 * static field returned by getInstance, which is null until one is built. getBriteDatabase wraps
 * MySQLiteOpenHelper with SqlBrite on first use, sends query notifications on the io scheduler,
 * and returns the same wrapper afterwards.
 */
package com.valteza.fzdianda.db;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

public class MySQLiteManager {

    Application mApplication;

    public static MySQLiteManager getInstance() {
        return mySQLiteManager;
    }

    public MySQLiteManager(Application application) {

        mApplication = application;
        mySQLiteManager = this;
    }

    BriteDatabase db;

    public BriteDatabase getBriteDatabase(){
        if (db==null){
            final SQLiteOpenHelper sqLiteOpenHelper = new MySQLiteOpenHelper(mApplication);
            final SqlBrite sqlBrite = SqlBrite.create();
            db = sqlBrite.wrapDatabaseHelper(sqLiteOpenHelper, Schedulers.io());
        }
        return  db;
    }

    static MySQLiteManager mySQLiteManager;
}
