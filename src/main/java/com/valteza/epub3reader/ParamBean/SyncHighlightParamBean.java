/*
 * Registers a sync task that reconciles locally stored highlights with a remote highlight service.
 * The task's call reads every row of the SyncHighlight table and, for each book/user pair, runs
 * SyncTable.sync with a MySyncData bridging the two sides and an adapter exposing a highlight's id
 * and dates. Remote operations go through the SyncHighlight interface supplied by the client;
 * local ones read and write the Highlight table directly, with no attachments involved.
 */
package com.valteza.epub3reader.ParamBean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.db.SyncTable;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.util.Iterator;
import java.util.List;

/**
 * 提供同步服务注册的参数.
 */
public class SyncHighlightParamBean extends ParamBean
{
    /**
     * Remote highlight operations for one book and user; addHighlight's int result serves as the
     * new remote id.
     */
    public interface SyncHighlight {
        List<com.valteza.epub3reader.db.Highlight> getHighlights(String book_id, long user_id);
        int addHighlight(com.valteza.epub3reader.db.Highlight highlight, String book_id, long user_id);
        boolean modifyHighlight(long id, com.valteza.epub3reader.db.Highlight highlight, String book_id, long user_id);
        boolean deleteHighlight(long id, String book_id, long user_id);
    }

    public static String TAG = "SyncHighlightParamBean";

    /**
     * Supplies id, create date and update date straight from a Highlight; passed as both adapter
     * arguments to sync since local and remote items are both Highlight.
     */
    SyncTable.DataAdapter myDataAdapter = new SyncTable.DataAdapter<com.valteza.epub3reader.db.Highlight>() {
        @Override
        public long getId(Highlight highlight) {
            return highlight.id();
        }

        @Override
        public long getCreateDate(Highlight highlight) {
            return highlight.create_date();
        }

        @Override
        public long getUpdateDate(Highlight highlight) {
            return highlight.update_date();
        }
    };

    Context context;
    public SyncHighlightParamBean(Context context){
        this.context = context;
    }
    @Override
    public SyncTask<?> getSyncTask()
    {
        return new SimpleSyncTask(new SimpleSyncTask.SimpleCallable<Boolean>() {
            BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
            // Null when the client offers no highlight sync; call then returns false before
            // reading any rows.
            SyncHighlightParamBean.SyncHighlight syncHighlight = Setting.getInstance().getClient().getSyncHighlight();
            SyncTable<com.valteza.epub3reader.db.Highlight, com.valteza.epub3reader.db.Highlight> syncTable = new SyncTable<>(context, Highlight.class);
            @Override
            public void stop() {
            }

            @Override
            public void delete() {

            }

            @Override
            public Boolean call() throws Exception {
                Log.d(TAG, "start-----");
                if(syncHighlight == null) return false;
                // 查询 SyncHighlight
                Cursor cur = db.query("SELECT * FROM SyncHighlight", null);
                if(cur != null) {
                    try {
                    // Each SyncHighlight row is one book/user pair; its _id is exposed to
                    // SyncTable as the associated id.
                    while(cur.moveToNext()) {
                        Log.d(TAG, "book_id=" + Db.getString(cur, "book_id") + "" +
                                ";user_id" + Db.getString(cur, "user_id"));
                        syncTable.sync(new MySyncData(
                                Db.getString(cur, "book_id"),
                                Db.getLong(cur, "user_id"),
                                Db.getLong(cur, "_id"),
                                syncHighlight
                        ), myDataAdapter, myDataAdapter);
                    }
                    } finally {
                        // Closed in finally so an exception from one pair's sync still releases
                        // the cursor before it propagates.
                        cur.close();
                    }
                }
                // Reports the stopped state at progress 100 after all pairs are done.
                stateChange(SyncTask.State.STOP, 100);
                Log.d(TAG, "end-----");
                return true;
            }
        });
    }

    class MySyncData implements SyncTable.SyncData<com.valteza.epub3reader.db.Highlight, com.valteza.epub3reader.db.Highlight> {

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        /**
         * Fully qualified class name rather than the SQL table name Highlight; returned by
         * getTableName.
         */
        String tableName = com.valteza.epub3reader.db.Highlight.class.getName();
        long userId;
        String bookId;
        long associatedId;
        SyncHighlightParamBean.SyncHighlight syncHighlight;

        public MySyncData(String bookId, long userId, long associatedId, SyncHighlightParamBean.SyncHighlight syncHighlight) {
            this.bookId = bookId;
            this.userId = userId;
            this.associatedId = associatedId;
            this.syncHighlight = syncHighlight;
        }

