/*
 * Shared base for the reader tests: openBook logs in as the student, places book 1 and launches
 * ReadBookActivity on its file, waiting for the chapter fragments. The other helpers act as the
 * page's script and the user's touch: they reach a fragment's MyWebView, read its last javascript:
 * call, invoke its JavaCallback bridge, select text, and find the latest popup list or a shown
 * fragment.
 */
package com.valteza.epub3reader;

import android.app.Activity;
import android.widget.ListView;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;
import com.valteza.epub3reader.view.MyWebView;
import com.valteza.fzdianda.AppTest;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Opens the server's book 1 for the student in the reader and plays the page's script side. */
public abstract class ReaderJobTest extends AppTest {

    protected static ReadBookActivity openBook() throws Exception {
        loginAs(1, "student", "student123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class);
        // The book is passed as a file URI with resource id 1.
        intent.setData(Uri.fromFile(new File(placeBook(1, 1))));
        intent.putExtra(ReadBookActivity.RES_ID, 1);
        ReadBookActivity reader = launch(intent);
        // Returns once EPUBReaderFragments has at least one page, so getCurrentFragment has
        // something to return.
        waitFor(() -> reader.EPUBReaderFragments.isEmpty() ? null : true);
        return reader;
    }

    protected static MyWebView webView(EPUBReaderFragment page) {
        return (MyWebView) page.getView().findViewById(R.id.webView);
    }

    protected static String lastJs(EPUBReaderFragment page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** Calls the page's JavaCallback the way the page's script does. */
    protected static Object js(EPUBReaderFragment page, String name, Object... args) throws Exception {
        Object callback = shadowOf(webView(page)).getJavascriptInterface("JavaCallback");
        for (Method m : callback.getClass().getMethods()) {
            // Matching both name and parameter count lets overloads be chosen by how many
            // arguments are given; only the first match runs, and its return value is handed back.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(callback, args);
                waitFor(() -> true);
                return result;
            }
        }
        // Reached only when no public method has that name and arity.
        throw new NoSuchMethodException(name);
    }

    /** Selects text on the page as a long press does: the script reports it and the panel shows. */
    protected static View select(EPUBReaderFragment page, String text) throws Exception {
        // The script's selectionChanged comes first, so the panel opened next already knows the
        // selected text.
        js(page, "selectionChanged", text);
        webView(page).startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        waitFor(() -> true);
        return webView(page);
    }

    /** The list of the popup the reader's menu showed last. */
    protected static ListView popupList(Activity activity) {
        // Robolectric keeps the last popup window shown by the application; its pop_list is the
        // list whose items the tests click by position.
        return (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
    }

    protected static <F extends Fragment> F shown(FragmentManager fm, Class<F> type) throws Exception {
        return waitFor(() -> {
            for (Fragment f : fm.getFragments()) {
                // A fragment counts only once its view exists, so clicks on its buttons can follow
                // at once.
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            return null;
        });
    }
}
