/*
 * Inserts one user row through a fresh MySQLiteManager and checks that User.getCurrentUser returns
 * it. After User.logout there is no current user, while User.getLastUser still returns the same
 * id.
 */
package com.valteza.fzdianda.db;

import android.app.Application;

import com.squareup.sqlbrite.BriteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs with a plain Application instead of the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTableTest {

    @Test
    public void storedLoginIsCurrentUserUntilLogout() {
        BriteDatabase db = new MySQLiteManager(RuntimeEnvironment.getApplication()).getBriteDatabase();
        db.insert(User.TABLE, User.createUser(7, "reader", "pw", true, "", "Reader", "1", "", "", "",
                false, true, "1", "", 1L, 2L));

        User user = User.getCurrentUser(db);
        assertEquals(7, user.userId());
        assertEquals("reader", user.userName());
        assertTrue(user.cardFlag());

        User.logout(db);
        assertNull(User.getCurrentUser(db));
        assertEquals(7, User.getLastUser(db).userId());
    }
}
