package com.valteza.epub3reader;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valteza.comm.test.activity.i.SyncTaskHelper;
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

@Config(shadows = CurlReaderTest.PagedWebView.class)
public class CurlReaderTest extends AppTest {

    /** Lays every chapter out two view widths wide, as page.js does on a device. */
    @Implements(WebView.class)
    public static class PagedWebView extends ShadowWebView {
        @RealObject
        WebView real;

        @Implementation
        protected int computeHorizontalScrollRange() {
            return 2 * ((View) real.getParent()).getWidth();
        }

        @Implementation
        protected int computeHorizontalScrollOffset() {
            return real.getScrollX();
        }
    }

    private MainActivity main;

    private ActivityController<EPUBReader3> open() throws Exception {
        SyncTaskHelper helper = (SyncTaskHelper) main.getSystemService("synctask_service");
        User user = User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
        HelperUtils.openBook(helper, user, path, main);
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(EPUBReader3.class.getName(), intent.getComponent().getClassName());
        ActivityController<EPUBReader3> c = Robolectric.buildActivity(EPUBReader3.class, intent).setup();
        waitFor(() -> c.get().getEpub3Book());
        loaded(c.get());
        return c;
    }

    private String path;

    private static WebView content(EPUBReader3 reader) {
        return (WebView) ((ViewGroup) reader.findViewById(R.id.webView)).getChildAt(0);
    }

    /** The chapter finishes loading; MyWebView3 measures it and captures the page images. */
    private static void loaded(EPUBReader3 reader) {
        WebView w = content(reader);
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** A finger drawn from the right edge to the left one. */
    private static void swipe(MyWebView3 v) {
        int w = v.getWidth(), y = v.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void curlModeTurnsPagesAcrossChaptersAndResumes() throws Exception {
        loginAs(1, "student", "student123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.valteza.fzdianda.R.id.tv_back).performClick();
        main.findViewById(com.valteza.fzdianda.R.id.iv_pagemode_curl).performClick();
        path = placeBook(1, 1);

        ActivityController<EPUBReader3> c = open();
        MyWebView3 v = (MyWebView3) c.get().findViewById(R.id.webView);
        assertEquals(0, v.getCurrentPage());
        swipe(v);
        assertEquals(1, v.getCurrentPage());
        swipe(v);
        assertEquals(1, v.getIndex());
        assertTrue(shadowOf(content(c.get())).getLastLoadedUrl().endsWith("chapter2.xhtml"));
        loaded(c.get());
        assertEquals(0, v.getCurrentPage());
        swipe(v);

        c.get().onBackPressed();
        waitFor(() -> c.get().isFinishing());
        c.pause().stop().destroy();
        v = (MyWebView3) open().get().findViewById(R.id.webView);
        assertEquals(1, v.getIndex());
        assertEquals(1, v.getCurrentPage());
    }
}
