/*
 * Drives the push-ad form on the main screen end to end under Robolectric against TestServer. Each
 * test seeds users straight into the server's db, signs in and fills the form. It then picks an
 * area either by district or by a map radius, and checks the server's ad record and the payment
 * screens. The confirmation dialog reports how many seeded users match and how many are picked;
 * its sure button leads to PayActivity and its cancel button deletes the ad. Screens opened for a
 * result are taken with AppTestRunner.next, and their results are handed back innermost first with
 * AppTestRunner.answer.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectMethodActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdMapSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayLeafletResultActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectJobActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectTargetObjectActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingPayPasswordActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a paid push ad from the third tab (PushAdFragment) and paying for it (PayActivity). */
@RunWith(AppTestRunner.class)
public class PushAdJobsTest {

    @Test
    public void pushAdToAreaAndAudienceShowsMatchingUsersAndCancelDeletesIt() {
        // Four residents of one district differ in sex and job: 0011 has the sex "0" and job
        // 010102 that the ad stores below, 0012 has no job, 0013 has another job and 0014 the
        // other sex; the dialog later expects two of them to count.
        resident("13915100011", "371312000", "0", "010102");
        resident("13915100012", "371312000", "0", null);
        resident("13915100013", "371312000", "0", "010101");
        resident("13915100014", "371312000", "1", "010102");
        MainActivity main = launchAs(TestServer.get().addUser("13915100010", "123456"));
        View form = pushTab(main);
        fillAndPickType(main, form, "Phone repair in Hedong", "1", "12");
        PublishJobsTest.pickAddress(main, form);
        // The first publish happens with number 1, unit price 12 and no area chosen yet, and it
        // stops at the cap toast (unit price may not exceed 10 yuan); the price is then lowered to
        // 0.5 for the rest of the test.
        form.findViewById(R.id.tv_publish).performClick();
        assertEquals("单价不可超过10元", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.ed_price)).setText("0.5");

        // Area by district: the method screen opens the picker, where province, city and district
        // rows are chosen; the field then shows the three names, each followed by a space.
        form.findViewById(R.id.ed_select_area).performClick();
        AdAreaSelectMethodActivity method = AppTestRunner.next(AdAreaSelectMethodActivity.class);
        method.findViewById(R.id.tv_area_method).performClick();
        AdAreaSelectActivity area = AppTestRunner.next(AdAreaSelectActivity.class);
        AppTestRunner.clickRow(area.findViewById(R.id.lv_province), 1);
        AppTestRunner.clickRow(area.findViewById(R.id.lv_city), 1);
        AppTestRunner.clickRow(area.findViewById(R.id.lv_district), 2);
        area.findViewById(R.id.tv_submit).performClick();
        // Results travel back one level at a time: the picker answers the method screen, and that
        // screen then answers the main activity that holds the form.
        AppTestRunner.answer(method, area);
        AppTestRunner.answer(main, method);
        assertEquals("山东省 临沂市 河东区 ", ((EditText) form.findViewById(R.id.ed_select_area)).getText().toString());

