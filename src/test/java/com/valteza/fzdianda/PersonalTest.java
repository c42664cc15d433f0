/*
 * Logs in as the student and opens the personal centre, checking that it shows the account name.
 * Choosing curl page mode must update the shared Setting and mark its icon selected. Confirming
 * logout must remove the stored user, show the login prompt and hide the logout button.
 */
package com.valteza.fzdianda;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.valteza.epub3reader.Setting;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PersonalTest extends AppTest {

    @Test
    public void personalCentreShowsUserChoosesPageModeAndLogsOut() throws Exception {
        loginAs(1, "student", "student123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_back).performClick();
        TextView name = (TextView) main.findViewById(R.id.tv_name);
        // The waitFor result is ignored: it only polls until the name loads or 20 s pass, and the
        // assertion below checks it.
        waitFor(() -> "student".equals(name.getText().toString()));
        assertEquals("student", name.getText().toString());

        main.findViewById(R.id.iv_pagemode_curl).performClick();
        assertEquals(Setting.PageMode.Curl, Setting.getInstance().getPageMode());
        // The mode is saved in Setting at once, and the icon's selected state shows it.
        assertTrue(main.findViewById(R.id.iv_pagemode_curl).isSelected());

        main.findViewById(R.id.login_out).performClick();
        DialogFragment dialog = dialog(main.getSupportFragmentManager(), "退出");
        dialog.getView().findViewById(R.id.dialog_positive).performClick();
        // Polls until the logout has been applied to the screen.
        waitFor(() -> name.getText().toString().equals(main.getString(R.string.pleaseLogin2)));
        assertEquals(main.getString(R.string.pleaseLogin2), name.getText().toString());
        // After logout no current user is stored in the database, so this returns null.
        assertNull(User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase()));
        assertEquals(View.GONE, main.findViewById(R.id.login_out).getVisibility());
    }
}
