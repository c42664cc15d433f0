/*
 * Keeps the current user's downloaded book files and their Resource rows in step. Books are found
 * by listing the per-user folder and matching the resource id before the first '#'. The md5
 * between the first and last '#' is compared with the server's value to spot newer versions.
 * initResources walks the same folder to insert or repoint rows, while the delete and update
 * methods work on the table directly through the shared BriteDatabase. HelperUtils.getUserId() is
 * read on each call, so results follow whichever user is current.
 */
package com.valteza.fzdianda;

import android.content.ContentValues;
import android.database.Cursor;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.Resource;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;

/**
 * The books on disk and in the Resource table of the current user. A book file is named
 * {@code resId#md5#name.<BookSuffix>} in the user's book folder.
 */
public class MyResources {
    /**
     * Created lazily under getInstance's lock; it holds no other state.
     */
    private static MyResources instance;

    public static synchronized MyResources getInstance() {
        if (instance == null) {
            instance = new MyResources();
        }
        return instance;
    }

    private BriteDatabase db() {
        return MySQLiteManager.getInstance().getBriteDatabase();
    }

    private File bookDir(int userId) {
        // The configured path holds a "{userId}" placeholder, which is replaced with the user's
        // number to get that user's folder.
        return new File(ValtezaConfig.getInstance().getBookDownloadPath().replace("{userId}", String.valueOf(userId)));
    }

    /** The finished book file of resId in the current user's folder, or null. */
    private File findBook(int resId) {
        String suffix = ValtezaConfig.getInstance().getString(R.string.BookSuffix);
        File[] files = bookDir(HelperUtils.getUserId()).listFiles();
        if (files != null) {
            for (File f : files) {
                // The '#' after the id keeps id 1 from matching a file of id 12; the first match
                // wins, in listFiles order.
                if (f.isFile() && f.getName().startsWith(resId + "#") && f.getName().endsWith(suffix)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String md5Of(String fileName) {
        // Returns the text between the first and last '#': for "12#abc#Title" plus the suffix this
        // gives "abc".
        return fileName.substring(fileName.indexOf('#') + 1, fileName.lastIndexOf('#'));
    }

    public boolean isUpdateResource(int resId, String serverMd5) {
        File f = findBook(resId);
        // Only an existing local file with a different md5 counts as outdated; no file, or no
        // server md5, gives false.
        return f != null && serverMd5 != null && !serverMd5.equals(md5Of(f.getName()));
    }

    public void deleteBookFileByResId(int resId) {
        File f = findBook(resId);
        if (f != null) {
            HelperUtils.deleteBookFile(f.getPath());
        }
    }

    /**
     * Adds each finished book file of the current user to the Resource table, or points the
     * user's row of that book at the file when it was downloaded again.
     */
    public void initResources(SyncTaskHelper helper, String bookSuffix) {
        int userId = HelperUtils.getUserId();
        File[] files = bookDir(userId).listFiles();
        if (files == null) {
            return;
        }
        BriteDatabase db = db();
        for (File f : files) {
            String name = f.getName();
            int resId = HelperUtils.parseInt(name.indexOf('#') > 0 ? name.substring(0, name.indexOf('#')) : "");
            // Skips folders, other suffixes, ids that don't parse to a positive number and names
            // with fewer than two '#', so md5Of always finds two marks.
            if (!f.isFile() || !name.endsWith(bookSuffix) || resId <= 0 || name.indexOf('#') == name.lastIndexOf('#')) {
                continue;
            }
            String path = f.getAbsolutePath();
            long now = System.currentTimeMillis();
            Cursor cur = db.query("select _id, resource_path from Resource where associate_id = ? and resource_id = ?",
                    String.valueOf(userId), String.valueOf(resId));
            try {
                if (!cur.moveToFirst()) {
                    Cursor count = db.query("select count(*) from Resource where associate_id = ?", String.valueOf(userId));
                    // A new book goes after the user's existing ones: with 4 rows already stored
                    // it gets position 4.
                    int position = count.moveToFirst() ? count.getInt(0) : 0;
                    count.close();
                    db.insert(Resource.TABLE, Resource.createResource(resId, HelperUtils.getBookName(path), md5Of(name),
                            position, path, HelperUtils.getCoverPath(path), String.valueOf(userId), now, now));
                } else if (!path.equals(cur.getString(1))) {
                    // A known book whose file now lives at another path takes the new path, md5
                    // and name; its position is kept.
                    ContentValues cv = new ContentValues();
                    cv.put(Resource.RESOURCE_PATH, path);
                    cv.put(Resource.MD5, md5Of(name));
                    cv.put(Resource.NAME, HelperUtils.getBookName(path));
                    cv.put(Resource.UPDATE_DATE, now);
                    db.update(Resource.TABLE, cv, Resource.ID + " = ?", cur.getString(0));
                }
            } finally {
                // Closed even if the insert or update throws.
                cur.close();
            }
        }
    }

    public void deleteResource(long _id) {
        db().delete(Resource.TABLE, Resource.ID + " = ?", String.valueOf(_id));
    }

    public void updateResource(ContentValues values, int resourceId) {
        // Matches by resource id within the current user, unlike deleteResource, which uses the
        // row's own _id.
        db().update(Resource.TABLE, values, Resource.RESOURCE_ID + " = ? and " + Resource.ASSOCIATE_ID + " = ?",
                String.valueOf(resourceId), String.valueOf(HelperUtils.getUserId()));
    }
}
