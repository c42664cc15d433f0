/*
 * Registers a sync task that reconciles locally stored comments, each optionally carrying an
 * attachment file, with a remote comment service. The task's call reads every row of the
 * SyncComment table and, for each book/user pair, runs SyncTable.sync with a MySyncData and an
 * adapter that exposes a Data's id and dates. MySyncData is the bridge SyncTable drives: remote
 * reads and writes go through the SyncComment interface obtained from the client, while local
 * reads and writes go to the Comment and Attachment tables. Attachments arriving from the remote
 * side are downloaded into the configured download directory under random names before their rows
 * are stored or updated.
 */
package com.valteza.epub3reader.ParamBean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.db.SyncTable;
import com.valteza.comm.net.imp.SimpleDownloader;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.sync.imp.synctask.SimpleSyncTask;
import com.valteza.comm.util.FileUtils;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.Attachment;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Db;
import com.valteza.epub3reader.db.MySQLiteManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 提供同步服务注册的参数.
 */
public class SyncCommentParamBean extends ParamBean {
    /**
     * Remote comment operations scoped to one book and user; MySyncData forwards its remote calls
     * here, and addComment's int result is used as the new remote id.
     */
    public interface SyncComment {
        List<Data> getComments(String book_id, long user_id);

        int addComment(Data data, String book_id, long user_id);

        boolean modifyComment(long id, Data data, String book_id, long user_id);

        boolean deleteComment(long id, String book_id, long user_id);
    }

    /**
     * Pairs a comment with its attachment; attachment stays null when the comment has none or its
     * attachment row cannot be found.
     */
    public static class Data {
        public Data(Comment comment, Attachment attachment) {
            this.comment = comment;
            this.attachment = attachment;
        }

        public Data() {
        }

        public Comment comment;
        public Attachment attachment;
    }

    public static String TAG = "SyncCommentParamBean";

    /**
     * Gives SyncTable the id and creation/update timestamps of a Data, all read from its comment;
     * the same instance is passed as both adapter arguments to sync because local and remote items
     * share the Data type.
     */
    SyncTable.DataAdapter myDataAdapter = new SyncTable.DataAdapter<Data>() {
        @Override
        public long getId(Data data) {
            return data.comment.id();
        }

        @Override
        public long getCreateDate(Data data) {
            return data.comment.create_date();
        }

        @Override
        public long getUpdateDate(Data data) {
            return data.comment.update_date();
        }
    };

    /**
     * Handed to each SyncTable the task creates.
     */
    Context context;

    public SyncCommentParamBean(Context context) {
        this.context = context;
    }

    @Override
    public SyncTask<?> getSyncTask() {
        return new SimpleSyncTask(new SimpleSyncTask.SimpleCallable<Boolean>() {
            BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
            // Null when the client offers no comment sync, in which case call returns false before
            // reading any rows.
            SyncCommentParamBean.SyncComment syncComment = Setting.getInstance().getClient().getSyncComment();
            SyncTable<Data, Data> syncTable = new SyncTable<>(context, Data.class);

            @Override
            public void stop() {
            }

            @Override
            public void delete() {

            }

            @Override
            public Boolean call() throws Exception {
                Log.d(TAG, "start-----");
                if (syncComment == null) return false;
                // 查询 SyncComment
                Cursor cur = db.query("SELECT * FROM SyncComment", null);
                if (cur != null) {
                    try {
                    // Each SyncComment row names one book/user pair to sync; its _id becomes the
                    // associated id SyncTable receives through getAssociatedId.
                    while (cur.moveToNext()) {
                        Log.d(TAG, "book_id=" + Db.getString(cur, "book_id") + "" +
                                ";user_id" + Db.getString(cur, "user_id"));
                        syncTable.sync(new MySyncData(
                                Db.getString(cur, "book_id"),
                                Db.getLong(cur, "user_id"),
                                Db.getLong(cur, "_id"),
                                syncComment
                        ), myDataAdapter, myDataAdapter);
                    }
                    } finally {
                        // Closed in finally so an exception from one pair's sync still releases
                        // the cursor; the exception then propagates out of call.
                        cur.close();
                    }
                }
                // Reports the stopped state with progress 100 once every pair has been processed.
                stateChange(SyncTask.State.STOP, 100);
                Log.d(TAG, "end-----");
                return true;
            }
        });
    }

    /**
     * Adapter SyncTable drives for one book/user pair: remote operations delegate to SyncComment
     * with bookId and userId, local ones query or change the Comment and Attachment tables through
     * the shared BriteDatabase.
     */
    class MySyncData implements SyncTable.SyncData<Data, Data> {

        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        /**
         * Fully qualified class name, not the SQL table name Comment; this is what getTableName
         * returns.
         */
        String tableName = Comment.class.getName();
        long userId;
        String bookId;
        /**
         * _id of the SyncComment row this instance was built from.
         */
        long associatedId;
        SyncCommentParamBean.SyncComment syncComment;

