/*
 * Checks the main screen's bookshelf with two book files in place: a tap opens the reader on that
 * file, a long press enters a delete mode that the store label leaves, and a confirmed delete
 * removes one file and its cell.
 */
package com.valteza.fzdianda;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.fragment.BookStoreFragment;
import com.valteza.fzdianda.view.DraggableGridViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShelfTest extends AppTest {

    /**
     * Matches each current cell's name text exactly, and gives null while no cell shows that
     * title.
     */
    private static View cell(DraggableGridViewPager shelf, String title) {
        for (int i = 0; i < shelf.getChildCount(); i++) {
            View c = shelf.getChildAt(i);
            if (title.equals(((TextView) c.findViewById(R.id.tv_book_shelf_name)).getText().toString())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void downloadedBooksShowOpenAndDelete() throws Exception {
        loginAs(1, "student", "student123");
        String spring = placeBook(1, 1);
        String other = placeBook(1, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DraggableGridViewPager shelf = (DraggableGridViewPager) main.findViewById(R.id.gridview_book_shelf);
        View springCell = waitFor(() -> cell(shelf, "春天的故事"));

        springCell.performClick();
        Intent read = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(new File(spring).getAbsolutePath(), read.getData().getPath());
        assertEquals(1, read.getIntExtra("resId", -1));

        // Cells show a title taken from the file name: the third '#' part cut at its first dot, so
        // 1#m#Title.epub.valteza2 gives Title.
        View otherCell = cell(shelf, new File(other).getName().split("#")[2].split("\\.")[0]);
        TextView store = (TextView) main.findViewById(R.id.tv_book_store);
        // In delete mode the store label is blank. Its first tap only leaves the mode: it starts
        // nothing, restores the label and hides the badge. Only the second tap opens the store.
        otherCell.performLongClick();
        assertEquals("", store.getText().toString());
        store.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("书城", store.getText().toString());
        assertEquals(View.GONE, otherCell.findViewById(R.id.shelf_delete).getVisibility());
        store.performClick();
        assertEquals(BookStoreFragment.class.getName(),
                shadowOf(main).getNextStartedActivity().getStringExtra("className"));

        otherCell.performLongClick();
        assertEquals(View.VISIBLE, otherCell.findViewById(R.id.shelf_delete).getVisibility());
        otherCell.findViewById(R.id.shelf_delete).performClick();
        DialogFragment dialog = dialog(main.getSupportFragmentManager(), "删除");
        dialog.getView().findViewById(R.id.dialog_positive).performClick();
        // The file can vanish some time after the click, so the test waits for it. It then checks
        // that the kept book's file survives and the shelf shrinks to one cell.
        assertTrue(waitFor(() -> !new File(other).exists()));
        assertTrue(new File(spring).exists());
        waitFor(() -> cell(shelf, "春天的故事") != null && shelf.getChildCount() == 1);
        assertEquals(1, ((ViewGroup) shelf).getChildCount());
    }
}
