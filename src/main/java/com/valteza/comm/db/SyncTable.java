/*
 * Keeps two collections of records, one local and one remote, in step. For each matched pair it
 * stores the local id, the remote id and the update time seen on each side at the last sync, in
 * its own SQLite table grouped by (tableName, associatedId). sync loads both sides into maps keyed
 * by id and walks the stored pairs to delete, copy or leave each record. It then adds every record
 * still unmatched on one side to the other side and records the new pair. SyncData does the reads
 * and writes, and DataAdapter supplies ids and update times.
 */
package com.valteza.comm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地数据与远程数据的双向同步。本地 id 与远程 id 的对应关系及上次同步时双方的更新时间
 * 保存在自己的数据库中，按 (tableName, associatedId) 分组。
 */
public class SyncTable<L, R> {
    private static final String DB_NAME = "comm_sync.db";
    private static final String TABLE = "SyncMapping";
    /** 写到远程后拿不到远程的更新时间时记下的值；下次同步时记下远程的时间，不算远程更新过。 */
    private static final long UNKNOWN_UPDATE = -1;
    /**
     * Shared by every instance and replaced only when a constructor is given a different
     * application context; both fields are read and written under the class lock.
     */
    private static DbHelper dbHelper;
    private static Context dbContext;

    private final SQLiteDatabase db;

