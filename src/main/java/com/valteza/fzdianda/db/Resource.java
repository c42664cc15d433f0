/*
 * Describes one row of the Resource table. The string constants name the table and its columns,
 * and the abstract accessors define the immutable value that AutoValue_Resource implements. MAPPER
 * turns a cursor row into that value, and createResource builds the ContentValues for a write.
 * Reads, writes and the schema in MySQLiteOpenHelper all use the same column constants.
 */
package com.valteza.fzdianda.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;

import com.google.auto.value.AutoValue;

import rx.functions.Func1;

/**
 * 资源的数据库实体
 */
@AutoValue
public abstract class Resource implements Parcelable {

    public static final String TABLE = "Resource";
    public static final String ID = "_id";
    public static final String RESOURCE_ID = "resource_id";
    public static final String NAME = "name";
    public static final String MD5 = "md5";
    public static final String POSITION = "position";
    public static final String RESOURCE_PATH = "resource_path";
    public static final String COVER_PATH = "cover_path";
    public static final String ASSOCIATE_ID = "associate_id";
    public static final String CREATE_DATE = "create_date";
    public static final String UPDATE_DATE = "update_date";

    public abstract long id();

    public abstract int resource_id();

    public abstract String name();

    public abstract String md5();

    public abstract int position();

    public abstract String resource_path();

    public abstract String cover_path();

    public abstract String associate_id();

    public  abstract long create_date();

    public  abstract  long update_date();

    /**
     * Reads the cursor's current row column by column, passing each constant above to Db, and
     * builds an AutoValue_Resource. That constructor throws if any of the five strings comes back
     * null.
     */
    public static final Func1<Cursor, Resource> MAPPER = new Func1<Cursor, Resource>() {
        @Override public Resource call(Cursor cursor) {
            long id = Db.getLong(cursor, ID);
            int resourceId=Db.getInt(cursor,RESOURCE_ID);
            String name= Db.getString(cursor,NAME);
            String md5=Db.getString(cursor,MD5);
            int position=Db.getInt(cursor,POSITION);
            String resourcePath=Db.getString(cursor,RESOURCE_PATH);
            String coverPath=Db.getString(cursor,COVER_PATH);
            String associatedId=Db.getString(cursor,ASSOCIATE_ID);
            long create=Db.getLong(cursor,CREATE_DATE);
            long update=Db.getLong(cursor,UPDATE_DATE);
            return new AutoValue_Resource(id,resourceId,name,md5,position,resourcePath,coverPath,associatedId,create,update);
        }
    };

    public static ContentValues createResource(int resourceId, String name, String md5, int position, String resourcePath, String coverPath, String associatedId, long create, long update){
        // ID is left out, so on insert SQLite assigns _id itself; create and update are put as
        // longs.
        ContentValues values = new ContentValues();
        values.put(Resource.RESOURCE_ID,resourceId);
        values.put(Resource.NAME,name);
        values.put(Resource.MD5,md5);
        values.put(Resource.POSITION,position);
        values.put(Resource.RESOURCE_PATH,resourcePath);
        values.put(Resource.COVER_PATH,coverPath);
        values.put(Resource.ASSOCIATE_ID,associatedId);
        values.put(Resource.CREATE_DATE,create);
        values.put(Resource.UPDATE_DATE,update);
        return values;
    }

    //url
    public String coverUrl;
    /**
     * coverUrl and isUpdate are mutable and sit outside the value: equals, hashCode, toString and
     * the parcel never include them. A parceled copy therefore has coverUrl null and isUpdate
     * false.
     */
    public boolean isUpdate = false;
}
