/*
 * Static helpers for the reader: user id, connectivity, book file checks delegated to the client
 * from Setting, sync-table marks, and queued tasks. Each task method wraps its parameters in a
 * SyncTaskInfo through startTask and hands it to a SyncTaskHelper; submitExam then polls the
 * helper's task list until its task stops or fails. getFontSyncTaskInfo reads the same list back
 * for font downloads.
 */
package com.valteza.epub3reader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.ParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.comm.test.bean.synctask.TaskInfo;
import com.valteza.comm.util.FileUtils;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.R;
import com.valteza.epub3reader.ParamBean.FontDownloadParamBean;
import com.valteza.epub3reader.ParamBean.SubmitExamParamBean;
import com.valteza.epub3reader.ParamBean.SyncBookmarkParamBean;
import com.valteza.epub3reader.ParamBean.SyncCommentParamBean;
import com.valteza.epub3reader.ParamBean.TaskType;
import com.valteza.epub3reader.Setting;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.db.SyncBookmark;
import com.valteza.epub3reader.db.SyncComment;
import com.valteza.epub3reader.db.User;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * The reader's helpers: the current user, the network, the book cache, and the tasks it queues.
 */
public class HelperUtils {

    public static int getUserId() {
        User user = Setting.getInstance().getClient().getCurrentUser();
        // The long user id is cast to int, keeping its low 32 bits; -1 stands for no signed-in
        // user.
        return user != null ? (int) user.userId() : -1;
    }

    public static boolean isContectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The name of the book's unzip folder: the md5 of the book file. */
    public static String generateMD5DirName(String zipPath) {
        // The same file content gives the same folder name, so one book file always maps to one
        // folder.
        return MD5.getMD5(new File(zipPath));
    }

    public static boolean isEncrypted(String path) {
        return Setting.getInstance().getClient().isEncrypted(path);
    }

    public static boolean decrypt(String src, String dest) {
        return Setting.getInstance().getClient().decrypt(src, dest);
    }

    /**
     * Books are kept as the EPUB files they were downloaded as, with no optimized form beside
     * them, so a book is always opened by unzipping it.
     */
    public static Epub3Book openOptimizedEpub(String bookPath) {
        return null;
    }

    public static void closeOptimizedEpub(String bookPath) {
    }

    public static void deleteOptimizedEpub(String bookPath) {
    }

    /** Checks that src is an EPUB (a zip with META-INF/container.xml) and copies it to dst. */
    public static boolean optimizeEpub(String src, String dst) {
        // A file that isn't a readable zip makes ZipFile throw, and the check returns false; the
        // zip is closed before copying.
        try (ZipFile zip = new ZipFile(src)) {
            if (zip.getEntry("META-INF/container.xml") == null) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return FileUtils.copyFile(src, dst);
    }

    public static void markNeedSyncComment(int userId, int bookId) {
        // A row that conflicts with a table constraint is dropped without error, so marking the
        // same book again does not fail.
        MySQLiteManager.getInstance().getBriteDatabase().insert(SyncComment.TABLE,
                SyncComment.createSyncComment(String.valueOf(bookId), userId), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void markNeedSyncBookmark(int userId, int bookId) {
        MySQLiteManager.getInstance().getBriteDatabase().insert(SyncBookmark.TABLE,
                SyncBookmark.createSyncBookmark(String.valueOf(bookId), userId), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void syncComment(SyncTaskHelper helper, String name, Context context) {
        // Comment and bookmark syncs pass -1 as the task id and run for the current user.
        startTask(helper, TaskType.SYNC_COMMENT, -1, getUserId(), name, new SyncCommentParamBean(context));
    }

    public static void syncBookmark(SyncTaskHelper helper, String name, Context context) {
        startTask(helper, TaskType.SYNC_BOOKMARK, -1, getUserId(), name, new SyncBookmarkParamBean(context));
    }

    public static void downloadFont(SyncTaskHelper helper, int userId, String url, String destPath, String fontName) {
        // The font name's hash is the task id, so a font gets the same task id each time it is
        // queued.
        startTask(helper, TaskType.TYPE_FONT, fontName.hashCode(), userId, fontName, new FontDownloadParamBean(url, destPath));
    }

    /**
     * Queues the exam answers for the server and, on the page's (JS bridge) thread, waits for the task
     * to end: returns the server's answer, or the failure text when it refused or did not answer.
     */
    public static String submitExam(String json, int userId, SyncTaskHelper helper, String taskName, Context context) {
        // The id is the clock in milliseconds cast to int, so only its low 32 bits, possibly
        // negative.
        String id = startTask(helper, TaskType.SUBMIT_EXAM, (int) System.currentTimeMillis(), userId, taskName, new SubmitExamParamBean(json, userId));
        // Up to 300 rounds with 100 ms sleeps, about 30 seconds plus scan time; a null id, from a
        // null helper, skips straight to the failure text.
        for (int i = 0; id != null && i < 300; i++) {
            for (SyncTaskInfo info : helper.getAllSyncTaskInfo()) {
                // STOP means the task finished: its stored param is parsed back into a
                // SubmitExamParamBean to read the server's result.
                if (id.equals(info.id) && info.state == SyncTask.State.STOP.getValue()) {
                    return ((SubmitExamParamBean) new SubmitExamParamBean().parse(info.param)).getResult();
                } else if (id.equals(info.id) && info.state == SyncTask.State.ERROR.getValue()) {
                    return context.getString(R.string.exam_submit_failed);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and returns the failure text.
                break;
            }
        }
        return context.getString(R.string.exam_submit_failed);
    }

    /** The user's font tasks, keyed by font name. */
    public static Map<String, SyncTaskInfo> getFontSyncTaskInfo(User user, SyncTaskHelper helper, String[] names) {
        Map<String, SyncTaskInfo> result = new HashMap<>();
        // Tasks are narrowed to this user, -1 when user is null, then to font tasks.
        List<SyncTaskInfo> list = TaskInfo.filter(TaskInfo.filterByUserId(helper.getAllSyncTaskInfo(),
                user != null ? (int) user.userId() : -1), TaskType.TYPE_FONT);
        for (SyncTaskInfo info : list) {
            // A null names array gives an empty map; if several tasks share a name, the last in
            // the list wins.
            if (names != null) {
                for (String name : names) {
                    if (name != null && name.equals(info.name)) {
                        result.put(name, info);
                    }
                }
            }
        }
        return result;
    }

    private static String startTask(SyncTaskHelper helper, int taskType, int id, int userId, String name, ParamBean paramBean) {
        if (helper == null) {
            // Without a helper nothing is queued and null is returned, which submitExam treats as
            // failure.
            return null;
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.id = id;
        taskInfo.taskType = taskType;
        taskInfo.userId = userId;
        SyncTaskInfo syncTaskInfo = new SyncTaskInfo();
        // The TaskInfo's string form is the task's id; submitExam matches tasks against this
        // returned string.
        syncTaskInfo.id = taskInfo.toString();
        syncTaskInfo.name = name;
        // Queued as INVALID; submitExam waits for the helper to move it to STOP or ERROR.
        syncTaskInfo.state = SyncTask.State.INVALID.getValue();
        syncTaskInfo.setParamBean(paramBean);
        helper.startTask(syncTaskInfo);
        return syncTaskInfo.id;
    }
}
