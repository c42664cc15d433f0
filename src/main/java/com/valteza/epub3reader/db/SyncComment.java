/*
 * Maps rows of the SyncComment table to immutable AutoValue instances and builds the values for a
 * new row. MAPPER turns the cursor's current row into an instance with _id, book_id and user_id.
 * createSyncComment supplies only book_id and user_id and leaves _id out.
 */
package com.valteza.epub3reader.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.google.auto.value.AutoValue;

import rx.functions.Func1;

@AutoValue
public abstract class SyncComment implements Parcelable {
    public static final String TABLE = "SyncComment";

    // Columns
    public static final String ID = "_id";
    public static final String BOOK_ID = "book_id";
    public static final String USER_ID = "user_id";

    public static final Func1<Cursor, SyncComment> MAPPER = new Func1<Cursor, SyncComment>() {
        @Override
        public SyncComment call(Cursor cursor) {
            long id = Db.getLong(cursor, ID);
            String book_id = Db.getString(cursor, BOOK_ID);
            long user_id = Db.getLong(cursor, USER_ID);
            // The arguments follow the declaration order of the abstract accessors, which is the
            // order AutoValue uses for its generated constructor.
            return new AutoValue_SyncComment(id, book_id, user_id);
        }
    };

    /**
     * Builds the column values for an insert into TABLE. _id is not among them.
     */
    public static ContentValues createSyncComment(String book_id, long user_id) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, book_id);
        values.put(USER_ID, user_id);
        return values;
    }

    public abstract long id();
    public abstract String book_id();
    public abstract long user_id();
}
