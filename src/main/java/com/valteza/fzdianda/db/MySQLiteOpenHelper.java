/*
 * Defines the schema for the fzdianda.db file. onCreate runs the two CREATE TABLE statements the
 * first time the database is opened. The Resource table takes its column names from Resource's
 * constants, while the User table spells its column names out literally.
 */
package com.valteza.fzdianda.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /** 数据库名称. */
    public static final String NAME = "fzdianda.db";

    /** 数据库版本号. */
    public static final int VERSION = 1;

    public MySQLiteOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
     * out. The date columns have TEXT affinity, so long values put into them are stored as text.
     */
    private static final String CREATE_RESOURCE =
            "CREATE TABLE " + Resource.TABLE+
                    "("
                    + Resource.ID + " INTEGER NOT NULL PRIMARY KEY,"
                    + Resource.RESOURCE_ID + " INTEGER NOT NULL DEFAULT 0,"
                    + Resource.NAME + " TEXT,"
                    + Resource.MD5 + " TEXT,"
                    + Resource.POSITION + " INTEGER NOT NULL DEFAULT 0,"
                    + Resource.RESOURCE_PATH + " TEXT NOT NULL,"
                    + Resource.COVER_PATH + " TEXT NOT NULL,"
                    + Resource.ASSOCIATE_ID + " TEXT NOT NULL,"
                    + Resource.CREATE_DATE + " TEXT NOT NULL,"
                    + Resource.UPDATE_DATE + " TEXT NOT NULL"
                    + ")";
    private static final String CREATE_USER =
            "CREATE TABLE User"+
                    "("
                    +"_id INTEGER NOT NULL PRIMARY KEY,"
                    +"userId INTEGER NOT NULL,"
                    +"userName TEXT NOT NULL,"
                    +"passWord TEXT NOT NULL,"
                    +"activate TEXT NOT NULL,"
                    +"picUrl TEXT,"
                    +"name TEXT,"
                    +"sex INTEGER,"
                    +"mobile TEXT,"
                    +"unit TEXT,"
                    +"email TEXT,"
                    +"memberFlag TEXT,"
                    +"cardFlag TEXT,"
                    +"status TEXT,"
                    +"studentNo TEXT,"
                    +"create_date TEXT NOT NULL,"
                    +"update_date TEXT NOT NULL"
                    + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RESOURCE);
        db.execSQL(CREATE_USER);
    }

    /**
     * Runs when VERSION exceeds the version recorded in an existing file. Its empty body leaves
     * both tables as they are, and onCreate is not run again for that file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
