/*
 * Defines the Attachment table and column names, plus four TYPE_ string constants. It declares the
 * six abstract accessors that a concrete value class fills in. Data goes into the database as
 * ContentValues built by createAttachment and comes back out through MAPPER, which reads one
 * cursor row into a value object. createAttachment2 builds the same kind of value object directly
 * from arguments, without a cursor.
 */
package com.valteza.epub3reader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import rx.functions.Func1;

public abstract class Attachment implements Parcelable {

    /**
     * Column names shared by createAttachment and MAPPER. Renaming one changes both the writes and
     * the reads.
     */
    public static final String TABLE = "Attachment";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String ATTACHMENT_TYPE = "attachment_type";
    public static final String ATTACHMENT_PATH = "attachment_path";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";

    /**
     * Each of these constants has its own name as its string value.
     */
    public static final String TYPE_SCRAWL = "TYPE_SCRAWL";
    public static final String TYPE_UNKNOWN = "TYPE_UNKNOWN";
    public static final String TYPE_IMAGE = "TYPE_IMAGE";
    public static final String TYPE_AUDIO = "TYPE_AUDIO";


    public abstract long id();

    public abstract String name();

    public abstract String attachment_type();

    public abstract String attachment_path();

    public abstract long create_date();

    public abstract long update_date();


    /**
     * Puts the five data columns under their column-name keys and leaves ID out. The returned
     * values therefore carry no row id. Null strings are put as given, because no check is made
     * here.
     */
    public static ContentValues createAttachment(String name, String attachment_type, String attachment_path, long create_date,
                                                 long update_date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NAME, name);
        contentValues.put(ATTACHMENT_TYPE, attachment_type);
        contentValues.put(ATTACHMENT_PATH, attachment_path);
        contentValues.put(CREATE_DATE, create_date);
        contentValues.put(UPDATE_DATE, update_date);
        return contentValues;
    }

    public static Attachment createAttachment2(long id, String name, String attachment_type, String attachment_path, long create_date,
                                               long update_date) {
        return new AutoValue_Attachment(id, name, attachment_type, attachment_path, create_date, update_date);
    }


    /**
     * For each cursor row, reads every column by name through the Db helpers and passes the six
     * values to the concrete value class. The id comes from the _id column, which createAttachment
     * never writes.
     */
    public static final Func1<Cursor, Attachment> MAPPER = cursor -> {
        long id = Db.getLong(cursor, ID);
        String name = Db.getString(cursor, NAME);
        String attachment_type = Db.getString(cursor, ATTACHMENT_TYPE);
        String attachment_path = Db.getString(cursor, ATTACHMENT_PATH);
        long create_date = Db.getLong(cursor, CREATE_DATE);
        long update_date = Db.getLong(cursor, UPDATE_DATE);
        return new AutoValue_Attachment(id, name, attachment_type, attachment_path, create_date, update_date);
    };
}
