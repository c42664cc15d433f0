/*
 * Starts the launcher screen and follows it to the main screen, then clicks that screen's tv_back
 * view. It then checks that the whole window's text, printed to standard output, still shows the
 * store label and the collection entry.
 */
package com.valteza.fzdianda;

import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsShelfAndMenu() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        MainActivity main = next(start);
        main.findViewById(R.id.tv_back).performClick();
        String screen = text(main.getWindow().getDecorView());
        System.out.println(screen);
        assertTrue(screen, screen.contains("书城"));
        assertTrue(screen, screen.contains(main.getString(R.string.myCollect)));
    }
}
