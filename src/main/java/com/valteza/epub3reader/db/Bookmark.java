/*
 * Describes one row of the Bookmark table and converts between that row and Java values. The
 * column-name constants are shared by three pieces of code. MAPPER turns the cursor's current row
 * into an immutable Bookmark, and createBookmark builds the ContentValues for writing a row. The
 * CREATE TABLE statement in MySQLiteOpenHelper uses them too. createBookmark2 builds a Bookmark
 * directly from values already in hand, including an id. Renaming a constant here changes the
 * column name that all three look for.
 */
package com.valteza.epub3reader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

import rx.functions.Func1;

/**
 * AutoValue for a row of the Bookmark table that is also {@linkplain Parcelable
 * parcelable}.
 */
@AutoValue
public abstract class Bookmark implements Parcelable {

    public static final String TABLE = "Bookmark";

    // Columns
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String SELECTION = "selection";
    public static final String BOOK_ID = "book_id";
    public static final String PAGE_ID = "page_id";
    public static final String USER_ID = "user_id";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
    /**
     * The column is kept distinct from order, an SQL keyword that would fail as an unquoted column
     * name in the CREATE TABLE built from this constant. The accessor below is still called
     * order().
     */
    public static final String ORDER = "orderValue";

    public abstract long id();

    public abstract String name();

    /**
     * content may be null, matching its column, which has no NOT NULL constraint.
     */
    @Nullable
    public abstract String content();

    public abstract String selection();

    public abstract String book_id();

    public abstract String page_id();

    public abstract long user_id();

    public abstract long create_date();

    public abstract long update_date();

    public abstract long order();

    /**
     * Reads the row the cursor is currently on and does not move it, so it must be applied once
     * per positioned row of a query result.
     */
    public static final Func1<Cursor, Bookmark> MAPPER = new Func1<Cursor, Bookmark>() {
        @Override
        public Bookmark call(Cursor cursor) {
            long id = Db.getLong(cursor, ID);
            String name = Db.getString(cursor, NAME);
            String content = Db.getString(cursor, CONTENT);
            String selection = Db.getString(cursor, SELECTION);
            String book_id = Db.getString(cursor, BOOK_ID);
            String page_id = Db.getString(cursor, PAGE_ID);
            long user_id = Db.getLong(cursor, USER_ID);
            long create_date = Db.getLong(cursor, CREATE_DATE);
            long update_date = Db.getLong(cursor, UPDATE_DATE);
            long order = Db.getLong(cursor, ORDER);

            // Arguments follow the same order as in createBookmark2. Most of them are Strings, so
            // a swap here would compile and silently put values in the wrong fields.
            return new AutoValue_Bookmark(id, name, content, selection, book_id, page_id, user_id, create_date, update_date, order);
        }
    };

    public static ContentValues createBookmark(
            String name, String content, String selection,
            String book_id, String page_id,
            long user_id, long create_date, long update_date, long order) {
        // No _id entry is added. On insert, SQLite therefore picks the key for the INTEGER PRIMARY
        // KEY column, and an update through these values leaves _id unchanged. selection, book_id
        // and page_id go into NOT NULL columns, so passing null for any of them makes the database
        // reject the row.
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(CONTENT, content);
        values.put(SELECTION, selection);
        values.put(BOOK_ID, book_id);
        values.put(PAGE_ID, page_id);
        values.put(USER_ID, user_id);
        values.put(CREATE_DATE, create_date);
        values.put(UPDATE_DATE, update_date);
        values.put(ORDER, order);

        return values;
    }

    public static Bookmark createBookmark2(
            long id, String name, String content, String selection,
            String book_id, String page_id,
            long user_id, long create_date, long update_date, long order) {

        // Unlike MAPPER, this takes the id from the caller, so it can describe a row that is
        // already stored or one that has not been written yet.
        return new AutoValue_Bookmark(id, name, content, selection, book_id, page_id, user_id, create_date, update_date, order);
    }

}
