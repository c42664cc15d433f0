/*
 * Exercises the font manager reached from the reader's font menu. The list row past the known
 * fonts opens the server's font list, and the first row's button is stepped through download,
 * pause, resume and completion while the test server's stall flag is set. The downloaded file is
 * then chosen from the menu and must become the page's typeface, and deleting it must drop it from
 * Setting.FONTS.
 */
package com.valteza.epub3reader;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FontTest extends ReaderJobTest {

    /**
     * The child index is position plus header rows minus the first visible position; with one
     * header and nothing scrolled, position 0 is child 1. A missing row returns null, so waitFor
     * keeps polling.
     */
    private static TextView button(ListView rows, int position) throws Exception {
        return waitFor(() -> {
            View row = rows.getChildAt(position + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
            return row == null ? null : (TextView) row.findViewById(R.id.btn_download);
        });
    }

    private static void waitLabel(ListView rows, String label) throws Exception {
        assertEquals(label, waitFor(() -> label.equals(button(rows, 0).getText().toString()) ? label : null));
    }

    @Test
    public void serverFontDownloadsPausesResumesIsChosenInTheMenuAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReadBookActivity reader = openBook();
        View menu = reader.findViewById(R.id.rlyt_menu_panel);
        menu.findViewById(R.id.tv_font).performClick();
        // Position FONTS.length is one past the listed fonts, the entry that opens the font
        // manager.
        popupList(reader).performItemClick(null, Setting.FONTS.length, 0);
        ContainerActivity manager = next(reader);
        ListView rows = ((PullToRefreshListView) manager.findViewById(R.id.listView)).getRefreshableView();
        String list = waitFor(() -> text(rows).contains("微软雅黑") ? text(rows) : null);
        // The first listed font is the row whose button the rest of the test drives.
        assertTrue(list, list.startsWith("方正楷体"));

        // stall is a static flag; the finally block clears it even when a step fails, so later
        // tests do not see it set.
        BackendServer.stall = true;
        try {
            button(rows, 0).performClick();
            waitLabel(rows, "暂停");
            button(rows, 0).performClick();
            waitLabel(rows, "继续");
            button(rows, 0).performClick();
            waitLabel(rows, "暂停");
        } finally {
            BackendServer.stall = false;
        }
        // Once the stall is cleared the download finishes and the button turns into the delete
        // label.
        waitLabel(rows, manager.getString(R.string.delete));
        File font = new File(Setting.getInstance().getEpub3ReaderConfig().getDownloadPath(), "fangzhengKaiTiJianTi.ttf");
        assertTrue(font.isFile());

        menu.findViewById(R.id.tv_font).performClick();
        // Position 1 in the menu is the font just downloaded; the top text view then uses a
        // typeface named after the file.
        popupList(reader).performItemClick(null, 1, 0);
        assertEquals("方正楷体", Setting.getInstance().getFont());
        TextView top = (TextView) reader.getCurrentFragment().getView().findViewById(R.id.tv_top);
        assertEquals(font.getName(), shadowOf(top.getTypeface()).getFontDescription().getFamilyName());

        button(rows, 0).performClick();
        // Deleting asks for confirmation in a MyDialog, and only its positive button goes ahead.
        shown(manager.getSupportFragmentManager(), MyDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        waitLabel(rows, manager.getString(R.string.download));
        assertFalse(font.exists());
        // With the file gone, Setting.FONTS shrinks back to its single default entry.
        assertArrayEquals(new String[]{"默认"}, waitFor(() -> Setting.FONTS.length == 1 ? Setting.FONTS : null));
    }
}
