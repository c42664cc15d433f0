package com.valteza.fzdianda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteza.epub3reader.Setting;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.utils.ValtezaConfig;
import com.valteza.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the back-end stand-in, which the app reaches through the
 * host properties set before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            for (String key : new String[]{"fzdianda.host", "fzdianda.versionHost", "fzdianda.fontHost"}) {
                System.setProperty(key, server.getBase());
            }
        }
    }

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores the seed's user as logged in, the way LoginFragment does after a login. */
    protected static void loginAs(long userId, String acct, String password) {
        MySQLiteManager.getInstance().getBriteDatabase().insert(User.TABLE, User.createUser(userId, acct, password,
                true, "", acct, "", "", "", "", true, true, "ENABLE", "", 1L, System.currentTimeMillis()));
    }

    /**
     * Leaves the server's book in the user's book folder as a finished download leaves it
     * (encrypted, named resId#md5#name.BookSuffix) and returns its path.
     */
    protected static String placeBook(int userId, int bookId) throws Exception {
        for (JsonObject b : server.rows("books")) {
            if (b.get("id").getAsInt() == bookId) {
                File epub = File.createTempFile("book", ".epub");
                try (InputStream in = new URL(b.get("resourceDownPath").getAsString()).openStream()) {
                    Files.copy(in, epub.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                File dest = new File(ValtezaConfig.getInstance().getBookDownloadPath().replace("{userId}", "" + userId),
                        bookId + "#" + b.get("md5").getAsString() + "#" + b.get("name").getAsString() + "."
                                + RuntimeEnvironment.getApplication().getString(R.string.BookSuffix));
                dest.getParentFile().mkdirs();
                Setting.getInstance().getClient().encrypt(epub.getPath(), dest.getPath());
                return dest.getPath();
            }
        }
        throw new IllegalArgumentException("no book " + bookId);
    }

    /** Runs the main looper and lets the io threads work until the value is there (20 s at most). */
    protected static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if ((t != null && !Boolean.FALSE.equals(t)) || System.currentTimeMillis() > end) {
                return t;
            }
            Thread.sleep(20);
        }
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Starts the activity that the given Intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A launch(Intent intent) throws Exception {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    /** Destroys the screens launched, so they leave the process-wide download observers. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : launched) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        launched.clear();
    }

    /** The activity that the given one started last, launched. */
    protected static <A extends Activity> A next(Activity from) throws Exception {
        return launch(waitFor(() -> shadowOf(from).getNextStartedActivity()));
    }

    /** The dialog shown through the fragment manager whose text holds the given words. */
    protected static DialogFragment dialog(FragmentManager fm, String words) throws Exception {
        return waitFor(() -> {
            for (Fragment f : fm.getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null && text(f.getView()).contains(words)) {
                    return (DialogFragment) f;
                }
            }
            return null;
        });
    }

    /** All the text the view shows, in order. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
