/*
 * Robolectric tests that drive the app's wallet screens against a local test server, covering
 * balance display, recharge, withdrawal, binding Alipay and WeChat accounts, setting and resetting
 * the pay password, and the transaction list. Each test seeds a user and money straight on the
 * server, then opens screens by clicking views the way a person would. Steps that wait on a server
 * reply poll with AppTestRunner.waitFor rather than asserting at once. A screen's result is handed
 * back by hand with deliverResult, because the tests create each activity themselves. Sign-in,
 * launch and digit typing come from AppTestRunner.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AnswerQuestionActivity;
import com.torsaren.miaoxiaoguanggao.activity.BundleAlipayWeipay;
import com.torsaren.miaoxiaoguanggao.activity.DrawCashActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.ModifyPasswordActivity;
import com.torsaren.miaoxiaoguanggao.activity.ModifyPasswordInputCodeActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyWalletActivity;
import com.torsaren.miaoxiaoguanggao.activity.RechargeActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingPayPasswordActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.TradDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.TradDetailCheckActivity;
import com.torsaren.miaoxiaoguanggao.activity.UnBundleDrawCashAccountActivity;
import com.torsaren.miaoxiaoguanggao.activity.UserInfoActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test registers its own phone number (ending 01 to 08), so no two tests touch the same
 * server account.
 */
@RunWith(AppTestRunner.class)
public class WalletJobsTest {

    /** Starts the app, signs the user in (when given) and opens the Me tab. */
    private static Activity openMe(J user) {
        // The app's own start-up sync first makes an anonymous account; the login replaces it.
        AppTestRunner.waitFor("the start-up account", () -> !SpUtils.getString(RuntimeEnvironment.getApplication(), "userid", "").isEmpty());
        // With a null user, the start-up anonymous account stays signed in, which the login-gated
        // withdrawal test relies on.
        if (user != null) {
            AppTestRunner.signIn(user);
        }
        // The start screen is launched only after sign-in, so it first comes up with the signed-in
        // user's data.
        Activity main = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // Only the Me tab holds the wallet and settings rows that the callers click next.
        main.findViewById(R.id.rl_me).performClick();
        return main;
    }

    /**
     * The wallet opens on the same tap that starts it, so the next started activity can be taken
     * without waiting.
     */
    private static MyWalletActivity openWallet(J user) {
        openMe(user).findViewById(R.id.ll_my_wallet).performClick();
        return AppTestRunner.next(MyWalletActivity.class);
    }

