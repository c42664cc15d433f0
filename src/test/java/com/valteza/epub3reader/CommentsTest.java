/*
 * End-to-end Robolectric tests of the four comment kinds in the reader: note, audio, scrawl and
 * image. Each test opens a book, selects text and opens the editor through startComment. It works
 * the editor, then calls finishComment, which returns the result to the reader and plays the page
 * script's callbacks so an icon appears. Afterwards it checks database rows, preview, and where
 * relevant the comment list, editing and deletion. The helpers inherited from ReaderJobTest drive
 * pages, the script bridge and dialogs. startComment and finishComment must bracket the editor
 * work in that order.
 */
package com.valteza.epub3reader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.epub3reader.activity.ContainerActivity;
import com.valteza.epub3reader.activity.MyDialog;
import com.valteza.epub3reader.activity.ReadBookActivity;
import com.valteza.epub3reader.db.MySQLiteManager;
import com.valteza.epub3reader.fragment.CommentListFragment;
import com.valteza.epub3reader.fragment.DataListFragment;
import com.valteza.epub3reader.fragment.EPUBReaderFragment;
import com.valteza.epub3reader.fragment.PreviewCommentFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends ReaderJobTest {

    /**
     * Joins one column of every Comment row with a ';' after each value, e.g. a single row "x"
     * gives "x;" and no rows gives "".
     */
    private static String comments(String column) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = MySQLiteManager.getInstance().getBriteDatabase().query("SELECT " + column + " FROM Comment")) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(';');
        }
        return sb.toString();
    }

    /** Taps a comment button on the selection panel and opens the editor the reader starts. */
    private static ContainerActivity startComment(ReadBookActivity reader, EPUBReaderFragment page, int button) throws Exception {
        // Clicking the button must make the page ask canAddAttachment with that button's id.
        // Answering true makes the reader start the editor. peek leaves the started intent queued
        // so that finishComment can later take it with getNext.
        select(page, "春天的田野").findViewById(button).performClick();
        assertEquals("javascript:canAddAttachment(" + button + ")", lastJs(page));
        js(page, "returnCanAddAttachmentResult", true, button);
        return launch(shadowOf(reader).peekNextStartedActivityForResult().intent);
    }

    /** Hands the editor's result back to the reader and plays the script's part in placing the icon. */
    private static ImageView finishComment(ReadBookActivity reader, EPUBReaderFragment page, ContainerActivity editor, String css) throws Exception {
        // Saving must finish the editor before its result is handed back.
        assertTrue(editor.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        Intent result = shadowOf(editor).getResultIntent();
        // Delivers the editor's result code and intent to the reader as an activity result.
        shadowOf(reader).receiveResult(started.intent, shadowOf(editor).getResultCode(), result);
        // The _id extra is the saved comment's row id. The reader must pass it to addAttachment
        // together with the CSS class for the comment kind.
        long id = result.getLongExtra("_id", -1);
        assertEquals("javascript:addAttachment(" + id + ",'" + css + "');", lastJs(page));
        // Plays the page script's two callbacks: first the saved location, which contains the
        // element id "c" + id and the selected text, then the icon position 10,20 for that
        // element.
        js(page, "saveAttachmentLocation", id, "0$4$c" + id + "$0$5$春天的田野");
        js(page, "addAttachment2Web", "c" + id, 10f, 20f);
        // Waits until the web view holds a comment view and returns the first one as the icon.
        return waitFor(() -> webView(page).getCommentViews().isEmpty() ? null : webView(page).getCommentViews().get(0));
    }

    @Test
    public void noteIsSavedListedPreviewedEditedAndDeleted() throws Exception {
        ReadBookActivity reader = openBook();
        EPUBReaderFragment page = reader.getCurrentFragment();
        ContainerActivity editor = startComment(reader, page, R.id.note);
        EditText note = (EditText) editor.findViewById(R.id.et_content);
        // Saving a whitespace-only note must keep the editor open and write no row.
        note.setText("  ");
        editor.getRightBtn().performClick();
        assertFalse(editor.isFinishing());
        assertEquals("", comments("content"));
        note.setText("写得真好");
        editor.getRightBtn().performClick();
        ImageView icon = finishComment(reader, page, editor, "annotate-text");

        // The left menu opens the lists dialog, and its comment tab must come to show the saved
        // note.
        reader.findViewById(R.id.llyt_menu_left).performClick();
        DataListFragment lists = shown(reader.getSupportFragmentManager(), DataListFragment.class);
        CommentListFragment list = shown(lists.getChildFragmentManager(), CommentListFragment.class);
        assertTrue(text(list.getView()), waitFor(() -> text(list.getView()).contains("写得真好")));
        // Dismissed so that the preview opened next is the fragment being looked up.
        lists.dismiss();

        icon.performClick();
        PreviewCommentFragment preview = shown(reader.getSupportFragmentManager(), PreviewCommentFragment.class);
        assertTrue(text(preview.getView()), text(preview.getView()).contains("写得真好"));
        // The preview's right button reopens the editor for a result, filled with the stored text.
        preview.getView().findViewById(R.id.right).performClick();
        ContainerActivity edit = launch(shadowOf(reader).getNextStartedActivityForResult().intent);
        EditText again = (EditText) edit.findViewById(R.id.et_content);
        assertEquals("写得真好", waitFor(() -> again.getText().toString()));
        again.setText("改过的批注");
        edit.getRightBtn().performClick();
        // Editing must update the existing row, leaving exactly one row with the new text.
        assertEquals("改过的批注;", comments("content"));

        // A long press asks for confirmation, and confirming must delete the row and send
        // deleteAttachment to the page.
        icon.performLongClick();
        MyDialog dialog = shown(reader.getSupportFragmentManager(), MyDialog.class);
        dialog.getView().findViewById(R.id.dialog_positive).performClick();
        assertEquals("", comments("content"));
        assertTrue(lastJs(page), lastJs(page).contains("deleteAttachment"));
    }

    @Test
    public void audioCommentRecordsPlaysWithItsLengthAndIsDeletedFromTheList() throws Exception {
        // The permission lets recording start without a prompt. The media info provider makes
        // every source report 3000 ms, which the labels show as "3 ″".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ReadBookActivity reader = openBook();
        EPUBReaderFragment page = reader.getCurrentFragment();
        ContainerActivity editor = startComment(reader, page, R.id.audio);
        View button = editor.findViewById(R.id.iv_audio_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> true);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("3 ″", waitFor(() -> text(editor.findViewById(R.id.tv_time))).trim());
        AnimationDrawable playing = (AnimationDrawable) ((ImageView) editor.findViewById(R.id.iv_audio_animation)).getDrawable();
        // Tapping the content starts playback and its animation. Advancing the main looper by the
        // 3 s length must end playback and stop the animation.
        editor.findViewById(R.id.iv_content).performClick();
        assertTrue(playing.isRunning());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(playing.isRunning());
        editor.getRightBtn().performClick();
        ImageView icon = finishComment(reader, page, editor, "annotate-record");

        icon.performClick();
        PreviewCommentFragment preview = shown(reader.getSupportFragmentManager(), PreviewCommentFragment.class);
        // The preview must show the same length as the editor.
        assertEquals("3 ″", text(preview.getView().findViewById(R.id.tv_audio_time)).trim());
        preview.dismiss();

        reader.findViewById(R.id.llyt_menu_left).performClick();
        DataListFragment lists = shown(reader.getSupportFragmentManager(), DataListFragment.class);
        CommentListFragment list = shown(lists.getChildFragmentManager(), CommentListFragment.class);
        // Waits until the list has at least one data row besides its header and footer views.
        ListView rows = waitFor(() -> {
            ListView lv = ((PullToRefreshListView) list.getView().findViewById(R.id.listView)).getRefreshableView();
            return lv.getAdapter() != null && lv.getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount() ? lv : null;
        });
        // Row positions count header views, so the first data row sits right after them.
        // Long-press, click, delete and confirm must remove the only row and the icon on the page.
        int row = rows.getHeaderViewsCount();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
        rows.performItemClick(null, row, 0);
        list.getView().findViewById(R.id.tv_delete).performClick();
        shown(reader.getSupportFragmentManager(), MyDialog.class).getView().findViewById(R.id.dialog_positive).performClick();
        assertEquals("", comments("_id"));
        assertTrue(waitFor(() -> webView(page).getCommentViews().isEmpty()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrawlIsDrawnSavedAsAnImageAndPreviewed() throws Exception {
        ReadBookActivity reader = openBook();
        EPUBReaderFragment page = reader.getCurrentFragment();
        ContainerActivity editor = startComment(reader, page, R.id.scrawl);
        editor.findViewById(R.id.iv_fabric_color3).performClick();
        View canvas = editor.findViewById(R.id.faricView);
        // The stroke runs horizontally along y = 30 from x 10 to x 120.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 30, 0));
        editor.getRightBtn().performClick();
        ImageView icon = finishComment(reader, page, editor, "annotate-draw");
        String path;
        try (Cursor c = MySQLiteManager.getInstance().getBriteDatabase().query("SELECT attachment_path FROM Attachment WHERE attachment_type = 'TYPE_SCRAWL'")) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
        // The pixel at 60,30 lies on the stroke and must have strong green and little red. The
        // pixel at 60,80, off the stroke, must be white.
        int stroke = saved.getPixel(60, 30);
        assertTrue(Integer.toHexString(stroke), Color.green(stroke) > 0x80 && Color.red(stroke) < 0x40);
        assertEquals(Color.WHITE, saved.getPixel(60, 80));

        icon.performClick();
        PreviewCommentFragment preview = shown(reader.getSupportFragmentManager(), PreviewCommentFragment.class);
        ImageView image = (ImageView) preview.getView().findViewById(R.id.iv_image);
        Bitmap shown = waitFor(() -> image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null);
        // The preview must show a bitmap as wide as the saved image.
        assertEquals(saved.getWidth(), shown.getWidth());

        // A scrawl whose image is gone, as after clearing the cache, still opens in the editor.
        assertTrue(new File(path).delete());
        preview.getView().findViewById(R.id.right).performClick();
        ContainerActivity edit = launch(shadowOf(reader).getNextStartedActivityForResult().intent);
        // An editor opened for a scrawl whose image file is gone must still open, with its save
        // button hidden.
        assertTrue(waitFor(() -> edit.getRightBtn().getVisibility() == View.GONE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageFromTheAlbumIsCompressedSavedAndPreviewed() throws Exception {
        // 600 by 600 random opaque pixels compress poorly as PNG, so a smaller saved file shows
        // the app re-encoded the picture. The OR with 0xFF000000 forces full alpha.
        File picture = File.createTempFile("album", ".png");
        Bitmap noise = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 600; x++) for (int y = 0; y < 600; y++) noise.setPixel(x, y, 0xFF000000 | random.nextInt());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ReadBookActivity reader = openBook();
        EPUBReaderFragment page = reader.getCurrentFragment();
        ContainerActivity editor = startComment(reader, page, R.id.image);
        editor.findViewById(R.id.tv_select_photo).performClick();
        // Choosing a photo must start a GET_CONTENT request, which the test answers with a file
        // Uri to the noise picture.
        Intent album = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageView content = (ImageView) editor.findViewById(R.id.iv_content);
        assertTrue(waitFor(() -> content.getDrawable() instanceof BitmapDrawable));
        editor.getRightBtn().performClick();
        ImageView icon = finishComment(reader, page, editor, "annotate-photo");
        try (Cursor c = MySQLiteManager.getInstance().getBriteDatabase().query("SELECT attachment_path FROM Attachment WHERE attachment_type = 'TYPE_IMAGE'")) {
            assertTrue(c.moveToFirst());
            File saved = new File(c.getString(0));
            // The saved copy must be named with the IMG_YS_ prefix and be smaller than the picked
            // file.
            assertTrue(saved.getName(), saved.getName().startsWith("IMG_YS_") && saved.length() < picture.length());
        }

        icon.performClick();
        PreviewCommentFragment preview = shown(reader.getSupportFragmentManager(), PreviewCommentFragment.class);
        ImageView image = (ImageView) preview.getView().findViewById(R.id.iv_image);
        // The preview must load the saved image as a bitmap.
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
    }
}
