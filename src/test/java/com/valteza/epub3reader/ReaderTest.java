/*
 * Covers the page-flip reader, ReadBookActivity, from opening a book to its menus, lists,
 * selection panel, search, images, links and first-run guides. epub() writes a copy of a server
 * book under the file name that downloads use, and open() starts the reader on a path from a
 * freshly built MainActivity, waiting until the book is parsed or the reader gives up. The other
 * helpers read the reader's own database, tap views, and find fragments, list views, page ids and
 * the page last started by the reader. Each test logs in as the student first; the script side is
 * played through the base class's js().
 */
package com.valteza.epub3reader;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.VerticalViewPager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.db.Bookmark;
import com.valteza.epub3reader.db.Comment;
import com.valteza.epub3reader.db.Highlight;
import com.valteza.epub3reader.fragment.BookmarkFragment;
import com.valteza.epub3reader.fragment.CommentListFragment;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;
import com.valteza.epub3reader.fragment.GuideFragment;
import com.valteza.epub3reader.fragment.HighlightFragment;
import com.valteza.epub3reader.fragment.ImagesFragment;
import com.valteza.epub3reader.fragment.SearchFragment;
import com.valteza.epub3reader.fragment.TocFragment;
import com.valteza.epub3reader.view.MyWebView;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.fragment.BookDetailsFragment;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends ReaderJobTest {

    /** The server's book copied unencrypted to a .epub in the user's folder, named as downloads are. */
    private static String epub(int bookId) throws Exception {
        for (JsonObject b : server.rows("books")) {
            if (b.get("id").getAsInt() == bookId) {
                // Files are named bookId#md5#book.epub inside the download path with {userId} set
                // to 1, so book 1 with md5 abc becomes 1#abc#book.epub.
                File f = new File(ValtezaConfig.getInstance().getBookDownloadPath().replace("{userId}", "1"), bookId + "#" + b.get("md5").getAsString() + "#book.epub");
                f.getParentFile().mkdirs();
                // The bytes come straight from the book's resourceDownPath, and an existing file
                // is replaced.
                try (InputStream in = new URL(b.get("resourceDownPath").getAsString()).openStream()) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return f.getPath();
            }
        }
        // Thrown when no server book has the given id.
        throw new IllegalArgumentException();
    }

    private static ReadBookActivity open(String path) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HelperUtils.openBook((SyncTaskHelper) main.getSystemService("synctask_service"),
                User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()), path, main);
        ReadBookActivity reader = next(main);
        // Waiting for either outcome lets the broken-file case return a finishing reader instead
        // of polling forever.
        waitFor(() -> reader.getEpub3Book() != null || reader.isFinishing());
        return reader;
    }

    private static BriteDatabase readerDb() {
        // The reader keeps its bookmarks, highlights and comments in its own database, separate
        // from the app's user database.
        return com.valteza.epub3reader.db.MySQLiteManager.getInstance().getBriteDatabase();
    }

    /** Whether the view comes to show the text (lists load on io threads). */
    private static boolean shows(View v, String s) throws Exception {
        return waitFor(() -> text(v).contains(s));
    }

    /** A finger tap on the view. */
    private static void tap(View v) throws Exception {
        // Down and up at the same point and the same time make a tap with no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        waitFor(() -> true);
    }

    private static <F extends Fragment> F find(FragmentManager fm, Class<F> type) {
        for (Fragment f : fm.getFragments()) {
            // Returns the first fragment of the type, or null if there is none, without waiting.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static ListView list(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
    }

    private static String pageId(ReadBookActivity reader, int i) {
        // Maps a spine position to the page id that database rows use to name their chapter.
        return reader.getEpub3Book().getSpineReferenceWraps().get(i).spineReference.getResourceId();
    }

    /** The address the web page screen that the reader started last shows. */
    private static String webPage(ReadBookActivity reader) throws Exception {
        FragmentActivity page = next(reader);
        // The reader's web page screen holds a WebView fragment in R.id.container, and its last
        // loaded URL is the address shown.
        return shadowOf((WebView) page.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getLastLoadedUrl();
    }

    private static BookDetailsFragment details(ReadBookActivity reader) throws Exception {
        Activity host = next(reader);
        return (BookDetailsFragment) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(com.valteza.fzdianda.R.id.container);
    }

    @Test
    public void opensPagesClosesAndReopensAtTheSameChapter() throws Exception {
        loginAs(1, "student", "student123");
        String path = placeBook(1, 1);
        ReadBookActivity reader = open(path);
        String chapter = shadowOf(webView(reader.getCurrentFragment())).getLastLoadDataWithBaseURL().data;
        // The chapter is given to the WebView as markup with the onload script in its head and
        // must end with the closing html tag.
        assertTrue(chapter, chapter.contains("onload.js\"></script>\n</head><body><h1>第一章 田野") && chapter.endsWith("</html>"));
        reader.setCurrentItem(2);
        EPUBReaderFragment page = reader.getCurrentFragment();
        // The page reports its load, after which the bottom line counts pages from one: item 2
        // shows as page 3 of getCount().
        js(page, "onload");
        assertTrue(shows(page.getView().findViewById(R.id.tv_bottom), "第3/" + reader.getCount() + "页"));
        assertTrue(shadowOf(webView(page)).getLastLoadDataWithBaseURL().data.contains("第三章 城市"));
        reader.onBackPressed();
        assertTrue(waitFor(reader::isFinishing));
        // Switching to vertical slide before reopening checks both that the mode is used and that
        // the chapter is restored to item 2.
        Setting.getInstance().setPageMode(Setting.PageMode.V_Slide);
        ReadBookActivity again = open(path);
        assertTrue(again.findViewById(R.id.viewpager) instanceof VerticalViewPager);
        assertEquals(2, again.getCurrentItem());

        // A file named like a download but holding no book must end the reader with an error
        // toast.
        File broken = new File(new File(path).getParent(), "9#0#broken.epub");
        Files.write(broken.toPath(), "not a book".getBytes());
        assertTrue(open(broken.getPath()).isFinishing());
        assertEquals("无法打开该电子书", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSettingsAreAppliedAndKept() throws Exception {
        loginAs(1, "student", "student123");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The font file is placed where the reader looks for it before the book opens.
        File font = new File(Setting.getInstance().getEpub3ReaderConfig().getDownloadPath(), Setting.allFileNames[1]);
        font.getParentFile().mkdirs();
        Files.copy(getClass().getResourceAsStream("/server/sans.ttf"), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        View menu = reader.findViewById(R.id.rlyt_menu_panel);

        SeekBar light = (SeekBar) menu.findViewById(R.id.seek_light);
        // The window's own brightness needs no permission to write the system settings.
        shadowOf((AppOpsManager) reader.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), reader.getPackageName(), AppOpsManager.MODE_ERRORED);
        light.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The progress is both saved to Setting and applied to the window as progress / 255.
        assertEquals(light.getProgress(), Setting.getInstance().getScreenBrightness());
        assertEquals(light.getProgress() / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        menu.findViewById(R.id.iv_wordsize_plus).performClick();
        // Zoom steps by 10 from 100: one plus gives 110, two minuses then give 90, and the value
        // is saved to Setting.
        assertEquals(110, webView(page).getSettings().getTextZoom());
        menu.findViewById(R.id.iv_wordsize_minus).performClick();
        menu.findViewById(R.id.iv_wordsize_minus).performClick();
        assertEquals(90, webView(page).getSettings().getTextZoom());
        assertEquals(90, Setting.getInstance().getTextZoom());

        menu.findViewById(R.id.iv_menu_background).performClick();
        // Position 2 of the background popup sets BACKGROUND_COLORS[2] in Setting and on the
        // WebView.
        popupList(reader).performItemClick(null, 2, 0);
        assertEquals(Setting.BACKGROUND_COLORS[2], Setting.getInstance().getBackground());
        assertEquals(Setting.BACKGROUND_COLORS[2], shadowOf(webView(page)).getBackgroundColor());

        menu.findViewById(R.id.tv_font).performClick();
        popupList(reader).performItemClick(null, 1, 0);
        // Position 1 of the font popup chooses allFonts[1], shows its name on the font button and
        // loads the placed file as the page's typeface.
        assertEquals(Setting.allFonts[1], Setting.getInstance().getFont());
        assertEquals(Setting.allFonts[1], text(menu.findViewById(R.id.tv_font)).trim());
        TextView top = (TextView) page.getView().findViewById(R.id.tv_top);
        assertEquals(font.getName(), shadowOf(top.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void listsJumpToTocAndDeleteSelectedRows() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        long now = System.currentTimeMillis();
        // Rows are written straight into the reader's database; the bookmark points at spine item
        // 1, so its list entry carries that chapter's title.
        readerDb().insert(Bookmark.TABLE, Bookmark.createBookmark("", "河水", "{\"characterRange\":{\"start\":0,\"end\":1}}", "1", pageId(reader, 1), 1, now, now, 1));
        readerDb().insert(Highlight.TABLE, Highlight.createHighlight("h1", "麦苗", "", "3$5$h1$highlight-green$body$麦苗", "1", pageId(reader, 0), 1, now, now, 0));
        readerDb().insert(Comment.TABLE, Comment.createComment("c1", "田野", "好句子", "", "TYPE_NOTE", -1, "1", pageId(reader, 0), 1, "0$2$c1$annotate-text$body$田野", now, now, 0));
        tap(webView(reader.getCurrentFragment()));
        reader.findViewById(R.id.llyt_menu_left).performClick();
        DialogFragment lists = (DialogFragment) waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(reader.getString(R.string.toc)));
        FragmentManager tabs = lists.getChildFragmentManager();
        BookmarkFragment bookmarks = waitFor(() -> find(tabs, BookmarkFragment.class));
        assertTrue(shows(bookmarks.getView(), "第二章 河流\n"));
        assertTrue(shows(find(tabs, HighlightFragment.class).getView(), "麦苗"));
        assertTrue(shows(find(tabs, CommentListFragment.class).getView(), "好句子"));

        ListView rows = list(bookmarks);
        int first = rows.getHeaderViewsCount();
        // Data rows start after the header rows; a long press starts selection mode and the click
        // marks the first row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, first, 0);
        rows.performItemClick(null, first, 0);
        bookmarks.getView().findViewById(R.id.tv_delete).performClick();
        waitFor(() -> find(reader.getSupportFragmentManager(), MyDialog.class)).getView().findViewById(R.id.dialog_positive).performClick();
        // The adapter count includes the headers, so reaching the header count means every
        // bookmark row is gone.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == first));
        assertEquals(0, readerDb().query("SELECT * FROM Bookmark").getCount());

        ListView toc = (ListView) find(tabs, TocFragment.class).getView();
        // Choosing table of contents row 2 moves the reader to item 2 and dismisses the lists
        // dialog.
        toc.performItemClick(null, 2, 0);
        waitFor(() -> true);
        assertEquals(2, reader.getCurrentItem());
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(reader.getString(R.string.toc)));
    }

    @Test
    public void bookmarkIsAddedAndDeleted() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        tap(webView(page));
        reader.findViewById(R.id.llyt_bookmark).performClick();
        String call = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(call, call.matches("javascript:addBookmark\\(\\d+\\)"));
        // The script is asked for addBookmark with a numeric id, recovered by dropping every
        // non-digit.
        long id = Long.parseLong(call.replaceAll("\\D", ""));
        js(page, "saveBookmarkSelection", id, "第一章 田野", "{\"characterRange\":{\"start\":0,\"end\":1}}");
        js(page, "addBookmark2Web", id, 10f, 20f);
        Cursor cur = readerDb().query("SELECT content FROM Bookmark");
        assertTrue(cur.moveToFirst());
        assertEquals("第一章 田野", cur.getString(0));
        assertEquals(1, webView(page).getBookmarkViews().size());

        // Clicking the marker removes both the marker view and the database row.
        webView(page).getBookmarkViews().get(0).performClick();
        assertEquals(0, webView(page).getBookmarkViews().size());
        assertEquals(0, readerDb().query("SELECT * FROM Bookmark").getCount());
    }

    @Test
    public void selectedTextIsHighlightedCopiedLookedUpAndShared() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        MyWebView web = webView(page);

        select(page, "麦苗");
        web.findViewById(R.id.highlight).performClick();
        assertEquals("javascript:highlightSelection('highlight-green');", shadowOf(web).getLastLoadedUrl());
        // The serialized location uses $-separated fields, its colour class is changed below, and
        // the stored serialize column must follow.
        js(page, "saveHighlightLocation", "10$12$h1$highlight-green$body$麦苗", new String[0]);
        // The panel is opened for highlight h1 as the script does when a highlight is tapped; the
        // numbers are its position.
        js(page, "initHighlightPanel", "h1", 10, 100, 10, 120);
        web.findViewById(R.id.yellow).performClick();
        assertEquals("javascript:changeHighlight('h1','highlight-yellow');", shadowOf(web).getLastLoadedUrl());
        js(page, "modifyHighlightLocation", "h1", "10$12$h1$highlight-yellow$body$麦苗");
        Cursor cur = readerDb().query("SELECT serialize FROM Highlight WHERE highlightId = 'h1'");
        assertTrue(cur.moveToFirst());
        assertEquals("10$12$h1$highlight-yellow$body$麦苗", cur.getString(0));
        js(page, "initHighlightPanel", "h1", 10, 100, 10, 120);
        // Delete sends deleteHighlight to the script and removes the row.
        web.findViewById(R.id.delete).performClick();
        assertEquals("javascript:deleteHighlight('h1');", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, readerDb().query("SELECT * FROM Highlight").getCount());

        select(page, "田野");
        // Copy puts the selected text on the clipboard as the primary clip's first item.
        web.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("田野", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        select(page, "田野");
        web.findViewById(R.id.baike).performClick();
        // The two lookup buttons open the web page screen with the selection percent-encoded as
        // UTF-8 in the address.
        assertEquals("http://baike.baidu.com/item/%E7%94%B0%E9%87%8E", webPage(reader));
        select(page, "田野");
        web.findViewById(R.id.search).performClick();
        assertEquals("https://www.baidu.com/s?wd=%E7%94%B0%E9%87%8E", webPage(reader));
        select(page, "田野");
        web.findViewById(R.id.share).performClick();
        // Sharing shows the app's ShareFragment on the reader.
        assertNotNull(waitFor(() -> find(reader.getSupportFragmentManager(), com.valteza.fzdianda.fragment.ShareFragment.class)));
    }

    @Test
    public void searchListsHitsAndJumpsToOne() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        tap(webView(page));
        reader.findViewById(R.id.llyt_search).performClick();
        SearchFragment search = (SearchFragment) waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(reader.getString(R.string.search)));
        search.getView().findViewById(R.id.iv_search_button).performClick();
        // An empty query shows a toast and is not sent to the script.
        assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) search.getView().findViewById(R.id.et_search_content)).setText("田野");
        search.getView().findViewById(R.id.iv_search_button).performClick();
        assertEquals("javascript:search('田野')", shadowOf(webView(page)).getLastLoadedUrl());
        js(page, "returnSearchResult", "田野", new String[]{"清晨的<font color=\"red\">田野</font>上", "<font color=\"red\">田野</font>尽头"});
        assertTrue(text(search.getView()), text(search.getView()).contains("共2条搜索结果"));
        ListView results = (ListView) search.getView().findViewById(R.id.lv_search_result);
        // Result rows are clicked by position, and position 1 becomes index 1 in locationSearch.
        results.performItemClick(null, 1, 0);
        assertEquals("javascript:locationSearch('田野',1)", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void searchWithoutHitsSaysSo() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        tap(webView(page));
        reader.findViewById(R.id.llyt_search).performClick();
        SearchFragment search = (SearchFragment) waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag(reader.getString(R.string.search)));
        ((TextView) search.getView().findViewById(R.id.et_search_content)).setText("冬天");
        search.getView().findViewById(R.id.iv_search_button).performClick();
        Throwable[] crash = new Throwable[1];
        // Catches any exception that reaches the current thread while the empty result is handled,
        // and the handler is cleared right after.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        js(page, "returnSearchResult", "冬天", new String[0]);
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash[0]);
        // An empty result array must still show a count of 0.
        assertTrue(text(search.getView()), text(search.getView()).contains("共0条搜索结果"));
    }

    @Test
    public void imageTapOpensViewerAndLinkOpensWebPage() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(epub(1));
        EPUBReaderFragment page = reader.getCurrentFragment();
        String base = shadowOf(webView(page)).getLastLoadDataWithBaseURL().baseUrl;
        // The page first reports its image list; the hit test result then makes the tap land on
        // that image.
        js(page, "allImage", (Object) new String[]{base + "cover.png"});
        shadowOf(webView(page)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "cover.png"));
        tap(webView(page));
        DialogFragment images = find(page.getChildFragmentManager(), ImagesFragment.class);
        assertTrue(images.getDialog().isShowing());
        // The viewer pages through the reported images, one here.
        assertEquals(1, ((ViewPager) images.getView()).getAdapter().getCount());

        // A link to another chapter address is opened in the web page screen rather than in the
        // reader.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), base + "chapter2.xhtml#note");
        assertEquals(base + "chapter2.xhtml#note", webPage(reader));
    }

    @Test
    public void askAndCommentOpenBookDetailsOnTheirTab() throws Exception {
        loginAs(1, "student", "student123");
        ReadBookActivity reader = open(placeBook(1, 1));
        tap(webView(reader.getCurrentFragment()));
        reader.findViewById(R.id.llyt_question).performClick();
        // Each menu entry opens book details on its own tab.
        assertEquals(BookDetailsFragment.TAB_QUESTION, details(reader).currentToggle);
        tap(webView(reader.getCurrentFragment()));
        reader.findViewById(R.id.llyt_comment).performClick();
        assertEquals(BookDetailsFragment.TAB_COMMENT, details(reader).currentToggle);
    }

    @Test
    public void guidesShowOnce() throws Exception {
        loginAs(1, "student", "student123");
        String path = epub(1);
        ReadBookActivity reader = open(path);
        GuideFragment guide = find(reader.getSupportFragmentManager(), GuideFragment.class);
        assertNotNull(guide.getView().findViewById(R.id.guide2_0));
        for (int i = 0; i < 3; i++) {
            // Three taps step through the first guide until its close button shows.
            tap(guide.getView());
        }
        assertEquals(View.VISIBLE, guide.getView().findViewById(R.id.btn_close).getVisibility());
        guide.getView().findViewById(R.id.btn_close).performClick();
        // Closing the first guide brings up a second one, a different GuideFragment instance.
        GuideFragment guide3 = waitFor(() -> {
            GuideFragment g = find(reader.getSupportFragmentManager(), GuideFragment.class);
            return g != null && g != guide ? g : null;
        });
        assertNotNull(guide3.getView().findViewById(R.id.guide3_0));
        guide3.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // After a touch down, 800 ms on the main looper is enough for the close button to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, guide3.getView().findViewById(R.id.btn_close).getVisibility());
        guide3.getView().findViewById(R.id.btn_close).performClick();
        waitFor(() -> true);
        assertNull(find(reader.getSupportFragmentManager(), GuideFragment.class));

        reader.onBackPressed();
        // Once both guides have been closed, reopening the book shows no guide.
        assertNull(find(open(path).getSupportFragmentManager(), GuideFragment.class));
    }

}
