/*
 * Maps the Comment table to immutable Comment values and back; each row carries a comment kind, an
 * attachment id and a text selection. The column-name constants tie together MAPPER, createComment
 * and the CREATE statement in MySQLiteOpenHelper. MAPPER reads the cursor's current row into a
 * Comment, and createComment builds ContentValues for writing a row without its _id.
 * createComment2 builds a Comment straight from values that include an id. The TYPE_ constants are
 * candidate values for comment_type, which is stored as plain text.
 */
package com.valteza.epub3reader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

import rx.functions.Func1;

/**
 * AutoValue for a row of the Comment table that is also {@linkplain Parcelable
 * parcelable}.
 */
@AutoValue
public abstract class Comment implements Parcelable {

    public static final String TABLE = "Comment";

    // Columns
    public static final String ID = "_id";
    /**
     * commentId is a text key kept beside the numeric _id. The schema gives it no UNIQUE rule, so
     * two rows may share one.
     */
    public static final String COMMENT_ID = "commentId";
    public static final String NAME = "name";
    public static final String CONTENT = "content";
    public static final String DESCRIPTION = "description";
    public static final String COMMENT_TYPE = "comment_type";
    public static final String BOOK_ID = "book_id";
    public static final String PAGE_ID = "page_id";
    public static final String USER_ID = "user_id";
    public static final String ATTACHMENT_ID = "attachment_id";
    public static final String SELECTION = "selection";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";
    /**
     * Stored under orderValue because a bare order column would clash with the SQL ORDER keyword
     * in the table definition.
     */
    public static final String ORDER = "orderValue";

    /**
     * Candidate contents of the comment_type column. The column is free TEXT with no check, so
     * nothing in the schema limits it to these five values.
     */
    public static final String TYPE_SCRAWL = "TYPE_SCRAWL";
    public static final String TYPE_AUDIO = "TYPE_AUDIO";
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    public static final String TYPE_NOTE = "TYPE_NOTE";
    public static final String TYPE_UNKNOWN = "TYPE_UNKNOWN";


    public abstract long id();

    public abstract String commentId();

    public abstract String name();

    @Nullable
    public abstract String content();

    public abstract String description();

    public abstract String comment_type();

    /**
     * The column is declared NOT NULL DEFAULT 0, so a row written without it reads back as 0
     * rather than null.
     */
    public abstract long attachment_id();

    public abstract String book_id();

    public abstract String page_id();

    public abstract long user_id();

    public abstract String selection();

    public abstract long create_date();

    public abstract long update_date();

    public abstract long order();

    public static final Func1<Cursor, Comment> MAPPER = new Func1<Cursor, Comment>() {
        @Override
        public Comment call(Cursor cursor) {
            // Each local is read through its own column constant, so the order of these reads does
            // not matter. The order of the constructor arguments below does matter.
            long id = Db.getLong(cursor, ID);
            String commentId = Db.getString(cursor, COMMENT_ID);
            String name = Db.getString(cursor, NAME);
            String content = Db.getString(cursor, CONTENT);
            String description = Db.getString(cursor, DESCRIPTION);
            String comment_type = Db.getString(cursor, COMMENT_TYPE);
            long attachment_id = Db.getLong(cursor, ATTACHMENT_ID);
            String book_id = Db.getString(cursor, BOOK_ID);
            String page_id = Db.getString(cursor, PAGE_ID);
            long user_id = Db.getLong(cursor, USER_ID);
            String selection = Db.getString(cursor, SELECTION);
            long create_date = Db.getLong(cursor, CREATE_DATE);
            long update_date = Db.getLong(cursor, UPDATE_DATE);
            long order = Db.getLong(cursor, ORDER);

            // Argument order differs from the column declaration order: attachment_id comes before
            // book_id, and selection comes after user_id. This is the same order createComment2
            // uses, and a swap among the String arguments would compile unnoticed.
            return new AutoValue_Comment(id, commentId, name, content, description, comment_type, attachment_id, book_id,
                    page_id, user_id, selection, create_date, update_date, order);
        }
    };

    public static ContentValues createComment(
            String commentId, String name, String content,
            String description, String comment_type,
            long attachment_id, String book_id, String page_id,
            long user_id, String selection, long create_date, long update_date, long order) {
        // Omits _id so that SQLite assigns it on insert. Every other NOT NULL column gets a value
        // here. A null book_id, page_id or selection is rejected by its NOT NULL constraint.
        ContentValues values = new ContentValues();
        values.put(COMMENT_ID, commentId);
        values.put(NAME, name);
        values.put(CONTENT, content);
        values.put(DESCRIPTION, description);
        values.put(COMMENT_TYPE, comment_type);
        values.put(ATTACHMENT_ID, attachment_id);
        values.put(BOOK_ID, book_id);
        values.put(PAGE_ID, page_id);
        values.put(USER_ID, user_id);
        values.put(SELECTION, selection);
        values.put(CREATE_DATE, create_date);
        values.put(UPDATE_DATE, update_date);
        values.put(ORDER, order);
        return values;
    }

    public static Comment createComment2(
            long id, String commentId, String name, String content,
            String description, String comment_type,
            long attachment_id, String book_id, String page_id,
            long user_id, String selection, long create_date, long update_date, long order) {

        // Takes the id from the caller instead of a cursor, so the result can stand for a row that
        // is stored or not yet stored.
        return new AutoValue_Comment(id, commentId, name, content, description, comment_type, attachment_id, book_id,
                page_id, user_id, selection, create_date, update_date, order);
    }
}