        form.findViewById(R.id.ed_select_object).performClick();
        SelectTargetObjectActivity target = AppTestRunner.next(SelectTargetObjectActivity.class);
        // Female is chosen here; the server later records sex as "0" for it.
        target.findViewById(R.id.rl_femail).performClick();
        target.findViewById(R.id.et_occupation).performClick();
        SelectJobActivity jobs = AppTestRunner.next(SelectJobActivity.class);
        // Two taps on row 0 and one on row 1 leave the job shown as Android开发 and stored on the ad
        // as job_id 010102.
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 0);
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 0);
        AppTestRunner.clickRow(jobs.findViewById(R.id.lv_job), 1);
        jobs.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.answer(target, jobs);
        AppTestRunner.answer(main, target);
        assertEquals("女  Android开发", ((EditText) form.findViewById(R.id.ed_select_object)).getText().toString());

        // Publishing now creates the ad on the server before any payment, so its fields can be
        // read while the dialog is still open.
        form.findViewById(R.id.tv_publish).performClick();
        // With number 1 and two matching users, the dialog reports two and says one is picked at
        // random.
        AlertDialog dialog = waitForDialog();
        assertEquals("符合条件的用户一共有2个用户，随机为您选出1个用户",
                ((TextView) dialog.findViewById(R.id.tv_select_number)).getText().toString());
        // The stored ad carries the district, sex and job filters chosen above.
        J ad = TestServer.adTitled("Phone repair in Hedong");
        assertEquals("371312000", ad.s("district"));
        assertEquals("0", ad.s("sex"));
        assertEquals("010102", ad.s("job_id"));
        // the point picked for the address, though the area was picked after it
        assertEquals("116.404,39.915", ad.s("storeLon") + "," + ad.s("storeLat"));
        // Cancelling in the dialog removes the unpaid ad; the wait polls the server until no ad
        // with this title is left.
        dialog.findViewById(R.id.tv_cancel).performClick();
        AppTestRunner.waitFor("the ad deleted", () -> TestServer.adOrNull("Phone repair in Hedong") == null);
    }

    @Test
    public void pushAdToRadiusIsPaidFromTheBalanceWithANewPayPassword() {
        // The poster starts with a balance of 5, enough for the 1.0 charge worked out below.
        J user = TestServer.get().addUser("13915100020", "123456");
        TestServer.get().credit(user.s("user_id"), new BigDecimal("5"));
        // Two users sit about 0.0005 degrees (roughly 55 m) from the map centre set below; the
        // third is 0.05 degrees away, about 5.5 km, outside the 1000 m radius.
        located("13915100021", 36.0005, 117.0005);
        located("13915100022", 35.9995, 116.9995);
        located("13915100023", 36.05, 117.05);
        MainActivity main = launchAs(user);
        View form = pushTab(main);
        // Five recipients are asked for at 0.5 each.
        fillAndPickType(main, form, "Tea house opening", "5", "0.5");

        form.findViewById(R.id.ed_select_area).performClick();
        AdAreaSelectMethodActivity method = AppTestRunner.next(AdAreaSelectMethodActivity.class);
        method.findViewById(R.id.tv_map_method).performClick();
        AdMapSelectActivity map = AppTestRunner.next(AdMapSelectActivity.class);
        TextView nearby = (TextView) map.findViewById(R.id.tv_description);
        // The description first fills for the map's starting position; after the camera moves to
        // 36.0, 117.0 it must update to count the two nearby users (一共：2人, total 2 people).
        AppTestRunner.waitFor("the users nearby", () -> nearby.length() > 0);
        // The MapView is the first child of the map container.
        MapView mapView = (MapView) ((FrameLayout) map.findViewById(R.id.fl_map_container)).getChildAt(0);
        mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(36.0, 117.0)));
        AppTestRunner.waitFor("the users nearby", () -> nearby.getText().toString().endsWith("一共：2人"));
        map.findViewById(R.id.tv_sure).performClick();
        AppTestRunner.answer(method, map);
        AppTestRunner.answer(main, method);
        // The area field shows the map's district label together with the 1000 m radius.
        assertEquals("北京市东城区 1000米范围内", ((EditText) form.findViewById(R.id.ed_select_area)).getText().toString());

        // In this test the address is picked after the area, the reverse of the first test.
        PublishJobsTest.pickAddress(main, form);
        form.findViewById(R.id.tv_publish).performClick();
        // Five recipients were asked for but only two users match, so both are picked instead of a
        // random subset.
        AlertDialog dialog = waitForDialog();
        assertEquals("符合条件的用户一共有2个用户，为您选出2个用户",
                ((TextView) dialog.findViewById(R.id.tv_select_number)).getText().toString());
        dialog.findViewById(R.id.tv_sure).performClick();
        PayActivity pay = AppTestRunner.next(PayActivity.class);
        // The total is picked users times unit price: 2 × 0.5 = 1.0.
        assertEquals("总费用：1.0元", ((TextView) pay.findViewById(R.id.tv_total_money)).getText().toString());

        // Paying from the balance while no pay password exists sends the user to the screen that
        // sets one.
        pay.findViewById(R.id.cb_balance).performClick();
        pay.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.waitFor("the pay password screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SettingPayPasswordActivity setting = AppTestRunner.next(SettingPayPasswordActivity.class);
        // Twelve digits are typed: the six-digit password 135790 entered twice; the screen
        // finishes by itself once the password is saved.
        AppTestRunner.typeDigits(setting, "135790135790");
        AppTestRunner.waitFor("the password saved", setting::isFinishing);
        AppTestRunner.answer(pay, setting);
        // Once the setting screen has answered, the pay screen shows its password input panel.
        View panel = pay.findViewById(R.id.fragment_input_password);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A wrong password shows a dialog saying three tries remain; dismissing it leaves the
        // panel ready for the right password.
        AppTestRunner.typeDigits(pay, "111111");
        AlertDialog wrong = waitForDialog();
        assertEquals("支付密码错误还有3次机会", shadowOf(wrong).getMessage().toString());
        wrong.dismiss();
        AppTestRunner.typeDigits(pay, "135790");
        AppTestRunner.waitFor("the payment", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        PayLeafletResultActivity result = AppTestRunner.next(PayLeafletResultActivity.class);
        assertEquals("1.0元", ((TextView) result.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("余额支付", ((TextView) result.findViewById(R.id.tv_pay_method)).getText().toString());
        // compareTo ignores scale, so 5 − 1.0 matches whether the server holds 4.0 or 4.00.
        assertEquals(0, new BigDecimal("4.0").compareTo(TestServer.get().balance(user.s("user_id"))));
        // After a balance payment the ad's ispayed field is 1.
        assertEquals(1, TestServer.adTitled("Tea house opening").get("ispayed"));
    }

    @Test
    public void alipayAndWechatLeaveThePushAdUnpaid() {
        // A single resident with no sex or job set, in a district of its own.
        resident("13915100031", "110101000", null, null);
        MainActivity main = launchAs(TestServer.get().addUser("13915100030", "123456"));
        View form = pushTab(main);
        fillAndPickType(main, form, "Guitar lessons", "1", "2");
        PublishJobsTest.pickAddress(main, form);
        form.findViewById(R.id.tv_publish).performClick();
        // The dialog's text is not checked here; its sure button goes straight on to payment.
        waitForDialog().findViewById(R.id.tv_sure).performClick();
        PayActivity pay = AppTestRunner.next(PayActivity.class);

        // Alipay's answer is a failure here, so the result screen reads 支付失败 (payment failed).
        pay.findViewById(R.id.cb_alipay).performClick();
        pay.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.waitFor("the Alipay answer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        PayLeafletResultActivity result = AppTestRunner.next(PayLeafletResultActivity.class);
        assertEquals("支付失败", ((TextView) result.findViewById(R.id.tv_recharge_result)).getText().toString());

        // WeChat is then tried from the same pay screen; with no WeChat client a toast asks the
        // user to check that it is installed, and no paysuccess flag is stored.
        pay.findViewById(R.id.cb_weipay).performClick();
        pay.findViewById(R.id.tv_submit).performClick();
        assertEquals("请检查是否已安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(SpUtils.getBoolean(pay, "paysuccess", false));
        // The ad stays with ispayed 2, unlike the 1 seen after a balance payment.
        assertEquals(2, TestServer.adTitled("Guitar lessons").get("ispayed"));
    }

    // ---- shared steps ---------------------------------------------------------------------

    /** A user who allows pushes and lives in the district, with the sex and job given (null: none). */
    private static void resident(String phone, String district, String sex, String job) {
        J u = TestServer.get().addUser(phone, "123456");
        // Edits the server's user record while holding the db's monitor, so the changes don't
        // interleave with other code that locks the same db.
        synchronized (TestServer.get().db) {
            u.with("district", district).with("sex", sex).with("job_id", job);
        }
    }

    /** A user who allows pushes, last seen at the point. */
    private static void located(String phone, double lat, double lon) {
        J u = TestServer.get().addUser(phone, "123456");
        synchronized (TestServer.get().db) {
            // The user's last position, which is matched against the radius picked on the map.
            u.with("lat", lat).with("lon", lon);
        }
    }

    private static MainActivity launchAs(J user) {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the app's own startup account (a non-empty userid preference) so that the
        // sign-in below comes after it.
        AppTestRunner.waitFor("the device account", () -> !SpUtils.getString(app, "userid", "").isEmpty());
        AppTestRunner.signIn(user);
        // Storage permission is granted up front; the launch starts at StartActivity and ends on
        // MainActivity, hence the cast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (MainActivity) AppLauncher.launch(new Intent(app, StartActivity.class));
    }

    private static View pushTab(MainActivity main) {
        main.findViewById(R.id.rl_pushad).performClick();
        // Idling the main looper lets the tab switch commit the fragment tagged push, whose view
        // is the form.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("push").getView();
    }

    /** Title, content, number of recipients and unit price; the ad type 公告 / 寻人. */
    private static void fillAndPickType(MainActivity main, View form, String title, String number, String price) {
        ((EditText) form.findViewById(R.id.et_title)).setText(title);
        ((EditText) form.findViewById(R.id.et_content)).setText(title + ", details inside");
        ((EditText) form.findViewById(R.id.ed_number)).setText(number);
        ((EditText) form.findViewById(R.id.ed_price)).setText(price);
        // The content reuses the title with a suffix, and the title alone is how the tests find
        // the ad on the server.
        PublishJobsTest.pickType(main, form);
    }
    private static AlertDialog waitForDialog() {
        // Remembers the latest dialog before waiting, so a dialog left from an earlier step is
        // never returned; the wait ends only when a different dialog is showing.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AppTestRunner.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
