/*
 * Tests note and bookmark sync end to end against the `server` object inherited from AppTest. Each
 * test writes rows straight into the local SQLite database or into the server's JSON row lists,
 * opens a book from the shelf, then waits for the other side to change. serverNote and serverRow
 * touch the server lists only while holding the server's monitor. count checks local tables by
 * exact content. openFromShelf is package-visible, so other tests can reuse it to enter the
 * reader.
 */
package com.valteza.epub3reader;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.fragment.DataListFragment;
import com.valteza.fzdianda.AppTest;
import com.valteza.fzdianda.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncTest extends AppTest {

    @Test
    public void offlineNoteAndBookmarkGoUpServerNoteComesDownDeletionsCarryOver() throws Exception {
        // The account and the book must be in place before openFromShelf, because opening the book
        // is what the assertions below wait on.
        loginAs(3, "teacher", "teacher123");
        placeBook(3, 3);
        // Seeds a server-side note for the same user and book, so the same opening also has
        // something to download.
        serverNote(9101, 3, 3, "item_1", "服务器上的笔记");
        // Made offline in the reader: a note saved by WordCommentFragment and placed by
        // saveAttachmentLocation, a bookmark added by bookMark and named by saveBookmarkSelection.
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // One timestamp is used for both create and update time, so the final check can tell
        // whether the local note row was later overwritten.
        long now = System.currentTimeMillis();
        // The row is inserted first with empty place fields, and its book, page, selection and
        // ordering are filled in by a separate update, the same two steps the reader takes.
        long noteId = db.insert("Comment", Comment.createComment("", "第二章 生锈", "离线笔记", "", "TYPE_NOTE", -1, "", "", 3, "", now, now, 0L));
        ContentValues place = new ContentValues();
        place.put("book_id", "3");
        place.put("page_id", "item_2");
        place.put("selection", "0$4$c1$annotate-note$body$铁在潮湿");
        place.put("commentId", "c1");
        place.put("orderValue", 1);
        db.update("Comment", place, "_id = ? ", String.valueOf(noteId));
        // Likewise, the bookmark's content and selection are set by a later update, not through
        // createBookmark.
        long markId = db.insert("Bookmark", Bookmark.createBookmark("", "", "", "3", "item_1", 3, now, now, 0));
        ContentValues named = new ContentValues();
        named.put("content", "酵母让面团产生二氧化碳");
        named.put("selection", "{\"characterRange\":{\"start\":0,\"end\":1}}");
        db.update("Bookmark", named, "_id = ?", String.valueOf(markId));

        openFromShelf();
        // serverRow returns null until a matching row exists, so each wait ends only once the
        // upload has reached the server.
        JsonObject note = waitFor(() -> serverRow("notes", 3, "离线笔记"));
        JsonObject mark = waitFor(() -> serverRow("marks", 3, "酵母让面团产生二氧化碳"));
        assertEquals("item_2", note.get("chapter").getAsString());
        assertEquals("0$4$c1$annotate-note$body$铁在潮湿", note.get("highLight").getAsString());
        // Exactly one local copy is expected: the download must neither miss the server note nor
        // insert it twice.
        assertTrue(waitFor(() -> count(db, "Comment", "服务器上的笔记") == 1));

        // Both deletions are made while nothing is syncing, one local and one on the server, and
        // the server list is changed under the same monitor serverNote and serverRow use.
        db.delete("Bookmark", "_id = ?", String.valueOf(markId));
        synchronized (server) {
            server.rows("notes").removeIf(n -> n.get("id").getAsInt() == 9101);
        }
        // A fresh MainActivity runs the app's startup path again, and the waits that follow expect
        // that launch to carry both deletions across.
        Robolectric.buildActivity(MainActivity.class).setup();
        // This polls the same JsonObject fetched earlier, so it passes only if the server flags
        // that row in place rather than removing or replacing it.
        assertTrue(waitFor(() -> mark.has("deleted")));
        assertTrue(waitFor(() -> count(db, "Comment", "服务器上的笔记") == 0));
        // The offline note must survive the pass that removed the server note.
        assertEquals(1, count(db, "Comment", "离线笔记"));
        try (Cursor c = db.query("SELECT update_date FROM Comment WHERE _id = ?", String.valueOf(noteId))) {
            assertTrue(c.moveToFirst());
            // update_date must still equal `now`; if the uploaded note had been downloaded back
            // over the local row, its time would differ.
            assertEquals("the uploaded note was not copied back", now, c.getLong(0));
        }
    }

    @Test
    public void secondDeviceSeesTheAccountsNotesAndBookmarksAfterOpeningTheBook() throws Exception {
        // saved by the same account on its first device
        serverNote(9201, 2, 2, "item_2", "金星笔记");
        synchronized (server) {
            // Gson's parser accepts this lenient form (unquoted keys, single quotes). The `mark`
            // field is itself a JSON string holding the character range.
            server.rows("marks").add(JsonParser.parseString("{id:9202,userId:2,objectId:2,chapter:'item_1',content:'北斗七星由七颗亮星组成',"
                    + "mark:'{\"characterRange\":{\"start\":0,\"end\":1}}',createTime:'2017-05-01T10:00:00',lastUpdateTime:'2017-05-01T10:00:00'}").getAsJsonObject());
        }
        // The server rows exist before this account logs in on this device, so anything local can
        // only have come from the download.
        loginAs(2, "visitor", "visitor123");
        placeBook(2, 2);
        ReadBookActivity reader = openFromShelf();
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        assertTrue(waitFor(() -> count(db, "Comment", "金星笔记") == 1 && count(db, "Bookmark", "北斗七星由七颗亮星组成") == 1));

        // Opening the menu panel and clicking its left item is expected to show a DataListFragment
        // as a dialog.
        reader.showMenuPanel();
        reader.findViewById(R.id.llyt_menu_left).performClick();
        String lists = waitFor(() -> {
            for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
                // getDialog() stays null until the fragment is shown as a dialog, so the supplier
                // returns null and the wait continues until then.
                if (f instanceof DataListFragment && ((DialogFragment) f).getDialog() != null) {
                    return text(((DialogFragment) f).getDialog().getWindow().getDecorView());
                }
            }
            return null;
        });
        // Passing `lists` as the message puts the whole dialog text in the failure report.
        assertTrue(lists, lists.contains("金星笔记"));
        assertTrue(lists, lists.contains("北斗七星由七颗亮星组成"));
    }

    /** Clicks the first book on the shelf, as the user opens a book, and returns the reader. */
    static ReadBookActivity openFromShelf() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shelf grid fills asynchronously, so the supplier returns null until it exists and
        // has at least one child.
        ViewGroup shelf = waitFor(() -> {
            ViewGroup g = main.findViewById(com.valteza.fzdianda.R.id.gridview_book_shelf);
            return g != null && g.getChildCount() > 0 ? g : null;
        });
        shelf.getChildAt(0).performClick();
        // The value next(main) returns is used as the ReadBookActivity started by the click.
        return next(main);
    }

    /**
     * Builds the row as lenient JSON by string concatenation, so chapter and content must not
     * contain a single quote. The highLight id is derived from the row id, so 9101 gives
     * `0$2$c9101$annotate-note$body$-`.
     */
    private static void serverNote(int id, int userId, int bookId, String chapter, String content) {
        synchronized (server) {
            server.rows("notes").add(JsonParser.parseString("{id:" + id + ",userId:" + userId + ",objectId:" + bookId + ",chapter:'" + chapter
                    + "',name:'',content:'" + content + "',highLight:'0$2$c" + id + "$annotate-note$body$-',"
                    + "createTime:'2017-05-01T10:00:00',lastUpdateTime:'2017-05-01T10:00:00'}").getAsJsonObject());
        }
    }

    /**
     * Returns the first row in the table with this userId and exact content, or null when none
     * matches yet. The waits above treat null as not ready.
     */
    private static JsonObject serverRow(String table, int userId, String content) {
        synchronized (server) {
            for (JsonObject r : server.rows(table)) {
                if (r.get("userId").getAsInt() == userId && content.equals(r.get("content").getAsString())) return r;
            }
        }
        return null;
    }

    private static int count(BriteDatabase db, String table, String content) {
        // The table name is concatenated into the SQL and only the content is bound. The count
        // covers every row with that exact content, whatever its book or user.
        try (Cursor c = db.query("SELECT * FROM " + table + " WHERE content = ?", content)) {
            return c.getCount();
        }
    }
}
