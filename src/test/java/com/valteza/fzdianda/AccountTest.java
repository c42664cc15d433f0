/*
 * Exercises the account screens through real clicks: login, registration, third-party association,
 * password retrieval by question and by mail link, password change, profile edits, settings,
 * account binding and student-card binding. Each flow opens activities with next(), fills fields
 * with type(), and reads outcomes from toasts, TextViews, the current local User and the server's
 * JSON rows. Results that a started activity returns are handed back manually with returnResult,
 * innermost first. Tests that change an account use newUser, so their edits to a server row stay
 * apart from the seed users that other tests log in as.
 */
package com.valteza.fzdianda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.fzdianda.activity.MainActivity;
import com.valteza.fzdianda.db.MySQLiteManager;
import com.valteza.fzdianda.db.User;
import com.valteza.fzdianda.fragment.RetrievePasswordStep1Fragment;
import com.valteza.fzdianda.fragment.RetrievePasswordStep2Fragment;
import com.valteza.fzdianda.fragment.RetrievePasswordStep3_2Fragment;
import com.valteza.fzdianda.fragment.RetrievePasswordStep4Fragment;
import com.valteza.fzdianda.fragment.RetrievePasswordStep5Fragment;
import com.valteza.fzdianda.utils.HelperUtils;
import com.valteza.fzdianda.utils.ValtezaConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    /**
     * Pre-incremented in newUser, so the first generated account is 701. Being static, it also
     * keeps ids unique across the tests of one run.
     */
    private static int nextUser = 700;

    /** A server account of its own (a copy of the seed's student without the card), so tests that change it stay apart. */
    private static JsonObject newUser(String password) {
        // deepCopy leaves the seed row untouched. The copy itself is added to the server list and
        // returned, so later changes to the returned object, by the test or the server, are the
        // server row.
        JsonObject u = server.rows("users").get(0).deepCopy();
        int id = ++nextUser;
        u.addProperty("id", id);
        u.addProperty("acct", "reader" + id);
        u.addProperty("password", password);
        u.addProperty("email", "reader" + id + "@school.example");
        // The card fields are dropped and cardFlag is cleared, so the card screen starts in its
        // unbound state.
        for (String k : new String[]{"studentNo", "birthday", "schoolId", "centreId", "majorId"}) {
            u.remove(k);
        }
        u.addProperty("cardFlag", false);
        server.rows("users").add(u);
        return u;
    }

    private static String pw(JsonObject u) {
        return u.get("password").getAsString();
    }

    /** No password went into a URL, where the server's and proxies' logs keep it. */
    private static boolean noPasswordInUrls() {
        // Scans every recorded query under the same lock the list is guarded by. It looks for the
        // word "password" in any case, not for a particular password value, so a query containing
        // that word fails the check.
        synchronized (server.queries) {
            return server.queries.stream().noneMatch(q -> q.toLowerCase().contains("password"));
        }
    }

    private static User current() {
        return User.getCurrentUser(MySQLiteManager.getInstance().getBriteDatabase());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    private static String toastAfter(View v) throws Exception {
        // The toast shadow is reset first so the wait cannot return a toast left over from an
        // earlier step. The wait then ends on the first toast shown after the click.
        ShadowToast.reset();
        v.performClick();
        return waitFor(ShadowToast::getTextOfLatestToast);
    }

    private static String toastAfter(Activity a, int id) throws Exception {
        return toastAfter(a.findViewById(id));
    }

    private static boolean shows(Activity a, int id, String text) throws Exception {
        // Reads the view's text on each poll, so it succeeds once an asynchronous update has
        // written the expected text.
        return waitFor(() -> text.equals(((TextView) a.findViewById(id)).getText().toString()));
    }

    /** Hands the finished activity's result to the fragment that started it for the request code. */
    private static void returnResult(Activity from, Activity to, int requestCode) throws Exception {
        // The activity must have finished before its result code and intent are read from its
        // shadow. The result is then passed straight to onActivityResult of the fragment in
        // R.id.container.
        waitFor(from::isFinishing);
        ((FragmentActivity) to).getSupportFragmentManager().findFragmentById(R.id.container)
                .onActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void logout(MainActivity main) throws Exception {
        main.findViewById(R.id.login_out).performClick();
        // The confirmation dialog is found by its prompt text among the activity's fragments. Its
        // positive button is clicked, and the name row must then show the please-login string.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.getView() != null && text(f.getView()).contains("是否退出当前账号")) return f.getView();
            }
            return null;
        }).findViewById(R.id.dialog_positive).performClick();
        assertTrue(shows(main, R.id.tv_name, main.getString(R.string.pleaseLogin2)));
    }

    private static MainActivity personalCentre() {
        // Each call builds and sets up a new MainActivity, which is the personal centre that the
        // tests start from.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sets the new password on retrieve-password step 4, then logs the account in with it from step 5. */
    private static void newPasswordLogsIn(FragmentActivity retrieve, FragmentActivity login, JsonObject u, String pass)
            throws Exception {
        // Step 4 takes the new password twice. Step 5's login button finishes the retrieve
        // activity, whose result under code 112 is then fed to the login screen.
        View step4 = step(retrieve, RetrievePasswordStep4Fragment.class);
        type(step4, R.id.et_new_password, pass);
        type(step4, R.id.et_ensure_password, pass);
        step4.findViewById(R.id.btn_submit).performClick();
        step(retrieve, RetrievePasswordStep5Fragment.class).findViewById(R.id.btn_login).performClick();
        returnResult(retrieve, login, 112);
        // After that result the login screen must finish. The stored user must be this account,
        // and the server row must hold the new password.
        assertTrue(login.isFinishing());
        assertEquals(u.get("acct").getAsString(), current().userName());
        assertEquals(pass, pw(u));
    }

    private static View step(FragmentActivity a, Class<?> c) throws Exception {
        return waitFor(() -> {
            // Each step fragment is a child of the container fragment, tagged with its class name.
            // Hidden steps give null, so the wait ends only on the step currently shown.
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container)
                    .getChildFragmentManager().findFragmentByTag(c.getName());
            return f.isHidden() ? null : f.getView();
        });
    }

    /** Picks the item with the given name in the open CardBindListDialog. */
    private static void pick(FragmentActivity a, String name) throws Exception {
        DialogFragment d = waitFor(() -> {
            // The open CardBindListDialog is taken to be the first resumed DialogFragment among
            // the container's child fragments.
            for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.isResumed()) return (DialogFragment) f;
            }
            return null;
        });
        ListView list = ((PullToRefreshListView) d.getView().findViewById(R.id.listView)).getRefreshableView();
        // Starting at the header count skips the pull-to-refresh header rows. Each row is built
        // with getView to read its title, and the click uses the same adapter position i.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Waiting until the dialog is detached ensures the choice has been applied before
                // the next field is opened.
                waitFor(() -> !d.isAdded());
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void loginStoresUserAndPersonalCentreShowsIt() throws Exception {
        MainActivity main = personalCentre();
        main.findViewById(R.id.tv_name).performClick();
        Activity login = next(main);
        // Empty fields are rejected by toast before any login is attempted, then a wrong password
        // gives the wrong-credentials toast.
        assertEquals("用户名和密码不能为空", toastAfter(login, R.id.btn_login));
        type(login, R.id.et_username, "student");
        type(login, R.id.et_password, "wrong1");
        assertEquals("用户名或密码错误", toastAfter(login, R.id.btn_login));
        type(login, R.id.et_password, "student123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // The seed's student account is expected to have id 1, and its display name must reach the
        // personal centre.
        assertEquals(1, current().userId());
        assertTrue(shows(main, R.id.tv_name, "林小书"));
        assertTrue(noPasswordInUrls());
    }

    @Test
    public void registerNewNameThenLoggedInWithIt() throws Exception {
        MainActivity main = personalCentre();
        main.findViewById(R.id.tv_name).performClick();
        Activity login = next(main);
        login.findViewById(R.id.btn_register).performClick();
        Activity register = next(login);
        type(register, R.id.et_username, "visitor");
        type(register, R.id.et_password, "abcd1234");
        type(register, R.id.et_repassword, "abcd1234");
        type(register, R.id.et_name, "新读者");
        // A name the seed already uses is rejected, and only the new name lets registration
        // succeed.
        assertEquals("用户名已经被注册！", toastAfter(register, R.id.btn_register));
        type(register, R.id.et_username, "newreader_0123456789");
        assertEquals("注册成功", toastAfter(register, R.id.btn_register));
        // The register activity's result is handed to login under code 111. Login then finishes
        // with the new account stored as current.
        returnResult(register, login, 111);
        assertTrue(login.isFinishing());
        assertEquals("newreader_0123456789", current().userName());
        assertTrue(shows(main, R.id.tv_name, "新读者"));
        assertTrue(noPasswordInUrls());
    }

    @Test
    public void thirdPartySignInAssociatesAnExistingAccount() throws Exception {
        MainActivity main = personalCentre();
        main.findViewById(R.id.tv_name).performClick();
        Activity login = next(main);
        // The third-party button leads to an association screen. Choosing the existing-account
        // path chains login and a confirmation screen on top.
        login.findViewById(R.id.iv_qq).performClick();
        Activity association = next(login);
        association.findViewById(R.id.btn_old_account).performClick();
        Activity login2 = next(association);
        type(login2, R.id.et_username, "visitor");
        type(login2, R.id.et_password, "visitor123");
        login2.findViewById(R.id.btn_login).performClick();
        Activity ensure = next(login2);
        assertEquals("关联成功", toastAfter(ensure, R.id.btn_ensure_account));
        // Results are returned innermost first. Each returnResult waits for its source to finish,
        // and that source finishes only after receiving the result from the screen above it.
        returnResult(ensure, login2, 1111);
        returnResult(login2, association, 1111);
        returnResult(association, login, 113);
        assertTrue(login.isFinishing());
        assertEquals(2, current().userId());
        assertTrue(shows(main, R.id.tv_name, "王读者"));
        // Exactly one binding must link user 2 to this identity type, so a duplicate binding would
        // also fail.
        assertEquals(1, server.rows("bindings").stream().filter(b -> b.get("userId").getAsInt() == 2
                && "QQ".equals(b.get("identityType").getAsString())).count());
    }

    @Test
    public void retrievePasswordByQuestionAndByMail() throws Exception {
        JsonObject u = newUser("oldpass1");
        String acct = u.get("acct").getAsString();
        MainActivity main = personalCentre();
        main.findViewById(R.id.tv_name).performClick();
        FragmentActivity login = next(main);
        login.findViewById(R.id.tv_forgetPassword).performClick();
        FragmentActivity retrieve = next(login);
        View step1 = step(retrieve, RetrievePasswordStep1Fragment.class);
        type(step1, R.id.et_account, acct);
        step1.findViewById(R.id.btn_next).performClick();
        // The protection-question path: step 2's protection option leads to step 3_2, where the
        // answer is checked before the new password is set.
        step(retrieve, RetrievePasswordStep2Fragment.class).findViewById(R.id.llyt_protection_way).performClick();
        View step3 = step(retrieve, RetrievePasswordStep3_2Fragment.class);
        type(step3, R.id.et_answer, "实验小学");
        step3.findViewById(R.id.btn_next).performClick();
        newPasswordLogsIn(retrieve, login, u, "newpass1");

        // Logging out resets the session, so the second retrieval starts from an empty login.
        logout(main);
        main.findViewById(R.id.tv_name).performClick();
        login = next(main);
        login.findViewById(R.id.tv_forgetPassword).performClick();
        retrieve = next(login);
        step1 = step(retrieve, RetrievePasswordStep1Fragment.class);
        type(step1, R.id.et_account, acct);
        step1.findViewById(R.id.btn_next).performClick();
        step(retrieve, RetrievePasswordStep2Fragment.class).findViewById(R.id.llyt_mail_way).performClick();
        List<JsonObject> mails = server.rows("mails");
        // The mail row is matched by the user's own address from the server copy, and the wait
        // ends when the server has sent it.
        JsonObject mail = waitFor(() -> mails.stream().filter(m -> m.get("to").equals(u.get("email"))).findFirst().orElse(null));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get("link").getAsString()));
        // Resolving the link checks that the manifest routes it to MainActivity. Only after that
        // is the activity launched with it.
        ResolveInfo resolved = main.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        // A copy of the link intent is given to each launch, so no extras added on one delivery
        // carry into the next.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class, new Intent(link)).setup();
        // Opening the link shows login first. The activity after login is the retrieve screen
        // already at step 4, which is why newPasswordLogsIn is called with next(login).
        login = next(linked.get());
        newPasswordLogsIn(next(login), login, u, "mailpass1");
        logout(linked.get());
        // The second mail retrieval delivers the link through newIntent to the already running
        // MainActivity, not through a fresh launch.
        linked.newIntent(new Intent(link));
        login = next(linked.get());
        newPasswordLogsIn(next(login), login, u, "mailpass2");
        logout(linked.get());
        assertTrue(noPasswordInUrls());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        JsonObject u = newUser("oldpass2");
        loginAs(u.get("id").getAsInt(), u.get("acct").getAsString(), "oldpass2");
        MainActivity main = personalCentre();
        main.findViewById(R.id.menu_modifyPassword).performClick();
        Activity modify = next(main);
        type(modify, R.id.et_oldLoginPassword, "oldpass2");
        type(modify, R.id.et_newLoginPassword, "newpass2");
        type(modify, R.id.et_ensureNewPassword, "newpass2");
        assertEquals("修改密码成功", toastAfter(modify, R.id.btn_ensure));
        // A successful change finishes the modify screen at once, with no result handed back.
        assertTrue(modify.isFinishing());
        logout(main);
        main.findViewById(R.id.tv_name).performClick();
        Activity login = next(main);
        type(login, R.id.et_username, u.get("acct").getAsString());
        type(login, R.id.et_password, "oldpass2");
        // After logout the old password must be refused and the new one accepted, which shows the
        // server row really changed.
        assertEquals("用户名或密码错误", toastAfter(login, R.id.btn_login));
        type(login, R.id.et_password, "newpass2");
        assertEquals("登录成功", toastAfter(login, R.id.btn_login));
        assertTrue(noPasswordInUrls());
    }

    /** Opens the editor from the profile row, enters the value and saves it with the title bar's right button. */
    private static String edit(Activity info, int row, String value) throws Exception {
        info.findViewById(row).performClick();
        Activity editor = next(info);
        // A null value stands for the sex editor: it clicks the woman option, since that screen
        // has no text field.
        if (value != null) {
            type(editor, R.id.et_content, value);
        } else {
            editor.findViewById(R.id.llyt_info_woman).performClick();
        }
        String toast = toastAfter(editor, R.id.titlebar_rightbutton);
        // Only a successful save finishes the editor. On a validation toast the editor stays open
        // and no result is passed back.
        if (editor.isFinishing()) {
            returnResult(editor, info, 11100);
        }
        return toast;
    }

    @Test
    public void editedProfileShowsAfterReload() throws Exception {
        JsonObject u = newUser("pass1234");
        // The account starts as MAN, so choosing the woman option is a real change.
        u.addProperty("sex", "MAN");
        loginAs(u.get("id").getAsInt(), u.get("acct").getAsString(), "pass1234");
        MainActivity main = personalCentre();
        main.findViewById(R.id.menu_personalData).performClick();
        Activity info = next(main);
        assertTrue(shows(info, R.id.tv_info_account, u.get("acct").getAsString()));
        assertEquals("个人信息修改成功", edit(info, R.id.llyt_info_nickname, "小读者"));
        assertEquals("个人信息修改成功", edit(info, R.id.llyt_info_sex, null));
        // Each invalid phone or mail value is rejected before a valid one is saved, so both the
        // validation and the save are covered.
        assertEquals("请正确填写您的手机号码", edit(info, R.id.llyt_info_number, "12345"));
        assertEquals("个人信息修改成功", edit(info, R.id.llyt_info_number, "13912345678"));
        assertEquals("请正确填写您的邮箱地址", edit(info, R.id.llyt_info_mailbox, "reader.school"));
        assertEquals("个人信息修改成功", edit(info, R.id.llyt_info_mailbox, "new@school.example"));
        // Reopening the profile from the personal centre reads fresh values. The name row and the
        // local user's sex show the edits were stored as well as displayed.
        main.findViewById(R.id.menu_personalData).performClick();
        Activity reloaded = next(main);
        assertTrue(shows(reloaded, R.id.tv_info_mailbox, "new@school.example"));
        assertEquals("小读者", ((TextView) reloaded.findViewById(R.id.tv_info_nickname)).getText().toString());
        assertEquals(main.getString(R.string.woman), ((TextView) reloaded.findViewById(R.id.tv_info_sex)).getText().toString());
        assertEquals("13912345678", ((TextView) reloaded.findViewById(R.id.tv_info_number)).getText().toString());
        assertTrue(shows(main, R.id.tv_name, "小读者"));
        assertEquals("WOMAN", current().sex());
    }

    @Test
    public void settingsTogglePushAndWifiAndClearCache() throws Exception {
        // A 5000-byte file under the cache path makes the cache size non-zero before the settings
        // screen reads it.
        File cached = new File(ValtezaConfig.getInstance().getCachePath(), "img/cover.png");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[5000]);
        }
        MainActivity main = personalCentre();
        main.findViewById(R.id.menu_set).performClick();
        FragmentActivity set = next(main);
        // The push toggle must stop push on the first click and restart it on the second.
        assertFalse(JPushInterface.isPushStopped(set));
        set.findViewById(R.id.receive_message).performClick();
        assertTrue(JPushInterface.isPushStopped(set));
        set.findViewById(R.id.receive_message).performClick();
        assertFalse(JPushInterface.isPushStopped(set));
        set.findViewById(R.id.only_wifi_download).performClick();
        // One click on the wifi-only option must leave the setting off.
        assertFalse(AppSetting.getIsOnlyWifiDownloadResources(set));
        // The size label must match the same formatter applied to the current cache size.
        assertEquals(HelperUtils.getFileSize(AppSetting.getCacheFileSize()), ((TextView) set.findViewById(R.id.tv_filesize)).getText().toString());
        set.findViewById(R.id.llyt_cache).performClick();
        // The clear-cache confirmation is a child of the container fragment tagged with the empty
        // string, and its view is waited for before the positive button is clicked.
        DialogFragment dialog = waitFor(() -> (DialogFragment) set.getSupportFragmentManager()
                .findFragmentById(R.id.container).getChildFragmentManager().findFragmentByTag(""));
        waitFor(() -> dialog.getView()).findViewById(R.id.dialog_positive).performClick();
        // Confirming must empty the cache, delete the seeded file and relabel the size as the
        // formatted zero.
        assertEquals(0, AppSetting.getCacheFileSize());
        assertFalse(cached.exists());
        assertEquals(HelperUtils.getFileSize(0), ((TextView) set.findViewById(R.id.tv_filesize)).getText().toString());
    }

    @Test
    public void bindAndUnbindAThirdPartyAccount() throws Exception {
        JsonObject u = newUser("pass1234");
        int id = u.get("id").getAsInt();
        loginAs(id, u.get("acct").getAsString(), "pass1234");
        MainActivity main = personalCentre();
        main.findViewById(R.id.menu_set).performClick();
        Activity set = next(main);
        set.findViewById(R.id.llyt_account_binding).performClick();
        Activity binding = next(set);
        // A fresh account starts unbound. The same button binds, then unbinds, and the server's
        // binding count for this user goes 1 then 0.
        assertTrue(shows(binding, R.id.tv_sina_state, binding.getString(R.string.unbinding)));
        assertEquals("绑定成功", toastAfter(binding, R.id.iv_sina_btn));
        assertTrue(shows(binding, R.id.tv_sina_state, binding.getString(R.string.binded)));
        assertEquals(1, server.rows("bindings").stream().filter(b -> b.get("userId").getAsInt() == id).count());
        assertEquals("取消绑定成功", toastAfter(binding, R.id.iv_sina_btn));
        assertTrue(shows(binding, R.id.tv_sina_state, binding.getString(R.string.unbinding)));
        assertEquals(0, server.rows("bindings").stream().filter(b -> b.get("userId").getAsInt() == id).count());
    }

    @Test
    public void bindStudentCardThenChangeIt() throws Exception {
        JsonObject u = newUser("pass1234");
        loginAs(u.get("id").getAsInt(), u.get("acct").getAsString(), "pass1234");
        MainActivity main = personalCentre();
        main.findViewById(R.id.menu_set).performClick();
        Activity set = next(main);
        set.findViewById(R.id.llyt_card_binding).performClick();
        FragmentActivity card = next(set);
        // The card screen's content container appears only after loading, so the fields are used
        // only after it is visible.
        assertTrue(waitFor(() -> card.findViewById(R.id.comm_content_container).getVisibility() == View.VISIBLE));
        assertTrue(shows(card, R.id.btn_change, card.getString(R.string.binding)));
        // The student number is 2017 followed by the user id, so account 705 enters 2017705, the
        // number the personal centre must then show.
        type(card, R.id.et_studentNo, "2017" + u.get("id").getAsInt());
        card.findViewById(R.id.et_dateOfBirth).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        card.findViewById(R.id.tv_academy_select).performClick();
        pick(card, "城东学院");
        card.findViewById(R.id.tv_study_center_select).performClick();
        pick(card, "城东学习中心");
        card.findViewById(R.id.tv_major_select).performClick();
        pick(card, "应用化学");
        assertEquals("绑定成功", toastAfter(card, R.id.btn_change));
        assertTrue(shows(card, R.id.tv_academy, "城东学院"));
        assertEquals("应用化学", ((TextView) card.findViewById(R.id.tv_major)).getText().toString());
        assertTrue(shows(main, R.id.tv_account, "学号：2017" + u.get("id").getAsInt()));

        // Once bound, the button switches to change. Clicking it reopens the selectors, and only
        // the academy and centre are picked again.
        assertTrue(shows(card, R.id.btn_change, card.getString(R.string.change)));
        card.findViewById(R.id.btn_change).performClick();
        card.findViewById(R.id.tv_academy_select).performClick();
        pick(card, "城西学院");
        card.findViewById(R.id.tv_study_center_select).performClick();
        pick(card, "城西学习中心");
        assertEquals("保存成功", toastAfter(card, R.id.btn_save));
        assertTrue(shows(card, R.id.tv_academy, "城西学院"));
        assertEquals("城西学习中心", ((TextView) card.findViewById(R.id.tv_study_center)).getText().toString());
        // `u` is the server row itself, so the school id the save wrote is read straight from it.
        assertEquals(2, u.get("schoolId").getAsInt());

        // The screen is turned while a save is in flight: the old screen's answer must not crash the app.
        List<Throwable> crashes = new ArrayList<>();
        // The handler collects every uncaught exception on this thread, so a crash shows up in
        // `crashes` and fails the final assertion.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        card.findViewById(R.id.btn_change).performClick();
        // While this block holds the server's monitor, any server code that synchronizes on it
        // waits, so the save's answer cannot arrive until after recreate().
        synchronized (server) {
            card.findViewById(R.id.btn_save).performClick();
            card.recreate();
            waitFor(() -> true);
        }
        // The pause and the extra wait let the delayed answer reach the recreated screen before
        // the handler is removed.
        Thread.sleep(500);
        waitFor(() -> true);
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Comparing with "[]" makes a failure print every collected exception.
        assertEquals("[]", crashes.toString());
    }
}
