/*
 * Tests read aloud in the reader: starting it, pausing, resuming, stopping, and moving to the next
 * chapter when the script reports the end of the text. speak() plays the page's script by handing
 * the reader a piece of text, and the assertions follow the javascript: calls the reader makes
 * back and the menu's bars and tags.
 */
package com.valteza.epub3reader;

import android.view.View;

import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;

import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadAloudTest extends ReaderJobTest {

    /** The page's script handing a piece of the chapter to speak(text), before anything else runs. */
    private static void speak(EPUBReaderFragment page, String text) throws Exception {
        Object callback = shadowOf(webView(page)).getJavascriptInterface("JavaCallback");
        // getMethod with a String parameter picks the exact one-argument speak, unlike the
        // name-only search in js().
        Method speak = callback.getClass().getMethod("speak", String.class);
        speak.setAccessible(true);
        speak.invoke(callback, text);
    }

    @Test
    public void readAloudSpeaksPausesResumesStopsAndGoesOnToTheNextChapter() throws Exception {
        ReadBookActivity reader = openBook();
        EPUBReaderFragment page = reader.getCurrentFragment();
        View menu = reader.findViewById(R.id.rlyt_menu_panel);
        View pause = menu.findViewById(R.id.iv_sound_pause);
        menu.findViewById(R.id.llyt_listen_read).performClick();
        // Starting read aloud asks the script for the selection to speak and swaps the menu's top
        // bar for the playback bar.
        assertEquals("javascript:speakSelection();", lastJs(page));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llyt_menu_top2).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llyt_menu_top).getVisibility());

        speak(page, "清晨的田野上，麦苗青青。");
        pause.performClick();
        assertEquals("pause", pause.getTag());
        waitFor(() -> true);
        // The last call is still the first one, so pausing sends no script call.
        assertEquals("javascript:speakSelection();", lastJs(page));
        pause.performClick();
        assertEquals("play", pause.getTag());
        // Resuming sends speak(1) to the script.
        assertEquals("javascript:speak(1);", waitFor(() -> lastJs(page)));

        speak(page, "河水绕过村庄。");
        menu.findViewById(R.id.iv_sound_stop).performClick();
        assertEquals("javascript:speakStop();", lastJs(page));
        assertEquals(View.INVISIBLE, menu.getVisibility());
        waitFor(() -> true);
        // After stopping and waiting, speakStop is still the last call: nothing is spoken again.
        assertEquals("javascript:speakStop();", lastJs(page));

        menu.findViewById(R.id.llyt_listen_read).performClick();
        speak(page, "城市的春天来得晚。");
        // speakEnd must move the pager on to item 1, whose new page is then asked for its
        // selection.
        js(page, "speakEnd");
        assertEquals(1, reader.getCurrentItem());
        assertEquals("javascript:speakSelection();", lastJs(reader.getCurrentFragment()));
    }
}
