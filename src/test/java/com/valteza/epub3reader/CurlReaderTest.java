/*
 * Drives the curl-mode reader, EPUBReader3, end to end under Robolectric, standing in for the
 * device wherever the page's script or rendering would act. The PagedWebView shadow reports each
 * chapter as two container widths wide, so every chapter has pages 0 and 1. The helpers finish
 * page loads by hand, call the JavaCallback bridge by reflection and dispatch touch gestures.
 * reader() logs in, switches the page mode through MainActivity's views and places book 1, and
 * open() then starts the reader from that shelf host. The fields main and path are written by
 * reader() and read by open(), so open() must not run before reader(). Tests read the last
 * javascript: URL to see which script call the reader made, then answer with the callback the
 * script would send.
 */
package com.valteza.epub3reader;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.EPUBReader3;
import com.valteza.epub3reader.view.MyWebView3;
import com.valteza.fzdianda.AppTest;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.HelperUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The curl reader (EPUBReader3); the page scripts' calls into JavaCallback are made by hand. */
@Config(shadows = CurlReaderTest.PagedWebView.class)
public class CurlReaderTest extends AppTest {

    /** Lays every chapter out two view widths wide, as page.js does on a device. */
    @Implements(WebView.class)
    public static class PagedWebView extends ShadowWebView {
        /**
         * The shadowed WebView itself; its parent is the MyWebView3 container, whose width sets
         * the scroll range.
         */
        @RealObject
        WebView real;

        @Implementation
        protected int computeHorizontalScrollRange() {
            // With a container 480 px wide this reports 960, two pages' worth of horizontal range
            // for every chapter.
            return 2 * ((View) real.getParent()).getWidth();
        }

        @Implementation
        protected int computeHorizontalScrollOffset() {
            // The offset follows the real scroll position, so after scrolling one width it reads
            // 480 in the example above.
            return real.getScrollX();
        }
    }

    /**
     * Set by reader() and reused by open(), so a reopened reader starts from the same host.
     */
    private MainActivity main;
    /**
     * The placed book's file; open() hands it to openBook again when a test reopens the book.
     */
    private String path;

    /** Chooses the curl mode in the personal centre and opens book 1 from the shelf's host. */
    private ActivityController<EPUBReader3> reader() throws Exception {
        loginAs(1, "student", "student123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The back view is clicked before the curl icon; this pair sets the page mode, and both
        // clicks must happen before open() builds the reader.
        main.findViewById(com.valteza.fzdianda.R.id.tv_back).performClick();
        main.findViewById(com.valteza.fzdianda.R.id.iv_pagemode_curl).performClick();
        // Keeping the path in a field lets a test close the reader and open the same file again.
        path = placeBook(1, 1);
        return open();
    }

    private ActivityController<EPUBReader3> open() throws Exception {
        SyncTaskHelper helper = (SyncTaskHelper) main.getSystemService("synctask_service");
        HelperUtils.openBook(helper, User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()), path, main);
        // Robolectric records started activities instead of running them, so the intent is polled
        // for here and the reader is built from it by hand below.
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(EPUBReader3.class.getName(), intent.getComponent().getClassName());
        ActivityController<EPUBReader3> c = Robolectric.buildActivity(EPUBReader3.class, intent).setup();
        // The reader is usable only once the book is parsed; loaded() then completes the first
        // chapter so its pages exist.
        waitFor(() -> c.get().getEpub3Book());
        loaded(c.get());
        return c;
    }

    private static WebView content(EPUBReader3 r) {
        // R.id.webView is the MyWebView3 container, and its first child is the WebView that takes
        // script calls and holds the bridge object.
        return (WebView) ((ViewGroup) r.findViewById(R.id.webView)).getChildAt(0);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running every message that falls due within
        // that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The chapter finishes loading; MyWebView3 measures it and captures the page images. */
    private static void loaded(EPUBReader3 r) {
        WebView w = content(r);
        // The shadow WebView never loads anything, so the load is finished by hand with the last
        // URL it was given; the idle then runs what the reader posted in response.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        idle(3);
    }

    /** The page script calls JavaCallback's method, as JavaScript does through the bridge. */
    private static void js(EPUBReader3 r, String name, Object... args) throws Exception {
        Object cb = shadowOf(content(r)).getJavascriptInterface("JavaCallback");
        // Every public method with this name is invoked with the same arguments, whatever its
        // parameter count; an unknown name calls nothing and still idles.
        for (Method m : cb.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(cb, args);
            }
        }
        idle(3);
    }

