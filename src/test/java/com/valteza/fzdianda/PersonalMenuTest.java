/*
 * Drives the personal-centre entries as logged-in user 1: mail, notices, exams, exercises,
 * favourites and the user's own comments. Each test logs in, opens the main screen, clicks a menu
 * entry, and builds the ContainerActivity from the Intent the main screen started. Further screens
 * are reached with next() and checked by polling their visible text through waitFor. Some tests
 * change server data first through ClientApi, or read the server's rows afterwards to check what a
 * screen stored.
 */
package com.valteza.fzdianda;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valteza.fzdianda.activity.ContainerActivity;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.api.ClientApi;
import com.valteza.fzdianda.api.ClientApiProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalMenuTest extends AppTest {

    /** Opens a personal-centre entry as the logged-in student and returns the screen it starts. */
    private static ActivityController<ContainerActivity> open(int menuId) throws Exception {
        // The user row must exist before MainActivity is built, so the main screen starts logged
        // in.
        loginAs(1, "student", "student123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tv_back switches the main screen to the personal centre, whose menu entries are then
        // clicked.
        main.findViewById(R.id.tv_back).performClick();
        main.findViewById(menuId).performClick();
        Intent started = waitFor(() -> shadowOf(main).getNextStartedActivity());
        // Built here rather than through launch(), so the controller can be returned to the
        // caller, which can then pause and resume it; it is not in the list that closeScreens
        // destroys.
        return Robolectric.buildActivity(ContainerActivity.class, started).setup();
    }

    private static View screen(Activity a) {
        // The decor view covers the whole window, so text() also reads the container's title bar.
        return a.getWindow().getDecorView();
    }

    private static ListView list(Activity a) {
        return (ListView) screen(a).findViewById(android.R.id.list);
    }

    private static Fragment fragment(FragmentActivity a) {
        // The hosted fragment is looked up by a tag equal to ContainerActivity's class name;
        // without one this returns null and view() throws.
        return a.getSupportFragmentManager().findFragmentByTag(ContainerActivity.class.getName());
    }

    /** Taps a row of the list as the user would (the list's header rows come first). */
    private static void tap(ListView l, int item) {
        // With one header row, item 0 becomes position 1. getChildAt takes an on-screen child
        // index, which equals the position only while the list is scrolled to the top.
        int p = item + l.getHeaderViewsCount();
        l.performItemClick(l.getChildAt(p), p, l.getItemIdAtPosition(p));
    }

    /** The view of the hosted screen (not of the container's own title bar). */
    private static View view(FragmentActivity a, int id) {
        return fragment(a).getView().findViewById(id);
    }

    @Test
    public void mailWritesToAPickedContactAndDeletesAConversation() throws Exception {
        ActivityController<ContainerActivity> mailc = open(R.id.menu_mail);
        ContainerActivity mail = mailc.get();
        // Waits for the conversations already on the server to load before anything is tapped.
        assertTrue(waitFor(() -> text(screen(mail)).contains("我发送给陈老师") && text(screen(mail)).contains("好的，老师。")));

        view(mail, R.id.tv_rightbutton).performClick();
        ContainerActivity send = next(mail);
        send.findViewById(R.id.btn_choose).performClick();
        // The contact picker is started for a result. The test launches it by hand and later
        // passes its result back with receiveResult, in place of Android delivering it.
        Intent pick = waitFor(() -> shadowOf(send).getNextStartedActivityForResult()).intent;
        ContainerActivity contacts = launch(pick);
        assertTrue(waitFor(() -> text(screen(contacts)).contains("王读者") && text(screen(contacts)).contains("陈老师")));
        ((EditText) contacts.findViewById(R.id.et_search_content)).setText("visitor");
        // The search for visitor must drop 陈老师, leaving 王读者 as row 0, which the tap below picks.
        contacts.findViewById(R.id.iv_search_button).performClick();
        assertTrue(waitFor(() -> !text(screen(contacts)).contains("陈老师")));
        tap(list(contacts), 0);
        // Picking a contact finishes the picker at once, so its result is already set.
        assertTrue(contacts.isFinishing());
        shadowOf(send).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("王读者", ((EditText) send.findViewById(R.id.et_send_to)).getText().toString());

        // Counting the server's messages first shows that the rejected send below adds none.
        int before = server.rows("messages").size();
        send.findViewById(R.id.btn_send).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.rows("messages").size());
        ((EditText) send.findViewById(R.id.et_content)).setText("明天借书");
        send.findViewById(R.id.btn_send).performClick();
        // The compose screen finishes only after the send succeeds, so this waits on it.
        assertTrue(waitFor(send::isFinishing));

        // A pause and resume makes the mail list load again, so the new conversation appears.
        mailc.pause().resume();
        assertTrue(waitFor(() -> text(screen(mail)).contains("我发送给王读者")));
        ListView rows = list(mail);
        tap(rows, 0);
        ContainerActivity talk = next(mail);
        assertTrue(waitFor(() -> text(screen(talk)).contains("明天借书")));

        // In edit mode, tapping row 0 selects it instead of opening it; the right button then asks
        // for a delete confirmation.
        view(mail, R.id.tv_edit).performClick();
        tap(rows, 0);
        view(mail, R.id.tv_rightbutton).performClick();
        // The confirmation dialog lives in the hosted fragment's child fragment manager. This
        // yields null until a child is shown, then that child's view.
        waitFor(() -> fragment(mail).getChildFragmentManager().getFragments().isEmpty() ? null
                : fragment(mail).getChildFragmentManager().getFragments().get(0).getView())
                .findViewById(R.id.dialog_positive).performClick();
        assertTrue(waitFor(() -> !text(screen(mail)).contains("王读者")));
        // After the delete, any message to user 2 left on the server must carry the hidden1 field.
        for (JsonObject m : server.rows("messages")) {
            assertFalse(m.get("to").getAsInt() == 2 && !m.has("hidden1"));
        }
    }

    @Test
    public void noticesOpenADetailWhoseLinkOpensTheWebPage() throws Exception {
        ContainerActivity notices = open(R.id.menu_notice).get();
        assertTrue(waitFor(() -> text(screen(notices)).contains("新学期开学通知") && text(screen(notices)).contains("电子教材上线")));
        ListView rows = list(notices);
        tap(rows, 0);
        ContainerActivity detail = next(notices);
        assertTrue(waitFor(() -> text(screen(detail)).contains("系统公告")));
        WebView body = (WebView) view(detail, R.id.wv_content);
        // The notice body is loaded as HTML data, and its link must come through intact.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("href=\"http://school.example/books\""));
        // Calling the WebViewClient directly stands in for the user tapping the link; the detail
        // screen must then start a separate web screen.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://school.example/books");
        ContainerActivity web = next(detail);
        assertEquals("http://school.example/books", shadowOf((WebView) fragment(web).getView()).getLastLoadedUrl());

        // Three unread pushes are stored, then the main screen is started with type 2. It opens
        // the notices screen, which must reset the count to 0.
        AppSetting.saveNewPushCounts(notices, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(notices, MainActivity.class).putExtra("type", 2)).setup().get();
        ContainerActivity pushed = next(main);
        assertTrue(waitFor(() -> text(screen(pushed)).contains("新学期开学通知")));
        assertEquals(0, AppSetting.getNewPushCounts(pushed));
    }

    @Test
    public void examsListScoresAndOpenTheExamPage() throws Exception {
        ContainerActivity exams = open(R.id.menu_myEvaluation).get();
        // Title and score sit in separate TextViews, so text() joins them with a newline; the
        // unmarked exam shows 批阅中 in place of a score.
        assertTrue(waitFor(() -> text(screen(exams)).contains("期中考试\n88.5分") && text(screen(exams)).contains("期末考试\n批阅中")));
        tap(list(exams), 0);
        ContainerActivity page = next(exams);
        WebView web = (WebView) view(page, R.id.wv_exam);
        // Yields null until the exam page has loaded its HTML, so waitFor keeps polling.
        String html = waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(html, html.contains("期中考试") && html.contains("得分：88.5"));
    }

    @Test
    public void exercisesOpenTheirReport() throws Exception {
        ContainerActivity exercises = open(R.id.menu_myExercise).get();
        assertTrue(waitFor(() -> text(screen(exercises)).contains("第一章练习\n9分")));
        tap(list(exercises), 0);
        ContainerActivity report = next(exercises);
        // Checked without waiting, because the report screen's title must be there as soon as it
        // is set up.
        assertTrue(text(screen(report)).contains(report.getString(R.string.exercise_detail)));
        WebView web = (WebView) view(report, R.id.wv_exam);
        String html = waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(html, html.contains("第一章练习") && html.contains("答对：9/10"));
    }

    @Test
    public void favouritesOpenTheBookDetails() throws Exception {
        ClientApi api = ClientApiProvider.getInstance().getClientApi();
        // The favourite is created through the client API first, expecting message type 0, so the
        // list has a book to show.
        assertEquals(0, api.collectBook(1, 2).toBlocking().first().msg.type);
        ContainerActivity collects = open(R.id.menu_myCollect).get();
        assertTrue(waitFor(() -> text(screen(collects)).contains("星空入门")));
        // The grid is the list-id view inside R.id.grid and has no header rows, so position 0 is
        // the first book.
        GridView grid = (GridView) view(collects, R.id.grid).findViewById(android.R.id.list);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        ContainerActivity details = next(collects);
        assertTrue(waitFor(() -> text(screen(details)).contains("星空入门")));
        // The favourite is removed again because the static server outlives this test and is
        // shared with the rest.
        api.cancelCollectBook(1, 2).toBlocking().first();
    }

    @Test
    public void myCommentsListWhatTheUserWrote() throws Exception {
        // The comment is posted through the API first, expecting message type 0, so the list has a
        // row to show.
        assertEquals(0, ClientApiProvider.getInstance().getClientApi().comment(3, "实验写得清楚", 5, 1).toBlocking().first().msg.type);
        ContainerActivity comments = open(R.id.menu_myComment).get();
        assertTrue(waitFor(() -> text(screen(comments)).contains("实验写得清楚")));
        // Each row also names the textbook the comment was written on.
        assertTrue(text(screen(comments)).contains("来自教材：身边的化学"));
    }
}
