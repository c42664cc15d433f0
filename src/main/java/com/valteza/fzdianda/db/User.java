/*
 * Holds one row of the User table as an immutable AutoValue record, with column-name constants
 * shared by the cursor mapper, the insert builder and the queries. The "current" user is always
 * the single row with the highest update_date: createQueryCurrentUser emits it reactively,
 * getCurrentUser and getLastUser read it synchronously, and logout rewrites it. Because every
 * lookup orders by update_date, a writer must refresh that column for a row to become the current
 * one.
 */
package com.valteza.fzdianda.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.google.auto.value.AutoValue;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

@AutoValue
public abstract class User implements Parcelable, com.valteza.epub3reader.db.User {

    /**
     * Passed to createQuery as the watched table, so observers re-run whenever this table is
     * changed through the same BriteDatabase.
     */
    public static final String TABLE = "User";
    public static final String ID = "_id";
    public static final String USER_ID = "userId";
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "passWord";
    public static final String ACTIVATE = "activate";
    public static final String PIC_URL = "picUrl";
    public static final String NAME = "name";
    public static final String SEX = "sex";
    public static final String MOBILE = "mobile";
    public static final String UNIT = "unit";
    public static final String EMAIL = "email";
    public static final String MEMBER_FLAG = "memberFlag";
    public static final String CARD_FLAG = "cardFlag";
    public static final String STATUS = "status";
    public static final String STUDENT_NO = "studentNo";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";

    /**
     * Maps the row at the cursor's current position only; the caller must have moved the cursor
     * first. The argument order must match the AutoValue_User constructor, which follows the
     * declaration order of the abstract accessors below.
     */
    public static final Func1<Cursor, User> MAPPER = new Func1<Cursor, User>() {
        @Override
        public User call(Cursor cursor) {
            long id = Db.getLong(cursor, ID);
            long userId = Db.getLong(cursor, USER_ID);
            String userName = Db.getString(cursor, USERNAME);
            String passWord = Db.getString(cursor, PASSWORD);
            boolean activate = Db.getBoolean(cursor, ACTIVATE);
            String picUrl = Db.getString(cursor, PIC_URL);
            String name = Db.getString(cursor, NAME);
            String sex = Db.getString(cursor, SEX);
            String mobile = Db.getString(cursor, MOBILE);
            String unit = Db.getString(cursor, UNIT);
            String email = Db.getString(cursor, EMAIL);
            boolean memberFlag = Db.getBoolean(cursor, MEMBER_FLAG);
            boolean cardFlag = Db.getBoolean(cursor, CARD_FLAG);
            String status = Db.getString(cursor, STATUS);
            String studentNo = Db.getString(cursor, STUDENT_NO);
            long create_date = Db.getLong(cursor, CREATE_DATE);
            long update_date = Db.getLong(cursor, UPDATE_DATE);
            return new AutoValue_User(id, userId, userName, passWord, activate, picUrl, name, sex, mobile,
                    unit, email, memberFlag, cardFlag, status, studentNo, create_date, update_date);
        }
    };

    /**
     * Leaves ID out, so the database assigns _id on insert; every other column is written,
     * including both timestamps supplied by the caller.
     */
    public static ContentValues createUser(long userId, String userName, String passWord, boolean activate,
                                           String picUrl, String name, String sex,
                                           String mobile, String unit, String email,
                                           boolean memberFlag, boolean cardFlag, String status,
                                           String studentNo, long create_date, long update_date) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_ID, userId);
        contentValues.put(USERNAME, userName);
        contentValues.put(PASSWORD, passWord);
        contentValues.put(ACTIVATE, activate);
        contentValues.put(PIC_URL, picUrl);
        contentValues.put(NAME, name);
        contentValues.put(SEX, sex);
        contentValues.put(MOBILE, mobile);
        contentValues.put(UNIT, unit);
        contentValues.put(EMAIL, email);
        contentValues.put(MEMBER_FLAG, memberFlag);
        contentValues.put(CARD_FLAG, cardFlag);
        contentValues.put(STATUS, status);
        contentValues.put(STUDENT_NO, studentNo);
        contentValues.put(CREATE_DATE, create_date);
        contentValues.put(UPDATE_DATE, update_date);
        return contentValues;
    }

    /**
     * Emits once on subscribe and again after each change to TABLE, mapping the latest row;
     * subscribers must handle a null value for "nobody logged in".
     */
    public static Observable<User> createQueryCurrentUser(BriteDatabase db) {
        return db.createQuery(TABLE, "SELECT * FROM " + TABLE + " order by update_date desc LIMIT 1").mapToList(MAPPER).map(new Func1<List<User>, User>() {
            @Override
            public User call(List<User> users) {
                // Only the newest row is checked: if it is inactive, the result is null even when
                // older rows are still marked active.
                if (users.size() == 0 || !users.get(0).activate())
                    return null;
                return users.get(0);
            }
        });
    }

    /**
     * Synchronous counterpart of createQueryCurrentUser; the cursor is closed on every path,
     * including an empty table.
     */
    public static User getCurrentUser(BriteDatabase db) {
        User user = null;
        Cursor cur = db.query("SELECT * FROM " + TABLE + " order by update_date desc LIMIT 1");
        // activate is read before mapping, so an inactive newest row returns null without building
        // a User.
        if (cur != null && cur.moveToFirst() && Db.getBoolean(cur, ACTIVATE)) {
            user = MAPPER.call(cur);
        }
        if (cur != null) {
            cur.close();
        }
        return user;
    }

    /**
     * Same lookup without the activate check, so after logout this still returns the logged-out
     * row while getCurrentUser returns null.
     */
    public static User getLastUser(BriteDatabase db) {
        User user = null;
        Cursor cur = db.query("SELECT * FROM " + TABLE + " order by update_date desc LIMIT 1");
        if (cur != null && cur.moveToFirst()) {
            user = MAPPER.call(cur);
        }
        if (cur != null) {
            cur.close();
        }
        return user;
    }

    /**
     * Changes only the newest row, and only when it is active; calling it when nobody is logged in
     * writes nothing.
     */
    public static void logout(BriteDatabase db) {
        Cursor cur = db.query("SELECT * FROM " + TABLE + " order by update_date desc LIMIT 1");
        if (cur != null && cur.moveToFirst() && Db.getBoolean(cur, ACTIVATE)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACTIVATE, false);
            // Setting update_date to now keeps this row the newest, so it stays the one
            // getLastUser finds; the update also triggers createQuery observers, which then emit
            // null.
            contentValues.put(UPDATE_DATE, new Date().getTime());
            db.update(TABLE, contentValues, ID + " = ?",
                    Db.getString(cur, ID));
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Local row key, separate from userId.
     */
    public abstract long id();

    @Override
    public abstract long userId();

    public abstract String userName();

    public abstract String passWord();

    public abstract boolean activate();

    public abstract String picUrl();

    public abstract String name();

    public abstract String sex();

    public abstract String mobile();

    public abstract String unit();

    public abstract String email();

    public abstract boolean memberFlag();

    public abstract boolean cardFlag();

    public abstract String status();

    public abstract String studentNo();

    /**
     * Milliseconds since the epoch, the same unit logout writes with Date.getTime().
     */
    public abstract long create_date();

    public abstract long update_date();

}
