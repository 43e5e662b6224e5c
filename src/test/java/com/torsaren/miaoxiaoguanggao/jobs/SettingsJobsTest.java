/*
 * Drives the settings, profile and feedback screens end to end under Robolectric. Each test seeds
 * a user on TestServer, signs in and launches StartActivity through openMe, then clicks real
 * views. Each result is checked in up to three places: the widgets' text, the values SpUtils keeps
 * in shared preferences, and the user record the server now holds, read back through server.
 * openMe must run before openSettings, because the settings entry lives on the Me tab of the
 * launched MainActivity. Steps that depend on server replies go through AppTestRunner.waitFor
 * rather than being asserted right after the click.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.ChangePhoneActivity;
import com.torsaren.miaoxiaoguanggao.activity.DrawCashActivity;
import com.torsaren.miaoxiaoguanggao.activity.FeedbackActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyWalletActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectJobActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.UserInfoActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /** Starts the app with the user signed in and opens the Me tab. */
    private static MainActivity openMe(J user) {
        // Sign-in is set up before the launch so the Me tab opens signed in. The launch is
        // expected to land on MainActivity, so the cast fails at once if StartActivity forwards
        // anywhere else.
        AppTestRunner.signIn(user);
        MainActivity main = (MainActivity) AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        return main;
    }

    /**
     * Takes the MainActivity returned by openMe, where the Me tab is already showing, and returns
     * the SettingActivity that the click starts.
     */
    private static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.ll_setting).performClick();
        return AppTestRunner.next(SettingActivity.class);
    }

    /**
     * Reads any TextView's current text as a String, so assertions compare plain strings rather
     * than CharSequence instances.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A toast can come from a server callback after the click, so the latest toast text is polled
     * rather than read once.
     */
    private static void waitForToast(String text) {
        AppTestRunner.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Looks up the server-side record by user id, so assertions see what the app sent to the
     * server rather than what it cached locally.
     */
    private static J server(J user) {
        return TestServer.get().db.users.get(user.s("user_id"));
    }

    @Test
    public void logoutResetsTheMeTab() {
        J user = TestServer.get().addUser("13731310001", "123456");
        MainActivity main = openMe(user);
        assertEquals(user.s("nickname"), text(main, R.id.tv_nickname));
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.tv_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();
        AppTestRunner.answer(main, settings);

        // Logout is expected to clear the stored phone and put the Me tab back to its signed-out
        // nickname text and not-logged-in icon.
        assertEquals("", SpUtils.getString(main, "phone", ""));
        assertEquals("登录后获取更精准信息", text(main, R.id.tv_nickname));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_not_login).getVisibility());
    }

    @Test
    public void changeTheBoundPhoneWithAnSmsCode() throws Exception {
        J user = TestServer.get().addUser("13731310002", "123456");
        String newPhone = "13731310012";
        AppTestRunner.presentRealPhone();
        SettingActivity settings = openSettings(openMe(user));
        // Settings masks the bound number by keeping its first three and last four digits:
        // 13731310002 becomes 137****0002.
        assertEquals("137****0002", text(settings, R.id.tv_phone_num));
        settings.findViewById(R.id.tv_phone).performClick();
        ChangePhoneActivity change = AppTestRunner.next(ChangePhoneActivity.class);
        try {
            ((EditText) change.findViewById(R.id.ed_new_phone)).setText(newPhone);
            change.findViewById(R.id.ll_change).performClick();
            AppTestRunner.waitFor("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The code is taken from the server's record of the last SMS sent to the new number,
            // so the test never relies on a fixed value.
            String code = TestServer.get().getLastSmsCode(newPhone);
            ((EditText) dialog.findViewById(R.id.ed_input_code)).setText(code);
            // The dialog spreads the typed code over one box per digit. The first box holds index
            // 0 and the sixth holds the substring from index 5, which for a six-digit code is its
            // last digit.
            assertEquals(code.substring(0, 1), ((TextView) dialog.findViewById(R.id.iv_first_point)).getText().toString());
            assertEquals(code.substring(5), ((TextView) dialog.findViewById(R.id.iv_sixth_point)).getText().toString());
            dialog.findViewById(R.id.tv_sure).performClick();
            waitForToast("手机号已更换");
        } finally {
            // The screen stops the code dialog's countdown only in onDestroy, which is never reached here.
            java.lang.reflect.Field timer = ChangePhoneActivity.class.getDeclaredField("countdownTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(change)).cancel();
        }
        // The new number must end up both in local preferences and on the server.
        assertEquals(newPhone, SpUtils.getString(change, "phone", ""));
        assertEquals(newPhone, server(user).s("phone"));
    }

    @Test
    public void pushSwitchTurnsPushOffAndOn() {
        J user = TestServer.get().addUser("13731310003", "123456");
        SettingActivity settings = openSettings(openMe(user));
        Switch push = (Switch) settings.findViewById(R.id.st_can_push);
        // A fresh user starts with push enabled, so the first click turns it off.
        assertTrue(push.isChecked());

        push.performClick();
        // Each click is checked three ways: the canPush preference, which is polled because it is
        // written after the server replies, the switch state, and the server's can_push value of 0
        // or 1.
        AppTestRunner.waitFor("push off", () -> "0".equals(SpUtils.getString(settings, "canPush", "")));
        assertFalse(push.isChecked());
        assertEquals("0", server(user).s("can_push"));

        push.performClick();
        AppTestRunner.waitFor("push on", () -> "1".equals(SpUtils.getString(settings, "canPush", "")));
        assertTrue(push.isChecked());
        assertEquals("1", server(user).s("can_push"));
    }

    @Test
    public void localSettingsTextSizeReminderCacheAndVersion() throws Exception {
        // The published ad is what the home list later renders, so the chosen text size can be
        // measured on a real row.
        TestServer.publishAd("13731310014", "Settings text size ad", "2");
        J user = TestServer.get().addUser("13731310004", "123456");
        File cache = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        // Writing 2048 zero bytes into Glide's photo cache gives a known size: 2048 / 1024 =
        // 2.00KB, which settings must show before the cache is cleaned.
        try (FileOutputStream out = new FileOutputStream(new File(cache, "cached.0"))) {
            out.write(new byte[2048]);
        }
        MainActivity main = openMe(user);
        SettingActivity settings = openSettings(main);
        assertEquals("1.0", text(settings, R.id.tv_now_version));

        settings.findViewById(R.id.rl_text_size).performClick();
        // Item index 2 of the text size dialog is expected to be the size shown as 大.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("大", text(settings, R.id.tv_text_size));

        settings.findViewById(R.id.rl_network_notice).performClick();
        // Item index 1 of the network reminder dialog is expected to select 每次提醒 and store
        // isOnlyOnce as 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("每次提醒", text(settings, R.id.tv_mode));
        assertEquals("1", SpUtils.getString(settings, "isOnlyOnce", ""));

        assertEquals("2.00KB", text(settings, R.id.tv_cache_size));
        settings.findViewById(R.id.rl_clean_cache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();
        // After the confirm, the cache directory is expected to be empty, so the size reads 0.0B.
        assertEquals("0.0B", text(settings, R.id.tv_cache_size));

        settings.findViewById(R.id.iv_back).performClick();
        main.findViewById(R.id.rl_home).performClick();
        ListView list = HomeJobsTest.currentList(main);
        // The list loads asynchronously, so each poll builds the row straight from the adapter.
        // The wait ends once the ad is found and its title text size is 22 pixels.
        AppTestRunner.waitFor("the list in the large size", () -> {
            int p = HomeJobsTest.positionOf(list, "Settings text size ad");
            View row = p < 0 ? null : list.getAdapter().getView(p, null, list);
            return row != null && ((TextView) row.findViewById(R.id.tv_ad_title)).getTextSize() == 22f;
        });
        // After the home list has redrawn in the new size, the textsizechange flag is expected to
        // be false. The default of true makes a missing key fail too.
        assertFalse(SpUtils.getBoolean(main, "textsizechange", true));
    }

    @Test
    public void editTheProfileFromTheWalletAndTheMeTabAndSendFeedback() {
        J user = TestServer.get().addUser("13731310005", "123456");
        // The user has a pay password but an incomplete profile, and the draw-cash tap is then
        // expected to stop at the complete-your-profile prompt.
        TestServer.get().setPayPassword(user.s("user_id"), "123456");
        MainActivity main = openMe(user);

        main.findViewById(R.id.ll_my_wallet).performClick();
        MyWalletActivity wallet = AppTestRunner.next(MyWalletActivity.class);
        wallet.findViewById(R.id.rl_drawCash).performClick();
        AppTestRunner.waitFor("the profile prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "完善个人信息后，便可提现".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work left pending by the button click run before the started
        // UserInfoActivity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        UserInfoActivity info = AppTestRunner.next(UserInfoActivity.class);
        assertEquals(user.s("nickname"), ((EditText) info.findViewById(R.id.et_nickname)).getText().toString());
        ((EditText) info.findViewById(R.id.et_nickname)).setText("Ann");
        ((EditText) info.findViewById(R.id.et_description)).setText("Fixes bikes");
        info.findViewById(R.id.tv_area).performClick();
        AdAreaSelectActivity area = AppTestRunner.next(AdAreaSelectActivity.class);
        HomeJobsTest.pickArea(area, "山东省", "临沂市", "兰山区");
        area.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.answer(info, area);
        pickJob(info);
        // The job name is read back from the screen rather than fixed, so the test does not depend
        // on the contents of the server's job list.
        String job = text(info, R.id.tv_job);
        info.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.waitFor("the profile saved", info::isFinishing);
        // Once the profile is saved, the wallet is expected to go on to DrawCashActivity by
        // itself, and the copied balance text confirms it.
        AppTestRunner.answer(wallet, info);
        DrawCashActivity draw = AppTestRunner.next(DrawCashActivity.class);
        assertEquals("可用余额:" + text(wallet, R.id.tv_balance_value), text(draw, R.id.tv_can_money));
        assertEquals("Ann", server(user).s("nickname"));
        assertEquals("371302000", server(user).s("district"));
        assertEquals("1", server(user).s("finish_user_info"));
        String jobId = server(user).s("job_id");

        // The second edit starts from the Me tab and changes only the nickname. Area and job must
        // therefore stay as the server already holds them.
        main.findViewById(R.id.rl_name_desc).performClick();
        info = AppTestRunner.next(UserInfoActivity.class);
        // The area text is province, city and district, each followed by a space, which is why it
        // ends with a trailing space.
        assertEquals("山东省 临沂市 兰山区 ", text(info, R.id.tv_area));
        assertEquals(job, text(info, R.id.tv_job));
        ((EditText) info.findViewById(R.id.et_nickname)).setText("Ann B");
        info.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.waitFor("the profile saved", info::isFinishing);
        AppTestRunner.answer(main, info);
        assertEquals("Ann B", text(main, R.id.tv_nickname));
        assertEquals("Fixes bikes", text(main, R.id.tv_description));
        assertEquals("371302000", server(user).s("district"));
        assertEquals(jobId, server(user).s("job_id"));

        main.findViewById(R.id.ll_feedback).performClick();
        FeedbackActivity feedback = AppTestRunner.next(FeedbackActivity.class);
        // Submitting with no text must only show a toast, so the check follows the click directly
        // with no wait.
        feedback.findViewById(R.id.tv_finished).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("Please add dark mode");
        feedback.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.waitFor("the feedback sent", feedback::isFinishing);
        // The server's feedback store is scanned for an entry that matches both the text and this
        // user's id.
        assertTrue(TestServer.get().db.feedback.stream().anyMatch(f -> "Please add dark mode".equals(f.s("content"))
                && user.s("user_id").equals(f.s("user_id"))));
    }

    /**
     * Picks a job in SelectJobActivity through a fixed sequence of row clicks and returns to info
     * with it. Callers read the chosen name from tv_job instead of expecting a fixed one.
     */
    private static void pickJob(UserInfoActivity info) {
        info.findViewById(R.id.tv_job).performClick();
        SelectJobActivity jobs = AppTestRunner.next(SelectJobActivity.class);
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 0);
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 0);
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 1);
        jobs.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.answer(info, jobs);
    }
}