        public MySyncData(String bookId, long userId, long associatedId, SyncCommentParamBean.SyncComment syncComment) {
            this.bookId = bookId;
            this.userId = userId;
            this.associatedId = associatedId;
            this.syncComment = syncComment;
        }

        @Override
        public Iterator<Data> getRemoteDatas() {
            return syncComment.getComments(bookId, userId).iterator();
        }

        @Override
        public long addData2Remote(Data data) {
            // The int id from the remote service is widened to long.
            return syncComment.addComment(data, bookId, userId);
        }

        @Override
        public Data getRemoteData(long remoteId) {
            return null;
        }

        @Override
        public boolean modifyRemoteData(long remoteId, Data data) {
            return syncComment.modifyComment(remoteId, data, bookId, userId);
        }

        @Override
        public boolean deleteRemoteData(long remoteId) {
            return syncComment.deleteComment(remoteId, bookId, userId);
        }

        @Override
        public Iterator<Data> getLocalDatas() {
            // Lazily walks this pair's Comment rows with one open cursor, which hasNext closes and
            // drops once the rows run out.
            return new Iterator<Data>() {
                Cursor cur = db.query("SELECT * FROM Comment WHERE book_id = ? and user_id = ?",
                        String.valueOf(bookId), String.valueOf(userId));

                @Override
                public boolean hasNext() {
                    // Peeks by stepping forward then back, so repeated hasNext calls do not skip
                    // rows; for example, with two rows left, two hasNext calls both return true
                    // and the following next still yields the first of them.
                    boolean has = cur == null ? false : cur.moveToNext();
                    if (has) {
                        cur.moveToPrevious();
                    } else if (cur != null && !cur.isClosed()) {
                        cur.close();
                        cur = null;
                    }
                    return has;
                }

                @Override
                public Data next() {
                    // Returns null once hasNext has closed the cursor.
                    Data data = null;
                    if (cur != null && !cur.isClosed()) {
                        cur.moveToNext();
                        data = new Data();
                        data.comment = Comment.MAPPER.call(cur);
                        if (data.comment != null) {
                            // The attachment lookup uses the comment's attachment_id; a comment
                            // stored with -1 finds no row and keeps a null attachment.
                            final Cursor curAttach = db.query("SELECT * FROM Attachment WHERE _id = ? ",
                                    String.valueOf(data.comment.attachment_id()));
                            if (curAttach != null) {
                                if (curAttach.moveToFirst()) {
                                    data.attachment = Attachment.MAPPER.call(curAttach);
                                }
                                curAttach.close();
                            }
                        }
                    }
                    return data;
                }
            };
        }

        @Override
        public long addData2Local(Data data) {
            Comment comment = data.comment;
            Attachment attachment = data.attachment;
            // Stays -1 when there is no attachment or its download fails; -1 is also what the
            // comment row stores to mean no attachment.
            long attachment_id = -1;
            if (attachment != null) {
                String attachment_path = attachment.attachment_path();
                String suffix = FileUtils.getFileSuffix(attachment.attachment_path());
                // A suffix is only chosen here when the remote path has none: image and scrawl
                // types become jpg, audio becomes 3gp.
                if (suffix == null || "".equals(suffix)) {
                    if ("TYPE_IMAGE".equals(attachment.attachment_type())
                            || "TYPE_SCRAWL".equals(attachment.attachment_type())) {
                        suffix = "jpg";
                    } else if ("TYPE_AUDIO".equals(attachment.attachment_type())) {
                        suffix = "3gp";
                    }
                }
                // The local name is a UUID with its dashes removed, 32 hex characters, so
                // downloads of the same remote file get distinct names; for example, a remote
                // note.png becomes a file in the download directory named with those 32 characters
                // plus .png.
                File file = new File(Setting.getInstance().getEpub3ReaderConfig().getDownloadPath(),
                        UUID.randomUUID().toString().replaceAll("-", ""));
                attachment_path = file.getPath() + "." + suffix;
                boolean downloadResult = new SimpleDownloader(attachment.attachment_path(),
                        attachment_path).download();
                // Only a successful download creates an Attachment row, and that row points at the
                // local copy rather than the remote path.
                if (downloadResult) {
                    attachment_id = db.insert("Attachment", Attachment.createAttachment(attachment.name(),
                            attachment.attachment_type(), attachment_path, attachment.create_date(),
                            attachment.update_date()));
                }
            }
            // The comment is inserted only when it has no attachment or its attachment row was
            // created, and the new row id is returned; otherwise no comment row is written and -1
            // is returned.
            if (attachment == null || (attachment != null && attachment_id != -1))
                return db.insert("Comment", Comment.createComment(comment.commentId(),
                        comment.name(), comment.content(), comment.description(), comment.comment_type(),
                        attachment_id, comment.book_id(), comment.page_id(), comment.user_id(),
                        comment.selection(), comment.create_date(), comment.update_date(), comment.order()));
            return -1;
        }

