/*
 * Exercises the app's start-up paths against TestServer: the Application's own start,
 * StartActivity's forwarding, MainActivity's update, location and notification work, and the boot
 * receiver plus background services. The checks read shared preferences through SpUtils, the
 * server's user and ad records, the activities and services Robolectric saw started, and tagged
 * log lines. userId must run before a test reads the current user's server data, because it waits
 * until start-up has written the id. System properties that steer the app are changed around
 * single launches and restored in finally blocks, so later tests see the usual values.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.androidpn.service.PingService;
import com.torsaren.miaoxiaoguanggao.broadCast.ScreenControlAlarmReceiver;
import com.torsaren.miaoxiaoguanggao.service.MyGeTuiService;
import com.torsaren.miaoxiaoguanggao.service.SokectService;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import stubserver.J;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StartupJobsTest {
    /**
     * The Robolectric application under test. The first test calls its onCreate again to rerun
     * start-up under a different manufacturer.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Blocks until start-up has stored a non-empty user id in preferences, then returns that id.
     */
    private String userId() {
        AppTestRunner.waitFor("the user id from initUser", () -> !SpUtils.getString(app, "userid", "").isEmpty());
        return SpUtils.getString(app, "userid", "");
    }

    @Test
    public void applicationStartSyncsTheUserAndSetsUpTheMakersPush() {
        J user = TestServer.get().db.users.get(userId());
        // Start-up is expected to copy the salt and the push setting from the server's user record
        // into preferences.
        assertEquals(user.s("salt"), SpUtils.getString(app, "salt", ""));
        assertEquals(user.s("can_push"), SpUtils.getString(app, "canPush", ""));

        // The manufacturer is read during onCreate, so each value is set first and start-up is
        // then rerun. For HUAWEI the stored marker is h, and notification channel 0 must exist.
        ShadowBuild.setManufacturer("HUAWEI");
        app.onCreate();
        assertEquals("h", SpUtils.getString(app, "manufacturer", ""));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("0"));

        ShadowBuild.setManufacturer("vivo");
        app.onCreate();
        // For vivo, success shows only as a log line with message 0 under tag vivo_status, which
        // can arrive later, so it is polled.
        AppTestRunner.waitFor("vivo push turned on", () -> ShadowLog.getLogsForTag("vivo_status").stream()
                .anyMatch(l -> l.msg.equals("0")));
    }

    @Test
    public void launchStoresVersionsLocationAndInviterThenForwardsTheNoticeToMain() throws Exception {
        J inviter = TestServer.get().addUser("13912000001", "123456");
        // publishAd returns the publishing user, and lastAdOf turns that user's id into the id of
        // the ad just created.
        String adId = lastAdOf(TestServer.publishAd("13912000002", "Launch notice ad", "2").s("user_id"));
        // The share parameters carry the inviter's id, which start-up must store as
        // recommend_user_id. The property is cleared right after the launch.
        System.setProperty("shareinstall.params", "{\"user_id\":\"" + inviter.s("user_id") + "\"}");
        Activity main;
        try {
            // The extras mark a notice tap that should end on the detail of adId, with the id
            // given in the form ad_id|id.
            main = AppLauncher.launch(new Intent(app, StartActivity.class)
                    .putExtra("fromnotice", "todetail").putExtra("message", "ad_id|" + adId));
        } finally {
            System.clearProperty("shareinstall.params");
        }
        assertTrue(main instanceof MainActivity);
        // MainActivity must keep the forwarded notice message, then open AdDetailActivity with the
        // id split out and fromnotice passed along.
        assertEquals("ad_id|" + adId, main.getIntent().getStringExtra("message"));
        assertEquals(inviter.s("user_id"), SpUtils.getString(app, "recommend_user_id", ""));
        assertEquals("110101000", SpUtils.getString(app, "latestadcode", ""));
        assertEquals("116.404", SpUtils.getString(app, "latestlongitude", ""));
        assertEquals("东城区", SpUtils.getString(app, "latestdistrict", ""));
        // The three versions arrive through separate requests, so they are polled together until
        // each equals 1.
        AppTestRunner.waitFor("the type/area/job versions", () -> SpUtils.getInt(app, "newJobVersion", 0) == 1
                && SpUtils.getInt(app, "newAdTypeVersion", 0) == 1 && SpUtils.getInt(app, "newAreaVersion", 0) == 1);
        AppTestRunner.waitFor("the ad detail", () -> shadowOf(app).peekNextStartedActivity() != null);
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        assertEquals(adId, detail.getIntent().getStringExtra("ad_id"));
        assertEquals("todetail", detail.getIntent().getStringExtra("fromnotice"));

        // Removing the fixed latitude makes the second launch's location step fail. The old value
        // is put back in finally so later tests can locate again.
        String latitude = System.getProperty("amap.fix.latitude");
        System.clearProperty("amap.fix.latitude");
        try {
            AppLauncher.launch(new Intent(app, StartActivity.class));
        } finally {
            System.setProperty("amap.fix.latitude", latitude);
        }
        assertEquals("locationFailure", SpUtils.getString(app, "islocation", ""));
    }

    @Test
    public void mainStartOffersTheUpdateUploadsTheLocationAndAsksOnceForNotifications() throws Exception {
        // Storage and install permissions let the update download and the installer start.
        // Notifications start disabled, which gives MainActivity a reason to show its prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String userId = userId();
        byte[] apk = "new version".getBytes("UTF-8");
        // The server offers version 2 with a description and apk bytes. The offer is withdrawn in
        // finally so other tests see no update.
        TestServer.get().offerUpdate(2, "Faster start", apk);
        try {
            AppLauncher.launch(new Intent(app, StartActivity.class));
            AppTestRunner.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Faster start", ((TextView) update.findViewById(R.id.tv_description)).getText().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestRunner.waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            TestServer.get().offerUpdate(null, null, null);
        }
        // The installer intent must point, through the app's FileProvider authority, at xgg.apk.
        // The file on external storage must hold exactly the offered bytes.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.torsaren.miaoxiaoguanggao.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/xgg.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "xgg.apk").toPath()));

        J user = TestServer.get().db.users.get(userId);
        // The location upload shows on the server's user record: the district is set and the
        // longitude is 116.404 within 1e-9.
        AppTestRunner.waitFor("the uploaded location", () -> "110101000".equals(user.s("district")));
        assertEquals(116.404, (Double) user.get("lon"), 1e-9);

        AppTestRunner.waitFor("the push client id", () -> !app.getSharedPreferences("client_preferences", 0)
                .getString("XMPP_USERNAME", "").isEmpty());
        // Each buildActivity setup runs a full MainActivity start. The first shows the
        // notification prompt, and its positive button opens this app's notification settings.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启通知提示", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // A second start must not show a new prompt, so the latest dialog is still the first one.
        // No login-expired toast may have appeared during the whole flow.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowToast.showedToast("登录已失效，请重新登录"));
    }

    @Test
    public void bootWakesGetuiAndTheOtherReceiversAndServicesDoWhatTheirCodeDoes() throws Exception {
        String userId = userId();
        // The boot broadcast is expected to start MyGeTuiService. Its client id is stored under
        // XMPP_USERNAME and then bound on the server as the user's username.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestRunner.waitFor("the Getui client id", () -> !app.getSharedPreferences("client_preferences", 0)
                .getString("XMPP_USERNAME", "").isEmpty());
        String clientId = app.getSharedPreferences("client_preferences", 0).getString("XMPP_USERNAME", "");
        J user = TestServer.get().db.users.get(userId);
        AppTestRunner.waitFor("the client id bound", () -> clientId.equals(user.s("username")));
        assertEquals(MyGeTuiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // Exactly one receiver handles the WeChat refresh action, and handling it logs one
        // register failure under the WeChat SDK tag. The alarm receiver's broadcast is checked
        // through its log line jjj under tag haha.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(refresh, 0).size());
        app.sendBroadcast(refresh);
        app.sendBroadcast(new Intent(app, ScreenControlAlarmReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("haha").stream().anyMatch(l -> l.msg.equals("jjj")));
        assertEquals(1, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.startsWith("register app failed")).count());

        // PingService only has to get through create and one start without throwing.
        Robolectric.buildService(PingService.class).create().startCommand(0, 1);
        // A loopback server socket on a system-chosen port, with backlog 1, receives the service's
        // connection, and socketPort tells SokectService where to connect. The 10 second timeouts
        // turn a missing connection or line into a failure instead of a hang.
        try (ServerSocket lan = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            lan.setSoTimeout(10000);
            System.setProperty("socketPort", String.valueOf(lan.getLocalPort()));
            ServiceController<SokectService> socketService = Robolectric.buildService(SokectService.class).create().startCommand(0, 1);
            try (Socket client = lan.accept()) {
                client.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                assertEquals("hello", in.readLine());
                // a second start keeps the one connection, and the service's end closes it
                socketService.startCommand(0, 2);
                assertEquals("hello", in.readLine());
                socketService.destroy();
                String line;
                // Hello lines sent before destroy took effect are skipped. The first line that is
                // not hello must be null, which means the service closed the stream.
                while ("hello".equals(line = in.readLine())) {
                    // a hello sent before the end
                }
                assertNull(line);
            }
        } finally {
            System.clearProperty("socketPort");
        }
    }

    /** The id of the newest ad of a user, as the server holds it. */
    private static String lastAdOf(String userId) {
        // Scans every ad and keeps the last match in the map's iteration order. It returns null
        // when the user has no ad.
        String id = null;
        for (J ad : TestServer.get().db.ads.values()) {
            if (ad.is("user_id", userId)) {
                id = ad.s("ad_id");
            }
        }
        return id;
    }
}