        @Override
        public Iterator<com.valteza.epub3reader.db.Highlight> getRemoteDatas() {
            return syncHighlight.getHighlights(bookId, userId).iterator();
        }

        @Override
        public long addData2Remote(com.valteza.epub3reader.db.Highlight highlight) {
            return syncHighlight.addHighlight(highlight, bookId, userId);
        }

        @Override
        public com.valteza.epub3reader.db.Highlight getRemoteData(long remoteId) {
            return null;
        }

        @Override
        public boolean modifyRemoteData(long remoteId, com.valteza.epub3reader.db.Highlight highlight) {
            return syncHighlight.modifyHighlight(remoteId, highlight, bookId, userId);
        }

        @Override
        public boolean deleteRemoteData(long remoteId) {
            return syncHighlight.deleteHighlight(remoteId, bookId, userId);
        }

        @Override
        public Iterator<com.valteza.epub3reader.db.Highlight> getLocalDatas() {
            // Streams this pair's Highlight rows from a single cursor, which hasNext closes and
            // drops once the rows are exhausted.
            return new Iterator<com.valteza.epub3reader.db.Highlight>() {
                Cursor cur = db.query("SELECT * FROM Highlight WHERE book_id = ? and user_id = ?",
                        String.valueOf(bookId), String.valueOf(userId));

                @Override
                public boolean hasNext() {
                    // Moves forward then back to test for a row without consuming it, so repeated
                    // hasNext calls do not skip rows.
                    boolean has = cur == null ? false : cur.moveToNext();
                    if(has){
                        cur.moveToPrevious();
                    }else if(cur != null && !cur.isClosed()) {
                        cur.close();
                        cur = null;
                    }
                    return has;
                }

                @Override
                public com.valteza.epub3reader.db.Highlight next() {
                    // Stays null once hasNext has closed the cursor.
                    com.valteza.epub3reader.db.Highlight highlight = null;
                    if (cur != null && !cur.isClosed()) {
                        cur.moveToNext();
                        highlight = com.valteza.epub3reader.db.Highlight.MAPPER.call(cur);
                    }
                    return highlight;
                }
            };
        }

        @Override
        public long addData2Local(Highlight highlight) {
            // Returns the new row id, or -1 if the insert fails; every field, including the dates,
            // comes from the incoming highlight.
            return db.insert("Highlight", Highlight.createHighlight(highlight.highlightId(),
                    highlight.name(), highlight.content(), highlight.serialize(), highlight.book_id(),
                    highlight.page_id(), highlight.user_id(), highlight.create_date(),
                    highlight.update_date(), highlight.order()));
        }

        @Override
        public Highlight getLocalData(long localId) {
            final Cursor cur = db.query("SELECT * FROM Highlight WHERE _id = ? ",
                    String.valueOf(localId));
            Highlight highlight = null;
            if(cur!=null){
                if(cur.moveToFirst()){
                    highlight = Highlight.MAPPER.call(cur);
                }
                cur.close();
            }
            return highlight;
        }

        @Override
        public boolean modifyLocalData(long localId, Highlight highlight) {
            Highlight localHighlight = null;
            final Cursor cur = db.query("SELECT * FROM Highlight WHERE _id = ? ",
                    String.valueOf(localId));
            if(cur!=null){
                if(cur.moveToFirst()){
                    localHighlight = Highlight.MAPPER.call(cur);
                }
                cur.close();
            }
            if(localHighlight == null) return false;
            // Keeps the local create_date; all other fields come from the incoming highlight.
            ContentValues cvHighlight = Highlight.createHighlight(highlight.highlightId(),
                    highlight.name(), highlight.content(), highlight.serialize(), highlight.book_id(),
                    highlight.page_id(), highlight.user_id(), localHighlight.create_date(),
                    highlight.update_date(), highlight.order());
            int count = db.update("Highlight", cvHighlight, "_id = ? ",
                    new String[]{String.valueOf(localId)});
            // True only when at least one row was updated.
            return count > 0 ? true : false;
        }

        @Override
        public boolean deleteLocalData(long localId) {
            db.delete("Highlight", "_id = ?", String.valueOf(localId));
            // Reports true whether or not a row with this id existed.
            return true;
        }

        @Override
        public String getTableName() {
            return tableName;
        }

        @Override
        public long getAssociatedId() {
            return associatedId;
        }
    }
}
