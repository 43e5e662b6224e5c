/*
 * Robolectric tests for posting an ad from the main screen's second tab. The tests walk the form's
 * checks in order: title, then type, then phone, each reported by a toast. The type, address and
 * area are filled through their own screens, and AppTestRunner.answer hands each screen's result
 * back to the main activity. Each test ends by checking the ad that TestServer stored. launchAs
 * must run first, because it waits for the Application's device account before signing in.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.LocationActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectAdTypeActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a free ad from the second tab (StickAdFragment). */
@RunWith(AppTestRunner.class)
public class PublishJobsTest {

    @Test
    public void freeTextAdWithTypeAreaAddressAndPreviewIsListed() {
        J user = TestServer.get().addUser("13915000001", "123456");
        // stickTab returns the view of the fragment tagged "stick", and every field below is read
        // from that view.
        MainActivity main = launchAs(user);
        View form = stickTab(main);

        // On an empty form the title is checked first.
        form.findViewById(R.id.tv_publish).performClick();
        assertEquals("标题不可为空", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.et_title)).setText("Fresh bread every morning");
        ((EditText) form.findViewById(R.id.et_content)).setText("Baked at six, sold until noon");
        // With the title and content filled, the missing type is the next check to fail.
        form.findViewById(R.id.tv_publish).performClick();
        assertEquals("请选择类别", ShadowToast.getTextOfLatestToast());
        pickTypeAreaAndAddress(main, form);
        ((EditText) form.findViewById(R.id.ed_tel)).setText("");
        form.findViewById(R.id.tv_publish).performClick();
        assertEquals("请输入联系电话", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.ed_tel)).setText("13915000001");

        // The preview opens its own screen but leaves the form filled, so the publish below sends
        // the same data.
        form.findViewById(R.id.tv_preview).performClick();
        AdPreviewActivity preview = AppTestRunner.next(AdPreviewActivity.class);
        assertEquals("Fresh bread every morning", ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());

        form.findViewById(R.id.tv_publish).performClick();
        // The form is cleared only after a successful publish, so an empty title field marks
        // success.
        AppTestRunner.waitFor("the form reset", () -> ((EditText) form.findViewById(R.id.et_title)).length() == 0);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        J ad = TestServer.adTitled("Fresh bread every morning");
        assertEquals(user.s("user_id"), ad.s("user_id"));
        assertEquals("13915000001", ad.s("tel"));
        assertEquals("Baked at six, sold until noon", ad.s("content"));
        // This is the district from the area list, submitted without changes.
        assertEquals("110101000", ad.s("district"));
        // the point picked for the address, though the area was picked after it
        assertEquals("116.404,39.915", ad.s("storeLon") + "," + ad.s("storeLat"));
        // The ad is stored with status 1.
        assertEquals(1, ad.get("status"));
    }

    @Test
    public void notLoggedInGetsTheLoginPromptAndReturnsToTheForm() {
        // The user exists only on the server; the app starts signed out.
        TestServer.get().addUser("13915000002", "654321");
        MainActivity main = launchAs(null);
        View form = stickTab(main);
        ((EditText) form.findViewById(R.id.et_title)).setText("Lost cat, grey and shy");
        ((EditText) form.findViewById(R.id.ed_tel)).setText("13915000002");
        pickTypeAreaAndAddress(main, form);

        form.findViewById(R.id.tv_publish).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录呢", shadowOf(prompt).getTitle().toString());
        assertEquals(View.VISIBLE, prompt.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the button's click handler starts LoginActivity before
        // next() looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        LoginActivity login = AppTestRunner.next(LoginActivity.class);
        // The login-method control is tapped before the username and password fields are filled.
        login.findViewById(R.id.tv_login_method).performClick();
        ((EditText) login.findViewById(R.id.et_username)).setText("13915000002");
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        // Login is tried only after the protocol agreement is ticked.
        login.findViewById(R.id.rl_agree_protocol).performClick();
        login.findViewById(R.id.ll_login).performClick();
        AppTestRunner.waitFor("the login", login::isFinishing);

        // The form keeps its text through the login, so publishing needs no refilling.
        assertEquals("Lost cat, grey and shy", ((EditText) form.findViewById(R.id.et_title)).getText().toString());
        form.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("the form reset", () -> ((EditText) form.findViewById(R.id.et_title)).length() == 0);
        assertEquals("13915000002", TestServer.adTitled("Lost cat, grey and shy").s("tel"));
    }

    /**
     * Starts the app, signed in as the user if one is given. The sign-in waits for the device
     * account that the Application registers when it starts, which would otherwise replace it.
     */
    private static MainActivity launchAs(J user) {
        Application app = RuntimeEnvironment.getApplication();
        // The wait ends once SpUtils holds a non-empty "userid".
        AppTestRunner.waitFor("the device account", () -> !SpUtils.getString(app, "userid", "").isEmpty());
        if (user != null) {
            AppTestRunner.signIn(user);
        }
        // Write-storage permission is granted before launch.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (MainActivity) AppLauncher.launch(new Intent(app, StartActivity.class));
    }

    private static View stickTab(MainActivity main) {
        main.findViewById(R.id.rl_stickad).performClick();
        // Idling the main looper lets the tab switch commit the fragment, so findFragmentByTag
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("stick").getView();
    }

    /** The ad type: the first type and the first of its second types (公告 / 寻人). */
    static void pickType(MainActivity main, View form) {
        form.findViewById(R.id.ed_select_ad).performClick();
        SelectAdTypeActivity types = AppTestRunner.next(SelectAdTypeActivity.class);
        GridView grid = (GridView) types.findViewById(R.id.gv_adtype);
        AppTestRunner.waitFor("the ad types", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Item 0 is the first ad type. Clicking it refills the same grid with that type's two
        // second types.
        grid.performItemClick(null, 0, 0);
        AppTestRunner.waitFor("the second types", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        types.findViewById(R.id.tv_finished).performClick();
        // answer returns the picker's result to the main activity, which fills the form's type
        // field.
        AppTestRunner.answer(main, types);
    }

    /** The address, from the map at the location fix. */
    static void pickAddress(MainActivity main, View form) {
        form.findViewById(R.id.et_address).performClick();
        LocationActivity location = AppTestRunner.next(LocationActivity.class);
        TextView desc = (TextView) location.findViewById(R.id.tv_location_desc);
        // Confirming waits for a non-empty location description, because an empty one would give
        // an empty address.
        AppTestRunner.waitFor("the address", () -> desc.length() > 0);
        location.findViewById(R.id.tv_sure).performClick();
        AppTestRunner.answer(main, location);
    }

    /** Ad type (first type and one of its second types), the map address, the area list as it is. */
    private static void pickTypeAreaAndAddress(MainActivity main, View form) {
        pickType(main, form);
        assertTrue(((EditText) form.findViewById(R.id.ed_select_ad)).getText().toString().startsWith("公告"));

        pickAddress(main, form);
        // The map pick sets the address text "北京市东城区".
        assertEquals("北京市东城区", ((EditText) form.findViewById(R.id.et_address)).getText().toString());

        form.findViewById(R.id.ed_select_area).performClick();
        AdAreaSelectActivity area = AppTestRunner.next(AdAreaSelectActivity.class);
        // The area list is submitted as it stands, and its default sets the district checked in
        // the first test.
        area.findViewById(R.id.tv_submit).performClick();
        AppTestRunner.answer(main, area);
    }
}