    private static String lastJs(EPUBReader3 r) {
        // Loaded URLs include javascript: calls, so this gives either the last script call or the
        // last chapter address.
        return shadowOf(content(r)).getLastLoadedUrl();
    }

    private static void touch(MyWebView3 v, float fromX, float toX) {
        // Down, one move halfway and up, 50 ms apart, along the middle row; a swipe on a 480 px
        // view goes 432, 240, 48.
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle(3);
    }

    /** A finger drawn from the right edge to the left one. */
    private static void swipe(MyWebView3 v) {
        touch(v, v.getWidth() * 0.9f, v.getWidth() * 0.1f);
    }

    private static void tap(MyWebView3 v) {
        // Down and up both fall at x 100 after a move to the same point, so there is no horizontal
        // travel.
        touch(v, 100, 100);
    }

    /** Text selected: the WebView starts its floating selection menu. */
    private static void select(EPUBReader3 r) {
        // The callback accepts every step, so the floating selection menu is created and prepared;
        // idling for zero seconds runs only messages already due.
        content(r).startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        idle(0);
    }

    @Test
    public void curlModeTurnsPagesAcrossChaptersAndResumes() throws Exception {
        ActivityController<EPUBReader3> c = reader();
        MyWebView3 v = (MyWebView3) c.get().findViewById(R.id.webView);
        // A fresh chapter opens on page 0, and one swipe reaches page 1, the last of the two pages
        // the shadow reports.
        assertEquals(0, v.getCurrentPage());
        swipe(v);
        assertEquals(1, v.getCurrentPage());
        // Swiping past the last page moves on to chapter index 1 and loads chapter2.xhtml, whose
        // pages exist only after loaded() below.
        swipe(v);
        assertEquals(1, v.getIndex());
        assertTrue(lastJs(c.get()).endsWith("chapter2.xhtml"));
        loaded(c.get());
        assertEquals(0, v.getCurrentPage());
        // This swipe leaves the reader on page 1 of chapter 2, the position checked after
        // reopening.
        swipe(v);

        c.get().onBackPressed();
        waitFor(() -> c.get().isFinishing());
        // The controller runs pause, stop and destroy as the system would once the reader
        // finishes, before the book is opened again.
        c.pause().stop().destroy();
        // open() uses the main and path kept by reader(), so this is the same book through the
        // same host.
        v = (MyWebView3) open().get().findViewById(R.id.webView);
        assertEquals(1, v.getIndex());
        assertEquals(1, v.getCurrentPage());
    }

    @Test
    public void bookmarkHighlightAndNoteAreSavedAndListed() throws Exception {
        EPUBReader3 r = reader().get();
        MyWebView3 v = (MyWebView3) r.findViewById(R.id.webView);
        tap(v);
        // The window's own brightness needs no permission to write the system settings.
        shadowOf((AppOpsManager) r.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), r.getPackageName(), AppOpsManager.MODE_ERRORED);
        SeekBar light = (SeekBar) r.findViewById(R.id.seek_light);
        // One right-key step raises the progress; the window brightness must equal progress / 255,
        // for example 51 gives 0.2.
        light.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(light.getProgress() / 255f, r.getWindow().getAttributes().screenBrightness, 0.001f);
        r.findViewById(R.id.llyt_bookmark).performClick();
        String bookmarkJs = lastJs(r);
        // The reader asks the script for addBookmark with a numeric id, which is recovered by
        // dropping every non-digit, so "javascript:addBookmark(1700)" gives 1700.
        assertTrue(bookmarkJs, bookmarkJs.matches("javascript:addBookmark\\(\\d+\\)"));
        long bookmarkId = Long.parseLong(bookmarkJs.replaceAll("\\D", ""));
        // The script's two replies come in this order: first the selected text and its range, then
        // the position where the marker is drawn.
        js(r, "saveBookmarkSelection", bookmarkId, "清晨的田野上，麦苗刚刚返青", "{\"characterRange\":{\"start\":0,\"end\":1}}");
        js(r, "addBookmark2Web", bookmarkId, 20f, 30f);

