/*
 * Checks that an exam answered inside a chapter reaches the test server and that the grading text
 * comes back as the bridge method's return value. The test opens book 3 from the shelf, waits for
 * the fragment whose page_id is item_2 to have loaded data, and reads the paper id from that
 * chapter's markup. It then calls EpubCallback.submitExam by reflection on a separate thread and
 * checks both the returned text and the last stored submission. A second call for paper 99, with
 * the same form otherwise, must return the failure string.
 */
package com.valteza.epub3reader;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;
import com.valteza.fzdianda.AppTest;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExamTest extends AppTest {

    @Test
    public void examAnswersGoToTheExamHostAndItsAnswerComesBackToThePage() throws Exception {
        loginAs(1, "student", "student123");
        placeBook(1, 3);
        ReadBookActivity reader = SyncTest.openFromShelf();
        WebView page = waitFor(() -> {
            for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
                // Only the item_2 page holds the exam, and its WebView counts only once
                // loadDataWithBaseURL has given it markup; until then null keeps waitFor polling.
                if (f instanceof EPUBReaderFragment && "item_2".equals(f.getArguments().getString("page_id"))) {
                    WebView web = f.getView().findViewById(R.id.webView);
                    return shadowOf(web).getLastLoadDataWithBaseURL() != null ? web : null;
                }
            }
            return null;
        });
        // The first group captures the paper id, the digits of the exam element's data-paper
        // attribute.
        Matcher paper = Pattern.compile("class=\"exam\" data-paper=\"(\\d+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(paper.find());
        Object callback = shadowOf(page).getJavascriptInterface("EpubCallback");
        Method submitExam = callback.getClass().getMethod("submitExam", String.class);
        submitExam.setAccessible(true);
        // The form is a JSON template whose paperId is filled in per call, so the same answers go
        // with the found paper and with paper 99.
        String form = "{\"userId\":\"1\",\"bookId\":\"3\",\"examHost\":\"" + Setting.getInstance().getEpub3ReaderConfig().getExamHost()
                + "\",\"paperId\":\"%s\",\"answers\":{\"q1\":\"B\",\"q2\":\"B\"}}";
        // The WebView calls its Java objects on its own bridge thread and shows what they return.
        ExecutorService bridge = Executors.newSingleThreadExecutor();
        // Running the call on a single executor thread leaves the main thread free to keep polling
        // with waitFor while submitExam is under way.
        Future<Object> shown = bridge.submit(() -> submitExam.invoke(callback, String.format(form, paper.group(1))));
        assertEquals("答对 1/2 题", waitFor(() -> shown.isDone() ? shown.get() : null));
        // The newest row of the submissions table is the one this call just sent.
        JsonObject handedIn = server.rows("submissions").get(server.rows("submissions").size() - 1);
        assertEquals(1, handedIn.get("userId").getAsInt());
        assertEquals("B", handedIn.getAsJsonObject("answers").get("q2").getAsString());

        Future<Object> refused = bridge.submit(() -> submitExam.invoke(callback, String.format(form, "99")));
        assertEquals(reader.getString(R.string.exam_submit_failed), waitFor(() -> refused.isDone() ? refused.get() : null));
    }
}