    public SyncTable(Context context, Class<?> clazz) {
        // The class-level lock keeps two threads from building two helpers at once;
        // getWritableDatabase runs outside it and creates the table on first open.
        synchronized (SyncTable.class) {
            if (dbHelper == null || dbContext != context.getApplicationContext()) {
                dbContext = context.getApplicationContext();
                dbHelper = new DbHelper(dbContext);
            }
        }
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 未关联的本地数据上传，未关联的远程数据下载；一方已删除的在另一方删除；
     * 双方都在时把自上次同步后更新过的一方写到另一方（都更新时取更新时间较新的）。
     */
    public void sync(SyncData<L, R> syncData, DataAdapter<L> localAdapter, DataAdapter<R> remoteAdapter) {
        String tableName = syncData.getTableName();
        // The mapping column is TEXT and query arguments are strings, so the id is compared as
        // text.
        String associatedId = String.valueOf(syncData.getAssociatedId());

        Map<Long, R> remotes = new HashMap<Long, R>();
        Iterator<R> remoteIt = syncData.getRemoteDatas();
        while (remoteIt != null && remoteIt.hasNext()) {
            R r = remoteIt.next();
            // Null records are skipped; if two records report the same id, the later one replaces
            // the earlier in the map.
            if (r != null) {
                remotes.put(remoteAdapter.getId(r), r);
            }
        }
        Map<Long, L> locals = new HashMap<Long, L>();
        Iterator<L> localIt = syncData.getLocalDatas();
        while (localIt != null && localIt.hasNext()) {
            L l = localIt.next();
            if (l != null) {
                locals.put(localAdapter.getId(l), l);
            }
        }

        // All mappings are copied into memory and the cursor is closed before the loop below
        // deletes and updates rows in the same table.
        List<long[]> mappings = new ArrayList<long[]>();
        Cursor cur = db.rawQuery("SELECT _id, local_id, remote_id, local_update, remote_update FROM " + TABLE
                + " WHERE table_name = ? AND associated_id = ?", new String[]{tableName, associatedId});
        while (cur.moveToNext()) {
            // Array layout: [0] _id, [1] local_id, [2] remote_id, [3] local_update, [4]
            // remote_update.
            mappings.add(new long[]{cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getLong(3), cur.getLong(4)});
        }
        cur.close();

        for (long[] m : mappings) {
            long mappingId = m[0];
            long localId = m[1];
            long remoteId = m[2];
            // Removing matched records leaves only unmapped ones in the maps for the add passes
            // after this loop.
            L l = locals.remove(localId);
            R r = remotes.remove(remoteId);
            if (l == null && r == null) {
                deleteMapping(mappingId);
            } else if (l == null) {
                // The local record is gone, so the remote one is deleted; if that fails the
                // mapping is kept and the next sync tries again.
                if (syncData.deleteRemoteData(remoteId)) {
                    deleteMapping(mappingId);
                }
            } else if (r == null) {
                if (syncData.deleteLocalData(localId)) {
                    deleteMapping(mappingId);
                }
            } else {
                long localUpdate = localAdapter.getUpdateDate(l);
                long remoteUpdate = remoteAdapter.getUpdateDate(r);
                // Example: stored local 100 and remote 200, now local 150 and remote 200, so only
                // the local side changed and it is written to remote. If remote is now 180 as
                // well, both changed and 150 < 180, so remote wins; on equal times local wins.
                boolean localChanged = localUpdate != m[3];
                boolean remoteChanged = m[4] != UNKNOWN_UPDATE && remoteUpdate != m[4];
                if (localChanged && (!remoteChanged || localUpdate >= remoteUpdate)) {
                    if (syncData.modifyRemoteData(remoteId, l)) {
                        // The remote record is read back so its new update time is stored and the
                        // write is not seen as a remote change next sync; if it cannot be read,
                        // UNKNOWN_UPDATE is stored.
                        R modified = syncData.getRemoteData(remoteId);
                        updateMapping(mappingId, localUpdate,
                                modified != null ? remoteAdapter.getUpdateDate(modified) : UNKNOWN_UPDATE);
                    }
                } else if (remoteChanged) {
                    if (syncData.modifyLocalData(localId, r)) {
                        L modified = syncData.getLocalData(localId);
                        // Stores the local record's time after the write, or the remote time if
                        // the record cannot be read back.
                        updateMapping(mappingId, modified != null ? localAdapter.getUpdateDate(modified) : remoteUpdate,
                                remoteUpdate);
                    }
                } else if (m[4] == UNKNOWN_UPDATE) {
                    updateMapping(mappingId, m[3], remoteUpdate);
                }
            }
        }

        for (L l : locals.values()) {
            // -1 means the upload failed; no mapping is written, so the record is still unmatched
            // and is retried next sync.
            long remoteId = syncData.addData2Remote(l);
            if (remoteId != -1) {
                long update = localAdapter.getUpdateDate(l);
                R added = syncData.getRemoteData(remoteId);
                insertMapping(tableName, associatedId, localAdapter.getId(l), remoteId, update,
                        added != null ? remoteAdapter.getUpdateDate(added) : UNKNOWN_UPDATE);
            }
        }
        for (Map.Entry<Long, R> entry : remotes.entrySet()) {
            // Same as the upload pass: -1 leaves no mapping, and the local time falls back to the
            // remote time if the new record cannot be read back.
            long localId = syncData.addData2Local(entry.getValue());
            if (localId != -1) {
                long update = remoteAdapter.getUpdateDate(entry.getValue());
                L added = syncData.getLocalData(localId);
                insertMapping(tableName, associatedId, localId, entry.getKey(),
                        added != null ? localAdapter.getUpdateDate(added) : update, update);
            }
        }
    }

    private void insertMapping(String tableName, String associatedId, long localId, long remoteId,
                               long localUpdate, long remoteUpdate) {
        ContentValues values = new ContentValues();
        values.put("table_name", tableName);
        values.put("associated_id", associatedId);
        values.put("local_id", localId);
        values.put("remote_id", remoteId);
        values.put("local_update", localUpdate);
        values.put("remote_update", remoteUpdate);
        db.insert(TABLE, null, values);
    }

    private void updateMapping(long mappingId, long localUpdate, long remoteUpdate) {
        ContentValues values = new ContentValues();
        values.put("local_update", localUpdate);
        values.put("remote_update", remoteUpdate);
        db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(mappingId)});
    }

    private void deleteMapping(long mappingId) {
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(mappingId)});
    }

    /**
     * Gives sync the id used as the map key and the update time compared against the stored one.
     */
    public interface DataAdapter<T> {
        long getId(T data);

        long getCreateDate(T data);

        long getUpdateDate(T data);
    }

    /**
     * The add methods return the new id or -1 on failure, modify and delete report success, and
     * the get methods may return null; sync handles each of these cases.
     */
    public interface SyncData<L, R> {
        Iterator<R> getRemoteDatas();

        long addData2Remote(L data);

        R getRemoteData(long remoteId);

        boolean modifyRemoteData(long remoteId, L data);

        boolean deleteRemoteData(long remoteId);

        Iterator<L> getLocalDatas();

        long addData2Local(R data);

        L getLocalData(long localId);

        boolean modifyLocalData(long localId, R data);

        boolean deleteLocalData(long localId);

        String getTableName();

        long getAssociatedId();
    }

    /**
     * Creates the mapping table when the database file is first opened at schema version 1.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT NOT NULL,"
                    + " associated_id TEXT NOT NULL, local_id INTEGER NOT NULL, remote_id INTEGER NOT NULL,"
                    + " local_update INTEGER NOT NULL, remote_update INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
