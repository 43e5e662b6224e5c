/*
 * Walks account flows end to end against TestServer. Each test starts the app signed out through
 * openMe, opens LoginActivity from the Me tab and drives its views by id. Screen changes are
 * followed with AppTestRunner.next and answer, because Robolectric neither starts nor returns
 * activities by itself. Outcomes are read from toasts, from SpUtils settings and from the server's
 * own records, such as the last SMS code it sent.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.ProtocolActivity;
import com.torsaren.miaoxiaoguanggao.activity.RegisterActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /** Starts the app (no one signed in) and opens the Me tab. */
    static MainActivity openMe() {
        // Waits for the start-up sync to store the device salt before launching, as signIn does,
        // so the launch does not race it.
        AppTestRunner.waitFor("the start-up account", () -> !SpUtils.getString(RuntimeEnvironment.getApplication(), "salt", "").isEmpty());
        MainActivity main = (MainActivity) AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        return main;
    }

    static LoginActivity openLogin(MainActivity main) {
        // While no one is signed in, tapping the name area starts LoginActivity; next() checks
        // that this screen was the one started, then builds it.
        main.findViewById(R.id.rl_name_desc).performClick();
        return AppTestRunner.next(LoginActivity.class);
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so an older toast with the same text still matches
        // until another toast replaces it.
        AppTestRunner.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Ticks the agreement box, taps log in, and hands the result back to the Me tab. */
    private static void logIn(MainActivity main, LoginActivity login) {
        // Only used on a login screen whose box was never tapped; the SMS test shows that such a
        // screen refuses to log in.
        login.findViewById(R.id.rl_agree_protocol).performClick();
        login.findViewById(R.id.ll_login).performClick();
        // A successful login is seen as the screen finishing; answer then passes its result back
        // to the main screen.
        AppTestRunner.waitFor("the login", login::isFinishing);
        AppTestRunner.answer(main, login);
    }

    @Test
    public void smsCodeLoginShowsTheUserOnTheMeTab() {
        String phone = "13731300001";
        MainActivity main = openMe();
        // The header text that the Me tab shows while signed out.
        assertEquals("登录后获取更精准信息", text(main, R.id.tv_nickname));
        LoginActivity login = openLogin(main);

        login.findViewById(R.id.tv_getCode).performClick();
        // The first tap is refused by the device check; after presentRealPhone adds a light sensor
        // and Bluetooth, the same tap reaches the empty-phone check.
        waitForToast("检查到您的设备违规!");
        AppTestRunner.presentRealPhone();
        login.findViewById(R.id.tv_getCode).performClick();
        waitForToast("请输入手机号");
        setText(login, R.id.et_username, phone);
        login.findViewById(R.id.tv_getCode).performClick();
        // The code is taken from the server's records, since no real message is sent.
        AppTestRunner.waitFor("the SMS code", () -> TestServer.get().getLastSmsCode(phone) != null);
        String code = TestServer.get().getLastSmsCode(phone);

        setText(login, R.id.et_codeword, code);
        login.findViewById(R.id.ll_login).performClick();
        waitForToast("请先同意渺小广告使用协议");
        login.findViewById(R.id.rl_agree_protocol).performClick();
        // Appending a digit gives a code the server never sent, so the login is refused and the
        // screen stays open.
        setText(login, R.id.et_codeword, code + "0");
        login.findViewById(R.id.ll_login).performClick();
        waitForToast("验证码错误");
        assertTrue(!login.isFinishing());
        // The failed login stops the countdown, so a new code can be asked for.
        TestServer.get().db.smsCodes.remove(phone);
        login.findViewById(R.id.tv_getCode).performClick();
        AppTestRunner.waitFor("a new SMS code", () -> TestServer.get().getLastSmsCode(phone) != null);
        code = TestServer.get().getLastSmsCode(phone);

        setText(login, R.id.et_codeword, code);
        login.findViewById(R.id.ll_login).performClick();
        AppTestRunner.waitFor("the login", login::isFinishing);
        AppTestRunner.answer(main, login);
        // A successful login stores the phone, changes the header text and hides the not-signed-in
        // marker.
        assertEquals(phone, SpUtils.getString(main, "phone", ""));
        assertEquals("完善信息后可提现", text(main, R.id.tv_nickname));
        assertEquals(android.view.View.GONE, main.findViewById(R.id.iv_not_login).getVisibility());
    }

    @Test
    public void passwordLoginShowsTheUserOnTheMeTab() {
        // The account is created on the server before the app starts, so only the password form is
        // exercised.
        J user = TestServer.get().addUser("13731300002", "secret2");
        MainActivity main = openMe();
        LoginActivity login = openLogin(main);
        // Switches the screen to password login; the title confirms the switch.
        login.findViewById(R.id.tv_login_method).performClick();
        assertEquals("账号登录", text(login, R.id.tv_title));
        setText(login, R.id.et_username, user.s("phone"));
        setText(login, R.id.et_password, "secret2");
        logIn(main, login);

        assertEquals(user.s("user_id"), SpUtils.getString(main, "userid", ""));
        // The token is compared with the server's current record, not with the one addUser
        // returned.
        assertEquals(TestServer.get().db.users.get(user.s("user_id")).s("token"), SpUtils.getString(main, "token", ""));
        assertEquals(user.s("nickname"), text(main, R.id.tv_nickname));
    }

    @Test
    public void registerFromTheLoginScreenThenLogInWithThePassword() throws Exception {
        String phone = "13731300003";
        MainActivity main = openMe();
        LoginActivity login = openLogin(main);
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppTestRunner.next(RegisterActivity.class);
        try {
            setText(register, R.id.et_username, phone);
            register.findViewById(R.id.tv_getCode).performClick();
            AppTestRunner.waitFor("the SMS code", () -> TestServer.get().getLastSmsCode(phone) != null);
            setText(register, R.id.et_duanxin, TestServer.get().getLastSmsCode(phone));
            setText(register, R.id.et_password, "newpass");
            setText(register, R.id.et_password_sure, "newpass");
            // A device whose push client id has not arrived yet registers too.
            register.getSharedPreferences("client_preferences", 0).edit().remove("XMPP_USERNAME").commit();
            register.findViewById(R.id.ll_register).performClick();
            AppTestRunner.waitFor("the registration", register::isFinishing);
        } finally {
            // The screen stops its countdown timer only in onDestroy, which this test never reaches.
            java.lang.reflect.Field timer = RegisterActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(register)).cancel();
        }
        // Checked after the finally block, so the timer is cancelled even when the wait above
        // times out.
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The result goes to login, not to main, because RegisterActivity was started from the
        // login screen; it fills in the registered phone.
        AppTestRunner.answer(login, register);
        assertEquals(phone, text(login, R.id.et_username));

        // The screen is back in SMS mode after returning from registration, so it is switched to
        // password login again.
        login.findViewById(R.id.tv_login_method).performClick();
        setText(login, R.id.et_password, "newpass");
        logIn(main, login);
        assertEquals(phone, SpUtils.getString(main, "phone", ""));
    }

    @Test
    public void loginScreenOpensTheUserAgreement() {
        LoginActivity login = openLogin(openMe());
        login.findViewById(R.id.tv_content).performClick();
        ProtocolActivity protocol = AppTestRunner.next(ProtocolActivity.class);
        WebView web = (WebView) protocol.findViewById(R.id.wv_protocol);
        // The agreement page comes from the server's base URL, so the expected address follows
        // TestServer's port.
        assertEquals(TestServer.get().getBaseUrl() + "/mobile/protocol.jsp", shadowOf(web).getLastLoadedUrl());
    }
}
