package com.valteza.fzdianda.db;

import android.database.Cursor;

/**
 * Cursor getters by column name; booleans are stored as 1/0.
 */
public class Db extends com.valteza.epub3reader.db.Db {

    public static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public static boolean getBoolean(Cursor cursor, String columnName) {
        return getInt(cursor, columnName) == 1;
    }
}