        @Override
        public Data getLocalData(long localId) {
            Log.d(TAG, "getLocalData start");
            Comment comment = null;
            final Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ",
                    String.valueOf(localId));
            Attachment attachment = null;
            if (cur != null) {
                if (cur.moveToFirst()) {
                    comment = Comment.MAPPER.call(cur);
                }
                cur.close();
            }
            // A missing comment yields null; a found comment with no matching attachment row
            // yields Data with a null attachment.
            if (comment == null) return null;
            final Cursor curAttach = db.query("SELECT * FROM Attachment WHERE _id = ? ",
                    String.valueOf(comment.attachment_id()));
            if (curAttach != null) {
                if (curAttach.moveToFirst()) {
                    attachment = Attachment.MAPPER.call(curAttach);
                }
                curAttach.close();
            }
            Data data = new Data();
            data.comment = comment;
            data.attachment = attachment;
            Log.d(TAG, "getLocalData end");
            return data;
        }

        @Override
        public boolean modifyLocalData(long localId, Data data) {
            Log.d(TAG, "modifyLocalData");
            Comment comment = data.comment;
            Attachment attachment = data.attachment;
            Comment localComment = null;
            Attachment localAttachment = null;
            final Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ",
                    String.valueOf(localId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    localComment = Comment.MAPPER.call(cur);
                }
                cur.close();
            }
            // Fails without changes if the local comment no longer exists.
            if (localComment == null) return false;
            if (attachment != null) {
                final Cursor curAttach = db.query("SELECT * FROM Attachment WHERE _id = ? ",
                        String.valueOf(localComment.attachment_id()));
                if (curAttach != null) {
                    if (curAttach.moveToFirst()) {
                        localAttachment = Attachment.MAPPER.call(curAttach);
                    }
                    curAttach.close();
                }
                // An incoming attachment can only replace an existing local attachment row, so a
                // local comment without one makes the whole update fail.
                if (localAttachment == null) return false;
            }
            String attachment_path = "";
            if (attachment != null) {
                String suffix = FileUtils.getFileSuffix(attachment.attachment_path());
                if (suffix == null || "".equals(suffix)) {
                    if ("TYPE_IMAGE".equals(attachment.attachment_type())
                            || "TYPE_SCRAWL".equals(attachment.attachment_type())) {
                        suffix = "jpg";
                    } else if ("TYPE_AUDIO".equals(attachment.attachment_type())) {
                        suffix = "3gp";
                    }
                }
                File file = new File(Setting.getInstance().getEpub3ReaderConfig().getDownloadPath(),
                        UUID.randomUUID().toString().replaceAll("-", ""));
                attachment_path = file.getPath() + "." + suffix;
                boolean downloadResult = new SimpleDownloader(attachment.attachment_path(),
                        attachment_path).download();
                // The download runs before the transaction, so a failed download returns false
                // with the database untouched.
                if (!downloadResult) return false;
            }
            // Comment and attachment updates commit together: markSuccessful is reached only if
            // both updates run, and end rolls the transaction back otherwise.
            BriteDatabase.Transaction transaction = db.newTransaction();
            try {
                // Keeps the local attachment_id and create_date while taking every other field
                // from the incoming comment.
                ContentValues cvComment = Comment.createComment(comment.commentId(), comment.name(), comment.content(),
                        comment.description(), comment.comment_type(),
                        localComment.attachment_id(), comment.book_id(), comment.page_id(), comment.user_id(),
                        comment.selection(), localComment.create_date(), comment.update_date(), comment.order());
                db.update("Comment", cvComment, "_id = ? ",
                        new String[]{String.valueOf(localComment.id())});
                if (attachment != null) {
                    // Repoints the existing attachment row at the newly downloaded file, keeping
                    // the row's original create_date.
                    ContentValues cvAttachment = Attachment.createAttachment(attachment.name()
                            , attachment.attachment_type(), attachment_path, localAttachment.create_date(),
                            attachment.update_date());
                    db.update("Attachment", cvAttachment, "_id = ? ",
                            new String[]{String.valueOf(localAttachment.id())});
                }
                transaction.markSuccessful();
            } finally {
                transaction.end();
            }
            return true;
        }

        @Override
        public boolean deleteLocalData(long localId) {
            //如果包含附件,需删除本地附件
            Comment comment = null;
            final Cursor cur = db.query("SELECT * FROM Comment WHERE _id = ? ",
                    String.valueOf(localId));
            if (cur != null) {
                if (cur.moveToFirst()) {
                    comment = Comment.MAPPER.call(cur);
                    // An attachment_id of -1 marks a comment without an attachment, so no
                    // Attachment row is deleted for it.
                    if (comment.attachment_id() != -1)
                        db.delete("Attachment", "_id = ?", String.valueOf(comment.attachment_id()));
                    db.delete("Comment", "_id = ?", String.valueOf(comment.id()));
                }
                cur.close();
            }
            // Reports true whether or not a comment with this id existed.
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
