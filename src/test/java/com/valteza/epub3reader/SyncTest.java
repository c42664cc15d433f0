package com.valteza.epub3reader;

import android.view.ViewGroup;

import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.fzdianda.AppTest;
import com.valteza.fzdianda.activity.MainActivity;

import org.robolectric.Robolectric;

public class SyncTest extends AppTest {

    /** Clicks the first book on the shelf, as the user opens a book, and returns the reader. */
    static ReadBookActivity openFromShelf() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup shelf = waitFor(() -> {
            ViewGroup g = main.findViewById(com.valteza.fzdianda.R.id.gridview_book_shelf);
            return g != null && g.getChildCount() > 0 ? g : null;
        });
        shelf.getChildAt(0).performClick();
        return next(main);
    }
}