    /**
     * Use this when the screen starts only after a server reply or a check; it polls until the
     * application has a started activity queued, then takes it.
     */
    private static <T extends Activity> T waitForNext(Class<T> type) {
        AppTestRunner.waitFor(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppTestRunner.next(type);
    }

    /**
     * The balance is shown with two decimals, so a credit of "5" is awaited as "5.00".
     */
    private static void waitForBalance(Activity wallet, String expected) {
        TextView balance = (TextView) wallet.findViewById(R.id.tv_balance_value);
        AppTestRunner.waitFor("balance " + expected, () -> balance.getText().toString().equals(expected));
    }

    /**
     * Only the latest toast is compared, so two waits in a row prove a new toast only when their
     * texts differ, as they do in each test here.
     */
    private static void waitForToast(String text) {
        AppTestRunner.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void walletShowsBalanceAndUnavailableBalance() {
        J user = TestServer.get().addUser("13720000001", "123456");
        TestServer.get().credit(user.s("user_id"), new BigDecimal("12.50"));
        MyWalletActivity wallet = openWallet(user);

        waitForBalance(wallet, "12.50");
        // Nothing is held back in this account, so the unavailable amount stays at zero.
        assertEquals("0.00", ((TextView) wallet.findViewById(R.id.tv_not_use_balance)).getText().toString());
        wallet.findViewById(R.id.ll_not_available).performClick();
        // The unavailable-balance row answers with an explanatory dialog rather than opening a
        // screen.
        assertEquals("不可用余额需10元以上审核后可提现", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void rechargeByAlipayAndWechatAnswersUnpaid() {
        J user = TestServer.get().addUser("13720000002", "123456");
        TestServer.get().credit(user.s("user_id"), new BigDecimal("5"));
        MyWalletActivity wallet = openWallet(user);
        waitForBalance(wallet, "5.00");
        wallet.findViewById(R.id.rl_reCharge).performClick();
        RechargeActivity recharge = AppTestRunner.next(RechargeActivity.class);
        EditText amount = (EditText) recharge.findViewById(R.id.ed_total_amount);

        ((CheckBox) recharge.findViewById(R.id.cb_alipay)).setChecked(true);
        // With Alipay chosen and no amount, submit stops at the "enter an amount" toast.
        recharge.findViewById(R.id.tv_submit).performClick();
        waitForToast("请输入金额");

        amount.setText("20");
        recharge.findViewById(R.id.tv_submit).performClick();
        // The Alipay payment of 20 cannot complete in the test, so the screen only toasts "交易未完成".
        waitForToast("交易未完成");
        // No screen was started by the failed Alipay attempt.
        assertNull(shadowOf(recharge).getNextStartedActivity());

        ((CheckBox) recharge.findViewById(R.id.cb_weipay)).setChecked(true);
        recharge.findViewById(R.id.tv_submit).performClick();
        // The WeChat order has been placed once the recharge screen stores "recharge" as its pay
        // mode.
        AppTestRunner.waitFor("the WeChat order", () -> "recharge".equals(SpUtils.getString(recharge, "weipaymode", "")));
        recharge.onBackPressed();
        // Back finishes the recharge screen with result code 4, which is passed to the wallet as
        // it is.
        assertEquals(4, shadowOf(recharge).getResultCode());
        // The wallet started the recharge screen for a result, so its start intent is looked up to
        // route that result back.
        shadowOf(wallet).receiveResult(shadowOf(wallet).peekNextStartedActivityForResult().intent, 4, shadowOf(recharge).getResultIntent());

        waitForBalance(wallet, "5.00");
        // BigDecimal equality includes scale, so the server must report 5.00 rather than 5,
        // although "5" was credited.
        assertEquals(new BigDecimal("5.00"), TestServer.get().balance(user.s("user_id")));
    }

    @Test
    public void withdrawalChecksLoginPayPasswordAndProfile() {
        J user = TestServer.get().addUser("13720000003", "pass03");
        // Not signed in: the server user exists, but the app still holds only the start-up
        // account.
        MyWalletActivity wallet = openWallet(null);

        wallet.findViewById(R.id.rl_drawCash).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // Withdrawal first checks for a login and offers to open the login screen.
        assertEquals("登陆之后便可提现", shadowOf(login).getMessage().toString());
        clickDialog(login, DialogInterface.BUTTON_POSITIVE);
        LoginActivity loginScreen = AppTestRunner.next(LoginActivity.class);
        // The login-method view is tapped before the username and password fields are filled.
        loginScreen.findViewById(R.id.tv_login_method).performClick();
        ((EditText) loginScreen.findViewById(R.id.et_username)).setText(user.s("phone"));
        ((EditText) loginScreen.findViewById(R.id.et_password)).setText("pass03");
        ((CheckBox) loginScreen.findViewById(R.id.cb_choice)).setChecked(true);
        loginScreen.findViewById(R.id.ll_login).performClick();
        // The login screen finishing is the sign that the login reply has been handled.
        AppTestRunner.waitFor("the login", loginScreen::isFinishing);
        // The wallet gets the login result, so the next withdrawal tap sees the signed-in user.
        deliverResult(wallet, loginScreen);

        wallet.findViewById(R.id.rl_drawCash).performClick();
        // The pay-password prompt is a newer dialog than the login one, so the wait compares the
        // dialog objects.
        AppTestRunner.waitFor("the pay password prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != login);
        // The prompt's confirm control is a view in its own layout rather than a standard dialog
        // button, so it is found by id.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();
        SettingPayPasswordActivity setting = AppTestRunner.next(SettingPayPasswordActivity.class);
        // Twelve digits are the new six-digit password and its repeat, 147258 twice.
        AppTestRunner.typeDigits(setting, "147258147258");
        AppTestRunner.waitFor("the pay password", setting::isFinishing);
        deliverResult(wallet, setting);

        // This user has no complete profile, so the profile prompt is up as soon as the
        // pay-password result is back, with no wait.
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("完善个人信息后，便可提现", shadowOf(profile).getMessage().toString());
        clickDialog(profile, DialogInterface.BUTTON_POSITIVE);
        // Confirming the prompt starts the user info screen.
        assertEquals(UserInfoActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawCashToTheBoundAlipayAccount() {
        J user = readyUser("13720000004", "30");
        MyWalletActivity wallet = openWallet(user);
        waitForBalance(wallet, "30.00");
        DrawCashActivity draw = openDrawCash(wallet);
        // The withdrawal screen shows the same 30.00 the wallet showed.
        assertEquals("可用余额:30.00", ((TextView) draw.findViewById(R.id.tv_can_money)).getText().toString());
        ((CheckBox) draw.findViewById(R.id.cb_alipay)).setChecked(true);
        EditText amount = (EditText) draw.findViewById(R.id.ed_total_amount);
        draw.findViewById(R.id.tv_submit).performClick();
        // Before the device is made to look like a real phone, every submit stops at the device
        // check, ahead of any amount check.
        waitForToast("检查到您的设备违规!");

        AppTestRunner.presentRealPhone();
        draw.findViewById(R.id.tv_submit).performClick();
        waitForToast("请输入金额");
        amount.setText("100");
        draw.findViewById(R.id.tv_submit).performClick();
        // 100 is more than the 30 available, so the request stops at "余额不足".
        waitForToast("余额不足");
        showPad(draw, "10");
        // Back closes the pad and keeps the withdrawal screen.
        draw.onBackPressed();
        // Back on the open pad does not finish the withdrawal screen.
        assertTrue(!draw.isFinishing());
        assertEquals(View.GONE, draw.findViewById(R.id.fragment_input_password).getVisibility());
        showPad(draw, "10");
        AppTestRunner.typeDigits(draw, "111111");
        // The wait needs a dialog with a non-empty message, so the answer to the wrong password
        // must have arrived first.
        AppTestRunner.waitFor("the wrong password", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        // A wrong password leaves three more tries.
        assertEquals("支付密码错误还有3次机会", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The correct password is typed into the same pad that is still open.
        AppTestRunner.typeDigits(draw, "123456");
        AppTestRunner.waitFor("the withdrawal", draw::isFinishing);
        deliverResult(wallet, draw);
        // 30.00 minus the 10 withdrawn leaves 20.00.
        waitForBalance(wallet, "20.00");
    }

    /** A user who has a pay password (123456), a complete profile, a bound Alipay account and money. */
    private static J readyUser(String phone, String money) {
        // The login password and the pay password are both 123456, the value the tests later type
        // on the pad.
        J user = TestServer.get().addUser(phone, "123456");
        // Set straight on the server, so the wallet skips the pay-password prompt.
        TestServer.get().setPayPassword(user.s("user_id"), "123456");
        return profiled(user, money);
    }

    /** Gives the user a complete profile, a bound Alipay account and money. */
    private static J profiled(J user, String money) {
        String phone = user.s("phone");
        TestServer.get().credit(user.s("user_id"), new BigDecimal(money));
        // Every direct edit of a server user in this class holds this same db lock.
        synchronized (TestServer.get().db) {
            user.with("finish_user_info", "1").with("alipay", "alipay-" + phone);
        }
        return user;
    }

    /** Taps withdraw in the wallet and opens the withdrawal screen once the checks let it through. */
    private static DrawCashActivity openDrawCash(MyWalletActivity wallet) {
        // The wallet learns from its balance reply whether the profile is complete.
        AppTestRunner.waitFor("the balance", () -> !SpUtils.getString(wallet, "finish_user_info", "").isEmpty());
        wallet.findViewById(R.id.rl_drawCash).performClick();
        // The withdrawal screen opens only after the wallet's checks pass, so this polls for it.
        return waitForNext(DrawCashActivity.class);
    }

    @Test
    public void bindAnAlipayAccountWhenWithdrawing() {
        J user = TestServer.get().addUser("13720000008", "123456");
        TestServer.get().setPayPassword(user.s("user_id"), "123456");
        TestServer.get().credit(user.s("user_id"), new BigDecimal("9"));
        synchronized (TestServer.get().db) {
            // The profile is marked complete, but no Alipay account is bound, so the bind prompt
            // is reached.
            user.put("finish_user_info", "1");
        }
        DrawCashActivity draw = openDrawCash(openWallet(user));
        AppTestRunner.presentRealPhone();
        ((CheckBox) draw.findViewById(R.id.cb_alipay)).setChecked(true);
        ((EditText) draw.findViewById(R.id.ed_total_amount)).setText("3");
        draw.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.waitFor("the bind prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();

        // Alipay's authorization can't be had here; the account is typed in instead.
        BundleAlipayWeipay bind = waitForNext(BundleAlipayWeipay.class);
        // The failed authorization toast is already up when the bind screen opens.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("授权失败"));
        ((EditText) bind.findViewById(R.id.ed_drawCash_account)).setText("me@example.com");
        bind.findViewById(R.id.tv_sure).performClick();
        // The confirmation is an appcompat AlertDialog, which is not an android.app.AlertDialog,
        // so Robolectric's general latest dialog is used.
        android.support.v7.app.AlertDialog sure = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the account that was typed.
        assertEquals("me@example.com", ((TextView) sure.findViewById(R.id.tv_account)).getText().toString());
        sure.findViewById(R.id.tv_sure).performClick();
        AppTestRunner.waitFor("the binding", bind::isFinishing);
        // The server record now holds the typed account.
        assertEquals("me@example.com", user.s("alipay"));
        // The bind screen was started for a result by the withdrawal screen.
        deliverResult(draw, bind);
        // Once the account is bound, the withdrawal goes on to the pay-password pad.
        assertEquals(View.VISIBLE, draw.findViewById(R.id.fragment_input_password).getVisibility());
    }

    @Test
    public void bindWithdrawalAccountsAndSeeThem() {
        J user = TestServer.get().addUser("13720000005", "123456");
        Activity main = openMe(user);
        main.findViewById(R.id.ll_setting).performClick();
        SettingActivity settings = AppTestRunner.next(SettingActivity.class);
        UnBundleDrawCashAccountActivity accounts = openAccounts(settings);
        // A new user starts with no Alipay account bound.
        assertEquals("(未绑定)", ((TextView) accounts.findViewById(R.id.tv_aliPay_status)).getText().toString());

        accounts.findViewById(R.id.ll_aliPay).performClick();
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Binding Alipay fails at authorization and binds nothing.
        AppTestRunner.waitFor("the Alipay answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("授权失败"));

        accounts.findViewById(R.id.ll_weiPay).performClick();
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // WeChat answers the sign-in request through the app's WeChat entry screen.
        System.setProperty("wechatApiUrl", TestServer.get().getBaseUrl());
        try {
            // setup runs the entry screen's create, start and resume with the crafted WeChat
            // answer.
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAuthAnswer("wx-code-05")).setup().get();
            AppTestRunner.waitFor("the WeChat binding", entry::isFinishing);
        } finally {
            // System properties are JVM-wide, so clearing in finally keeps the test server address
            // out of later tests even when the wait fails.
            System.clearProperty("wechatApiUrl");
        }
        // The WeChat sign-in answer bound the account.
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        accounts.finish();
        // A fresh screen reloads the statuses from the server.
        accounts = openAccounts(settings);
        assertEquals("(未绑定)", ((TextView) accounts.findViewById(R.id.tv_aliPay_status)).getText().toString());
        // Only WeChat was bound; the failed Alipay attempt left Alipay unbound.
        assertEquals("(已绑定)", ((TextView) accounts.findViewById(R.id.tv_weiPay_status)).getText().toString());

        synchronized (TestServer.get().db) {
            // Alipay is bound straight on the server so that both rows can be unbound.
            user.put("alipay", "alipay-13720000005");
        }
        accounts.finish();
        UnBundleDrawCashAccountActivity bound = openAccounts(settings);
        // With both accounts bound, each row's tap asks for confirmation, and the positive button
        // unbinds it.
        for (int row : new int[]{R.id.ll_aliPay, R.id.ll_weiPay}) {
            bound.findViewById(row).performClick();
            clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // contentEquals compares the CharSequence text directly, and both rows must show unbound
        // before the server is checked.
        AppTestRunner.waitFor("both unbound", () -> "(未绑定)".contentEquals(((TextView) bound.findViewById(R.id.tv_aliPay_status)).getText())
                && "(未绑定)".contentEquals(((TextView) bound.findViewById(R.id.tv_weiPay_status)).getText()));
        // Both accounts are cleared on the server too.
        assertTrue(user.s("alipay") == null && user.s("wepay") == null);
    }

    private static UnBundleDrawCashAccountActivity openAccounts(SettingActivity settings) {
        settings.findViewById(R.id.tv_remove_draw_account).performClick();
        UnBundleDrawCashAccountActivity accounts = AppTestRunner.next(UnBundleDrawCashAccountActivity.class);
        TextView wei = (TextView) accounts.findViewById(R.id.tv_weiPay_status);
        // Both statuses begin with "(", so this waits only for the server reply to fill them,
        // whatever they say.
        AppTestRunner.waitFor("the bound accounts", () -> wei.getText().toString().startsWith("("));
        return accounts;
    }

    /** The intent with which WeChat hands a granted sign-in (SendAuth) back to the app. */
    private static Intent weChatAuthAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // An errCode of 0 is the SDK's success code, so the app treats the sign-in as granted with
        // this code.
        resp.errCode = 0;
        Bundle extras = new Bundle();
        // The response writes its fields into the extras in the SDK's own format.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=";
        int version = Build.SDK_INT;
        // The extras copy the fields a WeChat reply carries: the token key, the command type, the
        // message content, the SDK version and the sender package, with a checksum built from the
        // same content, version and package.
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_wxapi_command_type", 1)
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
    }

    @Test
    public void setAndResetThePayPassword() {
        // This user has no pay password yet, so the settings screen starts by setting one.
        J user = profiled(TestServer.get().addUser("13720000006", "123456"), "8");
        Activity main = openMe(user);
        main.findViewById(R.id.ll_setting).performClick();
        SettingActivity settings = AppTestRunner.next(SettingActivity.class);
        settings.findViewById(R.id.tv_drawCashPassword).performClick();
        SettingPayPasswordActivity setting = waitForNext(SettingPayPasswordActivity.class);
        // The first six digits, 123456, and the repeat, 123465, differ, so the password is refused
        // with a toast.
        AppTestRunner.typeDigits(setting, "123456123465");
        waitForToast("两次输入的密码不一致");
        AppTestRunner.typeDigits(setting, "258369258369");
        AppTestRunner.waitFor("the pay password", setting::isFinishing);
        // On a match, only the six-digit password is stored, not the twelve digits typed.
        assertEquals("258369", user.s("_pay_password"));

        // Forgotten: "forgot password" on the withdrawal pad leads through code, answer and new password.
        main.findViewById(R.id.ll_my_wallet).performClick();
        MyWalletActivity wallet = AppTestRunner.next(MyWalletActivity.class);
        waitForBalance(wallet, "8.00");
        DrawCashActivity draw = openDrawCash(wallet);
        AppTestRunner.presentRealPhone();
        // The pad must be open to reach its forgot-password link; the amount 1 is within the 8.00
        // balance.
        showPad(draw, "1");
        draw.findViewById(R.id.tv_forget_password).performClick();
        ModifyPasswordInputCodeActivity code = AppTestRunner.next(ModifyPasswordInputCodeActivity.class);
        // Delete in an empty box steps back to the empty box before it.
        code.findViewById(R.id.ed_third_code).requestFocus();
        // This view acts as the delete key for the code boxes.
        code.findViewById(R.id.rl_my_back).performClick();
        assertTrue(code.findViewById(R.id.ed_second_code).hasFocus());
        code.findViewById(R.id.ed_first_code).requestFocus();
        // The code is read back from the server once the SMS request has reached it.
        AppTestRunner.waitFor("the code", () -> TestServer.get().getLastSmsCode(user.s("phone")) != null);
        AppTestRunner.typeDigits(code, TestServer.get().getLastSmsCode(user.s("phone")));
        // A correct code leads on to the security question.
        AnswerQuestionActivity answer = waitForNext(AnswerQuestionActivity.class);
        ((EditText) answer.findViewById(R.id.ed_street)).setText("Harbour Street");
        answer.findViewById(R.id.tv_submit).performClick();
        ModifyPasswordActivity modify = waitForNext(ModifyPasswordActivity.class);
        ((EditText) modify.findViewById(R.id.ed_password)).setText("654321");
        ((EditText) modify.findViewById(R.id.ed_password_sure)).setText("654321");
        modify.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.waitFor("the new password", modify::isFinishing);
        // Results are passed back in reverse order, new password to answer to code, and each
        // screen finishes on receiving its result.
        deliverResult(answer, modify);
        assertTrue(answer.isFinishing());
        deliverResult(code, answer);
        assertTrue(code.isFinishing());
        // The reset replaced 258369 on the server.
        assertEquals("654321", user.s("_pay_password"));
    }

    @Test
    public void transactionHistoryAndDetail() {
        J user = readyUser("13720000007", "40");
        synchronized (TestServer.get().db) {
            // This hand-added payment row carries a zero _delta, and the later balances still
            // follow from 40 - 12.5 = 27.5, so it does not change the balance.
            TestServer.get().db.ledger.add(new J().with("user_id", user.s("user_id")).with("pay_type", "2").with("total_amount", "7.35")
                    .with("balance", "40.00").with("created_time", "1700000000000").with("_delta", BigDecimal.ZERO));
        }
        MyWalletActivity wallet = openWallet(user);
        DrawCashActivity draw = openDrawCash(wallet);
        AppTestRunner.presentRealPhone();
        showPad(draw, "12.5");
        AppTestRunner.typeDigits(draw, "123456");
        AppTestRunner.waitFor("the withdrawal", draw::isFinishing);
        deliverResult(wallet, draw);

        wallet.findViewById(R.id.tv_trad_detail).performClick();
        TradDetailActivity trades = AppTestRunner.next(TradDetailActivity.class);
        ListView list = (ListView) trades.findViewById(R.id.lv_trad);
        // Three rows are expected: the 40 credit, the 7.35 payment and the 12.5 withdrawal.
        AppTestRunner.waitFor("the trades", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View latest = list.getAdapter().getView(0, null, list);
        // The newest row, at position 0, is the withdrawal.
        assertEquals("-12.5", ((TextView) latest.findViewById(R.id.tv_total)).getText().toString());
        // 40.00 minus 12.5 leaves 27.5, shown without trailing zeros.
        assertEquals("余额：27.5", ((TextView) latest.findViewById(R.id.tv_balance)).getText().toString());
        // The oldest row, at position 2, is the 40 credit.
        assertEquals("+40.0", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_total)).getText().toString());
        list.performItemClick(latest, 0, 0);
        TradDetailCheckActivity detail = AppTestRunner.next(TradDetailCheckActivity.class);
        assertEquals("提现", ((TextView) detail.findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("-12.5", ((TextView) detail.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("提现成功", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
        // Position 1 is the hand-added row, which shows as a payment.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TradDetailCheckActivity paid = AppTestRunner.next(TradDetailCheckActivity.class);
        assertEquals("-7.35", ((TextView) paid.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("支付成功", ((TextView) paid.findViewById(R.id.tv_status)).getText().toString());
    }

    /** Asks to withdraw the amount to Alipay; the pay password pad slides up. */
    private static void showPad(DrawCashActivity draw, String amount) {
        ((CheckBox) draw.findViewById(R.id.cb_alipay)).setChecked(true);
        ((EditText) draw.findViewById(R.id.ed_total_amount)).setText(amount);
        // Callers first make the device look like a real phone; otherwise submit stops at the
        // device check and the pad never appears.
        draw.findViewById(R.id.tv_submit).performClick();
        View pad = draw.findViewById(R.id.fragment_input_password);
        // The pad appears only after the screen's checks pass, so its visibility is polled.
        AppTestRunner.waitFor("the pay password pad", () -> pad.getVisibility() == View.VISIBLE);
    }

    private static void clickDialog(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as started screens or
        // dismissals, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void deliverResult(Activity caller, Activity finished) {
        // Robolectric matches the result to the request code through the intent the caller started
        // the screen with, so that intent is peeked and left in place.
        shadowOf(caller).receiveResult(shadowOf(caller).peekNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