        select(r);
        v.findViewById(R.id.highlight).performClick();
        assertEquals("javascript:highlightSelection('highlight-green');", lastJs(r));
        // The location is one string of fields split by $: start, end, highlight id, colour class,
        // container and the text; the empty array fills the second parameter.
        js(r, "saveHighlightLocation", "6$11$hk1a2b3$highlight-green$body$麦苗刚刚返", new String[0]);
        js(r, "endSelectionMode");

        select(r);
        v.findViewById(R.id.note).performClick();
        // The id of the clicked view travels in the call so the script's reply can name which
        // button asked.
        assertEquals("javascript:canAddAttachment(" + R.id.note + ")", lastJs(r));
        js(r, "selectionChanged", "风里带着泥土的气味");
        // A true reply for the note button starts the note editor for a result, which the next
        // line picks up.
        js(r, "returnCanAddAttachmentResult", true, R.id.note);
        Intent intent = shadowOf(r).getNextStartedActivityForResult().intent;
        ContainerActivity note = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ((EditText) note.findViewById(R.id.et_content)).setText("春天的气息");
        note.getRightBtn().performClick();
        // Robolectric does not route results between activities, so the editor's result code and
        // intent are delivered to the reader by hand.
        shadowOf(r).receiveResult(intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        String noteJs = lastJs(r);
        // After the note is saved the reader asks the script to attach it; the numeric id is again
        // taken by stripping non-digits.
        assertTrue(noteJs, noteJs.matches("javascript:addAttachment\\(\\d+,'annotate-text'\\);"));
        js(r, "saveAttachmentLocation", Long.parseLong(noteJs.replaceAll("\\D", "")), "15$24$ck1a2b3$annotate-text$body$风里带着泥土的气味");
        js(r, "addAttachment2Web", "ck1a2b3", 40f, 50f);
        // Both markers are child views that MyWebView3 adds once the script reports their
        // positions.
        assertTrue(v.findViewById(R.id.openComment) != null && v.findViewById(R.id.bookmark) != null);

        tap(v);
        r.findViewById(R.id.llyt_menu_left).performClick();
        idle(1);
        // The left menu opens the lists dialog under the toc tag; text() gathers every shown
        // string so bookmark, highlight and note entries can be checked together.
        String lists = text(((DialogFragment) r.getSupportFragmentManager().findFragmentByTag(r.getString(R.string.toc))).getView());
        assertTrue(lists, lists.contains("清晨的田野上，麦苗刚刚返青"));
        assertTrue(lists, lists.contains("麦苗刚刚返"));
        // A note entry shows its selected text and its note text on two lines.
        assertTrue(lists, lists.contains("风里带着泥土的气味\n春天的气息"));
    }

    @Test
    public void searchJumpsToTheHit() throws Exception {
        EPUBReader3 r = reader().get();
        MyWebView3 v = (MyWebView3) r.findViewById(R.id.webView);
        tap(v);
        r.findViewById(R.id.llyt_search).performClick();
        idle(0);
        DialogFragment search = (DialogFragment) r.getSupportFragmentManager().findFragmentByTag(r.getString(R.string.search));
        ((EditText) search.getView().findViewById(R.id.et_search_content)).setText("泥土");
        search.getView().findViewById(R.id.iv_search_button).performClick();
        assertEquals("javascript:search('泥土')", lastJs(r));
        // The script reports one hit, with the match wrapped in a font tag, which the dialog
        // counts and lists.
        js(r, "returnSearchResult", "泥土", new String[]{"清晨的田野上，麦苗刚刚返青，风里带着<font color=\"red\">泥土</font>的气味。"});

        ListView results = (ListView) search.getView().findViewById(R.id.lv_search_result);
        assertTrue(text(search.getView()), text(search.getView()).contains("共1条搜索结果"));
        // The row view is taken from the adapter because the list has not been laid out, and item
        // 0 makes the reader ask locationSearch for that index.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals("javascript:locationSearch('泥土',0)", lastJs(r));
        // The script's answer with the page number is what moves MyWebView3 to page 1.
        js(r, "setCurrentPage", 1);
        assertEquals(1, v.getCurrentPage());
    }
}
