/*
 * Reads a cursor's current row by column name instead of index.
 */
package com.valteza.epub3reader.db;

import android.database.Cursor;

/**
 * Cursor getters by column name.
 */
public class Db {

    public static long getLong(Cursor cursor, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }
}
