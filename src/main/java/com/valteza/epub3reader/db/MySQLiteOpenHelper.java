/*
 * Defines the app's SQLite schema, creates it, and migrates it between versions. Android calls
 * onCreate when epub3reader.db does not exist yet, and that method runs every CREATE statement.
 * Android calls onUpgrade when the stored version is below VERSION, and that method steps through
 * each intermediate version's changes. The table statements take their column names from the
 * Comment, Highlight and Bookmark constants, so those classes and this schema must change
 * together. The Attachment table and the three Sync tables are spelled out inline.
 */
package com.valteza.epub3reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    public static final String NAME = "epub3reader.db";
    /**
     * Raising this number makes Android call onUpgrade on existing installs. A matching case must
     * then exist there, since a version with no case applies no change.
     */
    public static final int VERSION = 4;


    public MySQLiteOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * attachment_id is the only column with a default, 0. Every other NOT NULL column must be
     * supplied on insert.
     */
    private static final String CREATE_COMMENT = "CREATE TABLE "+Comment.TABLE+"("+ Comment.ID+" INTEGER NOT NULL PRIMARY KEY,"+
            Comment.COMMENT_ID+" TEXT,"+
            Comment.NAME+" TEXT,"+
            Comment.CONTENT+" TEXT,"+
            Comment.DESCRIPTION+" TEXT,"+
            Comment.COMMENT_TYPE+" TEXT,"+
            Comment.ATTACHMENT_ID+" INTEGER NOT NULL DEFAULT 0,"+
            Comment.BOOK_ID+" TEXT NOT NULL,"+
            Comment.PAGE_ID+" TEXT NOT NULL,"+
            Comment.USER_ID+" INTEGER NOT NULL,"+
            Comment.SELECTION+" TEXT NOT NULL,"+
            Comment.CREATE_DATE+" TEXT NOT NULL,"+
            Comment.UPDATE_DATE+" TEXT NOT NULL,"+
            Comment.ORDER+" TEXT NOT NULL"+")";


    private static final String CREATE_ATTACHMENT = "CREATE TABLE Attachment(_id INTEGER NOT NULL PRIMARY KEY,"+
            "name TEXT,"+
            "attachment_type TEXT,"+
            "attachment_path TEXT,"+
            "create_date TEXT NOT NULL,"+
            "update_date TEXT NOT NULL"+")";

    private static final String CREATE_HIGHLIGHT = "CREATE TABLE "+Highlight.TABLE+"("+ Highlight.ID+" INTEGER NOT NULL PRIMARY KEY,"+
            Highlight.HIGHLIGHT_ID+" TEXT,"+
            Highlight.NAME+" TEXT,"+
            Highlight.CONTENT+" TEXT,"+
            Highlight.SERIALIZE+" TEXT NOT NULL,"+
            Highlight.BOOK_ID+" TEXT NOT NULL,"+
            Highlight.PAGE_ID+" TEXT NOT NULL,"+
            Highlight.USER_ID+" INTEGER NOT NULL,"+
            Highlight.CREATE_DATE+" TEXT NOT NULL,"+
            Highlight.UPDATE_DATE+" TEXT NOT NULL,"+
            Highlight.ORDER+" TEXT NOT NULL"+")";

    /**
     * Unlike Comment and Highlight, Bookmark has no text id column of its own, so its rows are
     * identified only by _id.
     */
    private static final String CREATE_BOOKMARK = "CREATE TABLE "+Bookmark.TABLE+"("+ Bookmark.ID+" INTEGER NOT NULL PRIMARY KEY,"+
            Bookmark.NAME+" TEXT,"+
            Bookmark.CONTENT+" TEXT,"+
            Bookmark.SELECTION+" TEXT NOT NULL,"+
            Bookmark.BOOK_ID+" TEXT NOT NULL,"+
            Bookmark.PAGE_ID+" TEXT NOT NULL,"+
            Bookmark.USER_ID+" INTEGER NOT NULL,"+
            Bookmark.CREATE_DATE+" TEXT NOT NULL,"+
            Bookmark.UPDATE_DATE+" TEXT NOT NULL,"+
            Bookmark.ORDER+" TEXT NOT NULL"+")";


    /**
     * Each of the three Sync tables allows at most one row per (book_id, user_id) pair. A second
     * insert for the same pair violates the my_unique constraint.
     */
    private static final String CREATE_SYNCCOMMENT = "CREATE TABLE SyncComment(_id INTEGER NOT NULL PRIMARY KEY,"+
            "book_id TEXT NOT NULL,"+
            "user_id INTEGER NOT NULL,"+

            "CONSTRAINT my_unique UNIQUE (book_id,user_id)"+")";



    private static final String CREATE_SYNCHIGHLIGHT = "CREATE TABLE SyncHighlight(_id INTEGER NOT NULL PRIMARY KEY,"+
            "book_id TEXT NOT NULL,"+
            "user_id INTEGER NOT NULL,"+

            "CONSTRAINT my_unique UNIQUE (book_id,user_id)"+")";

    private static final String CREATE_SYNCBOOKMARK = "CREATE TABLE SyncBookmark(_id INTEGER NOT NULL PRIMARY KEY,"+
            "book_id TEXT NOT NULL,"+
            "user_id INTEGER NOT NULL,"+
            "CONSTRAINT my_unique UNIQUE (book_id,user_id)"+")";


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("MySQLiteOpenHelper", "onCreate");

        // Creates the four content tables, then the three Sync tables. No table declares a foreign
        // key, so the order of these statements does not matter.
        sqLiteDatabase.execSQL(CREATE_COMMENT);
        sqLiteDatabase.execSQL(CREATE_ATTACHMENT);
        sqLiteDatabase.execSQL(CREATE_HIGHLIGHT);
        sqLiteDatabase.execSQL(CREATE_BOOKMARK);

        sqLiteDatabase.execSQL(CREATE_SYNCCOMMENT);
        sqLiteDatabase.execSQL(CREATE_SYNCBOOKMARK);
        sqLiteDatabase.execSQL(CREATE_SYNCHIGHLIGHT);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Apply each version's migration step in turn
        for (int oV = oldVersion + 1; oV <= newVersion; oV++) {
            // Each case turns version oV-1 into oV. For example, upgrading from 2 to 4 runs case 3
            // and then case 4, and skips case 2.
            switch (oV) {
                // Drops and recreates Attachment, Comment and Highlight, so any rows they held are
                // lost. Bookmark is left untouched.
                case 2:
                    sqLiteDatabase.execSQL("drop table Attachment");
                    sqLiteDatabase.execSQL("drop table "+ Comment.TABLE);
                    sqLiteDatabase.execSQL("drop table "+ Highlight.TABLE);

                    sqLiteDatabase.execSQL(CREATE_COMMENT);
                    sqLiteDatabase.execSQL(CREATE_ATTACHMENT);
                    sqLiteDatabase.execSQL(CREATE_HIGHLIGHT);
                    break;
                case 3:
                    // Empties Comment, Attachment and Highlight but keeps their structure, then
                    // adds SyncComment and SyncBookmark. SyncHighlight is left for case 4.
                    sqLiteDatabase.execSQL("delete from "+ Comment.TABLE);
                    sqLiteDatabase.execSQL("delete from Attachment");
                    sqLiteDatabase.execSQL("delete from "+ Highlight.TABLE);

                    sqLiteDatabase.execSQL(CREATE_SYNCCOMMENT);
                    sqLiteDatabase.execSQL(CREATE_SYNCBOOKMARK);
                    break;


                case 4:
                    // Adds SyncHighlight, which case 3 did not create. A database upgraded to
                    // version 4 therefore ends with the same three Sync tables that onCreate
                    // builds.
                    sqLiteDatabase.execSQL(CREATE_SYNCHIGHLIGHT);
                    break;

            }
        }
    }
}
