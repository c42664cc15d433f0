/*
 * Drives the store and book-details screens end to end against the back end held in the static
 * server field. It covers opening the store and switching its tabs, a category's paged list,
 * search, collecting, rating and commenting, asking and answering questions, sharing, and a full
 * download with pause, resume, reading, update and delete. Helpers reach store pages through the
 * child fragment manager of the fragment in R.id.container and render adapter rows to text for the
 * assertions. Because server is static, tests that alter its rows undo the change in a finally
 * block.
 */
package com.valteza.fzdianda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.fragment.BookCategoryFragment;
import com.valteza.fzdianda.fragment.BookChoiceFragment;
import com.valteza.fzdianda.fragment.BookDetailsFragment;
import com.valteza.fzdianda.fragment.BookFragment;
import com.valteza.fzdianda.fragment.BookRankFragment;
import com.valteza.fzdianda.fragment.BookSearchFragment;
import com.valteza.fzdianda.fragment.QuestionDetailsFragment;
import com.valteza.fzdianda.fragment.ShareFragment;
import com.valteza.epub3reader.Epub3Book;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.utils.ValtezaConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends AppTest {

    /**
     * Launches the main screen and taps its store label; the store is the activity that tap
     * starts, obtained through next.
     */
    private ContainerActivity openStore() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tv_book_store).performClick();
        return next(main);
    }

    /** The details screen as the store's lists open it. */
    private static Intent details(int bookId, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.detail));
        intent.putExtra("className", BookDetailsFragment.class.getName());
        // getBundle packs the book id and the tab to show first. In these tests, tab 1 brings up
        // the comment list and tab 2 the question list.
        intent.putExtra("bundleExtra1", BookDetailsFragment.getBundle(bookId, tab));
        return intent;
    }

    /** The text of the store page that shows the fragment of the given class. */
    private static String page(ContainerActivity store, Class<?> type) {
        // A missing fragment, or one whose view is not created yet, reads as empty text, so a
        // waited-for contains check is simply false instead of throwing.
        Fragment f = fragment(store, type);
        return f == null || f.getView() == null ? "" : text(f.getView());
    }

    /** Every row the list's adapter shows, rendered, with its text. */
    private static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        Adapter a = list.getAdapter();
        // getView with no recycled view builds every row fresh, so rows off screen are included
        // too. A missing adapter gives an empty string.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            sb.append(text(a.getView(i, null, list)));
        }
        return sb.toString();
    }

    private static Fragment fragment(ContainerActivity store, Class<?> type) {
        // Store pages are children of the fragment in R.id.container, not of the activity's own
        // fragment manager. The first page of the requested class wins, and null means none is
        // attached.
        for (Fragment f : store.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    /** The category header the sticky grid shows with that name (kept as the tag of its filler cell). */
    private static View header(ContainerActivity store, String name) {
        ViewGroup grid = (ViewGroup) fragment(store, BookCategoryFragment.class).getView().findViewById(android.R.id.list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The sticky grid keeps each section's header view as the tag of its cells. Cells
            // without a View tag are skipped, and null comes back until a header with that name is
            // laid out.
            Object h = grid.getChildAt(i).getTag();
            if (h instanceof View && ((TextView) ((View) h).findViewById(R.id.tv_name)).getText().toString().equals(name)) return (View) h;
        }
        return null;
    }

    private static AdapterView<?> list(Activity a) {
        return (AdapterView<?>) a.findViewById(R.id.listView).findViewById(android.R.id.list);
    }

    @Test
    public void storeHomeShowsChoiceAndSwitchesToCategoryRankAndSearch() throws Exception {
        ContainerActivity store = openStore();
        ViewPager pager = (ViewPager) store.findViewById(R.id.vp_store);
        ViewGroup tabs = (ViewGroup) store.findViewById(R.id.tl_store);
        // The store opens on the choice tab, and tab views 1 and 2 switch the pager to the
        // category and rank pages. Each page's content is awaited because it loads after the
        // switch.
        assertTrue(waitFor(() -> page(store, BookChoiceFragment.class).contains("春天的故事")));
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(waitFor(() -> header(store, "科学") != null && header(store, "文学") != null));
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // (?s) lets .* span lines. The rank entry must show, on consecutive lines, the title, its
        // author, any one line, and a number followed by 次 (times), such as 35次.
        assertTrue(waitFor(() -> page(store, BookRankFragment.class).matches("(?s).*春天的故事\\n李明\\n[^\\n]*\\n\\d+次\\n.*")));
        store.findViewById(R.id.iv_store_search).performClick();
        ContainerActivity search = next(store);
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BookSearchFragment);
    }

    @Test
    public void categoryMoreOpensItsPagedBookList() throws Exception {
        List<JsonObject> added = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            // Two copies of the third seeded book, with new ids 90 and 91 and new names, add two
            // books to its category. deepCopy leaves the seed row itself unchanged.
            JsonObject b = server.rows("books").get(2).deepCopy();
            b.addProperty("id", 90 + k);
            b.addProperty("name", "化学实验" + k);
            added.add(b);
        }
        server.rows("books").addAll(added);
        try {
            ContainerActivity store = openStore();
            ((ViewGroup) store.findViewById(R.id.tl_store)).getChildAt(1).performClick();
            View science = waitFor(() -> header(store, "科学"));
            // The literature header must hide its more link; the science header's link is used
            // below.
            assertEquals(View.GONE, waitFor(() -> header(store, "文学")).findViewById(R.id.tv_more).getVisibility());
            ViewGroup sections = (ViewGroup) fragment(store, BookCategoryFragment.class).getView().findViewById(android.R.id.list);
            // All cells of one section share one header tag, so collecting the distinct tags in
            // child order gives each header's section index, which performHeaderClick takes along
            // with the header view.
            List<Object> headers = new ArrayList<>();
            for (int i = 0; i < sections.getChildCount(); i++) {
                if (!headers.contains(sections.getChildAt(i).getTag())) headers.add(sections.getChildAt(i).getTag());
            }
            ((StickyGridHeadersGridView) sections).performHeaderClick(science, headers.indexOf(science));
            // Both the header click and the more link open a screen titled with the category name;
            // only the second screen is checked for the category's BookFragment.
            assertEquals("科学", ((TextView) next(store).findViewById(R.id.titlebar_title)).getText().toString());
            science.findViewById(R.id.tv_more).performClick();
            ContainerActivity more = next(store);
            assertEquals("科学", ((TextView) more.findViewById(R.id.titlebar_title)).getText().toString());
            assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BookFragment);
            AdapterView<?> grid = (AdapterView<?>) more.findViewById(R.id.grid).findViewById(android.R.id.list);
            // Once loaded, the grid holds four rows, including the two added books and no book
            // from another category.
            assertTrue(waitFor(() -> grid.getAdapter().getCount() == 4));
            String shown = rows(grid);
            assertTrue(shown, shown.contains("星空入门") && shown.contains("化学实验1") && !shown.contains("春天的故事"));
        } finally {
            // The added rows are removed even when an assertion fails, since server outlives this
            // test.
            server.rows("books").removeAll(added);
        }
    }

    @Test
    public void searchListsMatchingBooksAndAnUnknownKeyShowsNone() throws Exception {
        ContainerActivity store = openStore();
        store.findViewById(R.id.iv_store_search).performClick();
        ContainerActivity search = next(store);
        EditText key = (EditText) search.findViewById(R.id.et_search_content);
        key.setText("星空");
        search.findViewById(R.id.iv_search_button).performClick();
        TextView count = (TextView) search.findViewById(R.id.tv_search_result);
        // The label's prefix 共1条 means one item in all. After the unknown key, the same label is
        // awaited for 共0条, and the grid's adapter must then be empty.
        assertTrue(waitFor(() -> count.getText().toString().startsWith("共1条")));
        assertTrue(rows((AdapterView<?>) search.findViewById(R.id.grid).findViewById(android.R.id.list)).contains("星空入门"));
        key.setText("没有这本书");
        search.findViewById(R.id.iv_search_button).performClick();
        assertTrue(waitFor(() -> count.getText().toString().startsWith("共0条")));
        assertEquals(0, ((AdapterView<?>) search.findViewById(R.id.grid).findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void detailsCollectUncollectRateAndComment() throws Exception {
        loginAs(1, "student", "student123");
        ContainerActivity a = launch(details(1, 1));
        View root = a.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(root).contains("春天的故事") && text(root).contains("作者：李明")));
        TextView collect = (TextView) a.findViewById(R.id.tv_collect);
        // Collecting is checked on both sides: the server's favorites rows and the button label,
        // which flips between the collect and cancel-collect strings.
        a.findViewById(R.id.llyt_collect_btn).performClick();
        assertTrue(waitFor(() -> favorite(1, 1) && collect.getText().toString().equals(a.getString(R.string.cancel_collect))));
        a.findViewById(R.id.llyt_collect_btn).performClick();
        assertTrue(waitFor(() -> !favorite(1, 1) && collect.getText().toString().equals(a.getString(R.string.collect))));

        int reviews = server.rows("reviews").size();
        // Submitting with no comment text only shows a toast asking for content, and no review
        // reaches the server.
        a.findViewById(R.id.submit).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(reviews, server.rows("reviews").size());
        ((RatingBar) a.findViewById(R.id.ratingBar2)).setRating(3);
        ((EditText) a.findViewById(R.id.et_userComment)).setText("读完了，很喜欢。");
        a.findViewById(R.id.submit).performClick();
        assertTrue(waitFor(() -> rows(list(a)).contains("读完了，很喜欢。")));
        // The new review is expected at the index equal to the earlier count, after the existing
        // ones, with the rating bar's score and user 1.
        JsonObject r = server.rows("reviews").get(reviews);
        assertEquals(3, r.get("score").getAsInt());
        assertEquals(1, r.get("userId").getAsInt());
        // The label counts every review of book 1 on the server, seeded ones included; with, say,
        // two earlier reviews plus this one, it must read 评论(3).
        int ofBook = 0;
        for (JsonObject x : server.rows("reviews")) ofBook += x.get("objectId").getAsInt() == 1 ? 1 : 0;
        String count = "评论(" + ofBook + ")";
        TextView label = (TextView) a.findViewById(R.id.tv_comment);
        assertTrue(label.getText().toString(), waitFor(() -> count.equals(label.getText().toString())));
    }

    /**
     * True when any favorites row on the server links that user to that book.
     */
    private static boolean favorite(int user, int book) {
        for (JsonObject f : server.rows("favorites")) {
            if (f.get("userId").getAsInt() == user && f.get("objectId").getAsInt() == book) return true;
        }
        return false;
    }

    @Test
    public void askAQuestionOpenItAndReply() throws Exception {
        loginAs(1, "student", "student123");
        ContainerActivity a = launch(details(1, 2));
        assertTrue(waitFor(() -> rows(list(a)).contains("第二章的河流在哪里？")));
        a.findViewById(R.id.iv_qa).performClick();
        // Robolectric records started activities without running them. So the captured intent is
        // launched by hand, and the ask screen's result is handed back with receiveResult, after
        // which the details list must show the new question.
        Intent askIntent = waitFor(() -> shadowOf(a).getNextStartedActivity());
        ContainerActivity ask = launch(askIntent);
        ((EditText) ask.findViewById(R.id.et_question_title)).setText("第三章写的是哪座城市？");
        ((EditText) ask.findViewById(R.id.et_question_content)).setText("想知道玉兰花开在哪里。");
        ask.findViewById(R.id.btn_question_send).performClick();
        assertTrue(waitFor(ask::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        shadowOf(a).receiveResult(askIntent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        assertTrue(waitFor(() -> rows(list(a)).contains("第三章写的是哪座城市？")));

        AdapterView<?> l = list(a);
        int position = -1;
        // The loop keeps the last row whose text contains the new title. The click is then sent
        // through performItemClick with no view, using that row's position and id.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (text(l.getAdapter().getView(i, null, l)).contains("第三章写的是哪座城市？")) position = i;
        }
        l.performItemClick(null, position, l.getAdapter().getItemId(position));
        ContainerActivity thread = next(a);
        assertTrue(thread.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QuestionDetailsFragment);
        // The question screen must show the question's content, and a reply sent from its input
        // must appear in its own list.
        assertTrue(waitFor(() -> text(thread.getWindow().getDecorView()).contains("想知道玉兰花开在哪里。")));
        ((EditText) thread.findViewById(R.id.input)).setText("是作者所在的城市。");
        thread.findViewById(R.id.send).performClick();
        assertTrue(waitFor(() -> rows(list(thread)).contains("是作者所在的城市。")));
    }

    @Test
    public void shareABookReportsSuccessAndCloses() throws Exception {
        ContainerActivity a = launch(details(1, 1));
        assertTrue(waitFor(() -> text(a.getWindow().getDecorView()).contains("春天的故事")));
        a.findViewById(R.id.llyt_share_btn).performClick();
        // The share dialog belongs to the details fragment's child fragment manager, not the
        // activity's. Tapping its wchat view must report success in a toast and dismiss the
        // dialog.
        DialogFragment share = dialog(a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager(), "");
        assertTrue(share instanceof ShareFragment);
        share.getView().findViewById(R.id.wchat).performClick();
        assertTrue(waitFor(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> !share.isAdded()));
    }

    /** The finished book files of the user. */
    private static File[] books(int userId) {
        // listFiles gives null when the folder does not exist yet. That becomes an empty array, so
        // a count taken before any download is zero; only names ending in .epub.valteza2 are
        // counted.
        File[] l = new File(ValtezaConfig.getInstance().getBookDownloadPath().replace("{userId}", "" + userId))
                .listFiles((d, n) -> n.endsWith(".epub.valteza2"));
        return l == null ? new File[0] : l;
    }

    @Test
    public void downloadPauseResumeShelfReadUpdateAndDelete() throws Exception {
        loginAs(1, "student", "student123");
        // The shadowed connectivity manager reports a connected Wi-Fi network as active, with
        // background data on, before the details screen loads.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setBackgroundDataSetting(true);
        ContainerActivity a = launch(details(1, 1));
        TextView btn = (TextView) a.findViewById(R.id.btn_download);
        TextView progress = (TextView) a.findViewById(R.id.tv_progress);
        assertTrue(waitFor(() -> text(a.getWindow().getDecorView()).contains("春天的故事") && "下载".equals(btn.getText().toString())));
        // While the test holds the server's lock the task waits on its first request, so the pause
        // and the resume land in the middle of the download.
        synchronized (server) {
            // The button label walks through 下载, 暂停, 继续 and 阅读 (download, pause, continue, read).
            // The first tap starts the download, the second pauses it and the third resumes it.
            btn.performClick();
            assertTrue(waitFor(() -> "暂停".equals(btn.getText().toString())));
            btn.performClick();
            assertTrue(waitFor(() -> "继续".equals(btn.getText().toString())));
            btn.performClick();
        }
        assertTrue(waitFor(() -> "阅读".equals(btn.getText().toString())));
        assertEquals("100%", progress.getText().toString());
        String md5 = server.rows("books").get(0).get("md5").getAsString();
        assertEquals(1, books(1).length);
        // Finished files are named userId#md5#title.epub.valteza2, with the cover beside them as
        // userId#md5#title.jpg, using the md5 the server reports for the book.
        assertEquals("1#" + md5 + "#春天的故事.epub.valteza2", books(1)[0].getName());
        assertTrue(new File(books(1)[0].getParent(), "1#" + md5 + "#春天的故事.jpg").isFile());
        // The finished download must be reported to the server, whose records row for user 1 and
        // book 1 must end as DOWNLOADED.
        assertTrue(waitFor(() -> {
            for (JsonObject r : server.rows("records")) {
                if (r.get("userId").getAsInt() == 1 && r.get("objectId").getAsInt() == 1) return "DOWNLOADED".equals(r.get("downloadStatus").getAsString());
            }
            return false;
        }));

        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ViewGroup shelf = (ViewGroup) main.findViewById(R.id.gridview_book_shelf);
        View book = waitFor(() -> {
            for (int i = 0; i < shelf.getChildCount(); i++) {
                if (shelf.getChildAt(i).getVisibility() == View.VISIBLE) return shelf.getChildAt(i);
            }
            return null;
        });
        // The local Resource table must hold the book's name under resource id 1, with associate
        // id stored as the text '1'.
        try (Cursor c = MySQLiteManager.getInstance().getBriteDatabase().query("select name from Resource where resource_id = 1 and associate_id = '1'")) {
            assertTrue(c.moveToFirst());
            assertEquals("春天的故事", c.getString(0));
        }
        book.performClick();
        // Other activities may be started before the reader, so started intents are drained until
        // one names ReadBookActivity.
        Intent read = waitFor(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (ReadBookActivity.class.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
        assertEquals(books(1)[0].getPath(), read.getData().getPath());
        // The file must open as an EPUB from its own path, with the seeded title and three spine
        // entries.
        Epub3Book epub = Epub3Book.readEpub(read.getData().getPath(), main.getCacheDir().getPath());
        assertEquals("春天的故事", epub.getBook().getTitle());
        assertEquals(3, epub.getSpineReferenceWraps().size());

        JsonObject row = server.rows("books").get(0);
        // Giving the server's row of book 1 another md5 makes the downloaded copy out of date, so
        // the details screen must offer the update icon. The finally block puts the old md5 back.
        row.addProperty("md5", "0123456789abcdef0123456789abcdef");
        try {
            ContainerActivity b = launch(details(1, 1));
            TextView btn2 = (TextView) b.findViewById(R.id.btn_download);
            assertTrue(waitFor(() -> b.findViewById(R.id.iv_update).getVisibility() == View.VISIBLE));
            b.findViewById(R.id.iv_update).performClick();
            dialog(b.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager(), "").getView().findViewById(R.id.dialog_positive).performClick();
            // Confirming the update replaces the file: exactly one book file must remain, named
            // with the new md5, and the update icon must hide.
            assertTrue(waitFor(() -> books(1).length == 1 && books(1)[0].getName().startsWith("1#0123456789abcdef0123456789abcdef#")
                    && "阅读".equals(btn2.getText().toString())));
            assertEquals(View.GONE, b.findViewById(R.id.iv_update).getVisibility());

            // The delete confirmation dialog is found in the activity's fragment manager, unlike
            // the update dialog. Confirming it removes the file and resets the button to download.
            b.findViewById(R.id.iv_download_delete).performClick();
            dialog(b.getSupportFragmentManager(), "").getView().findViewById(R.id.dialog_positive).performClick();
            assertTrue(waitFor(() -> books(1).length == 0 && "下载".equals(btn2.getText().toString())));
        } finally {
            row.addProperty("md5", md5);
        }
    }
}
