/*
 * Checks that a bookmark inserted through Bookmark.createBookmark comes back intact through
 * Bookmark.MAPPER. It uses a MySQLiteManager built directly on the Robolectric application, and
 * reads a single book id.
 */
package com.valteza.epub3reader.db;

import android.app.Application;

import com.squareup.sqlbrite.BriteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkTableTest {

    @Test
    public void insertedBookmarkIsReadBackThroughTheMapper() {
        // A new manager on the test application gives this test its own database, separate from
        // the singleton that other tests use through getInstance().
        BriteDatabase db = new MySQLiteManager(RuntimeEnvironment.getApplication()).getBriteDatabase();
        long id = db.insert(Bookmark.TABLE, Bookmark.createBookmark("Chapter 1", "first words",
                "{\"characterRange\":{\"start\":0,\"end\":5}}", "12", "ch1", 7, 100, 200, 3));

        // toBlocking().first() takes the query's first emission, which is the table's contents at
        // subscription time, so the insert above is already visible.
        List<Bookmark> rows = db.createQuery(Bookmark.TABLE, "SELECT * FROM " + Bookmark.TABLE + " WHERE book_id=?", "12")
                .mapToList(Bookmark.MAPPER).toBlocking().first();
        assertEquals(1, rows.size());
        Bookmark b = rows.get(0);
        // The id returned by insert must equal the mapped row's id, and the content, page id, user
        // id and order must land in the matching fields.
        assertEquals(id, b.id());
        assertEquals("first words", b.content());
        assertEquals("ch1", b.page_id());
        assertEquals(7, b.user_id());
        assertEquals(3, b.order());
    }
}
