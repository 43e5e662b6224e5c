/*
 * Checks how the app registers with each phone maker's push channel and routes push messages and
 * notice taps to screens. Each channel is driven the way its platform delivers: GeTui through its
 * intent service, Xiaomi through a broadcast, Huawei through a deep-link activity, and OPPO
 * through a service and a relay activity. Payloads are kind|value strings, and the ads they name
 * are created by real HTTP posts to TestServer in Ads. A faked task list decides whether the app
 * counts as running. With MainActivity on top, messages open their screens directly; otherwise
 * StartActivity is started with the notice and routes it once it is launched.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyNoticeActivity;
import com.torsaren.miaoxiaoguanggao.activity.HWPushTranslateActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.OppoPushTranslateActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.service.MyGeTuiService;
import com.torsaren.miaoxiaoguanggao.service.PushMessageService;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenRegistersPushByMakerAndEachCallbackBindsTheClientId() {
        // The user id written at startup names the server user that every client id is bound to.
        AppTestRunner.waitFor("the user id", () -> !SpUtils.getString(app, "userid", "").isEmpty());
        J user = TestServer.get().db.users.get(SpUtils.getString(app, "userid", ""));
        Set<String> ids = new HashSet<>();
        // Each row pairs a manufacturer with the devicetype the server should record for it.
        String[][] makers = {{"Xiaomi", "m"}, {"HUAWEI", "a"}, {"OPPO", "o"}, {"vivo", "a"}};
        for (String[] maker : makers) {
            // Clearing the stored client id and manufacturer before each round makes the new
            // MainActivity register afresh.
            app.getSharedPreferences("client_preferences", 0).edit().clear().commit();
            SpUtils.reMove(app, "manufacturer");
            ShadowBuild.setManufacturer(maker[0]);
            Robolectric.buildActivity(MainActivity.class).setup();
            // A new MainActivity is built for each maker, and its client id shows up in
            // client_preferences.
            AppTestRunner.waitFor(maker[0] + " client id", () -> !clientId().isEmpty());
            String id = clientId();
            // Set.add returns false on a repeat, so each maker has to produce an id not seen
            // before.
            assertTrue(maker[0], ids.add(id));
            // Binding stores the id as the server user's username; the wait polls that record
            // until it matches.
            AppTestRunner.waitFor(maker[0] + " id bound on the server", () -> id.equals(user.s("username")));
            assertEquals(maker[1], user.s("devicetype"));
        }
    }

    @Test
    public void pushesAndClicksRouteToTheirScreensWhileTheAppRuns() throws Exception {
        Ads ads = new Ads("13912200001");
        // A fake task with MainActivity as both base and top makes the app look open in the
        // foreground.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        // GeTui delivers the payload as bytes; an ad_id naming the image ad opens its detail
        // screen with the ad's title.
        getui("ad_id|" + ads.image);
        assertEquals("Fresh bread", opened(AdDetailActivity.class).getIntent().getStringExtra("title"));

        // The finished campaign was published at 0.5 for one recipient, and its refund notice
        // shows 0.5 returned.
        xiaomiClick("pushfinished|" + ads.pushed);
        BackMoneyNoticeActivity notice = opened(BackMoneyNoticeActivity.class);
        assertEquals("退回费用:0.5元", text(notice, R.id.tv_back_money));

        // The refusal text is the ad title followed by the reason that was set on the server.
        huaweiClick("auditFailure|" + ads.refused);
        assertEquals("Refused ad审核失败原因：图片不清晰", text(opened(RefuseAdActivity.class), R.id.tv_desc));

        // OPPO's service gets type 4103 and the payload in content; the route passes through
        // OppoPushTranslateActivity before the video screen opens.
        Robolectric.buildService(PushMessageService.class, new Intent().putExtra("type", 4103)
                .putExtra("content", "ad_id|" + ads.video)).create().startCommand(0, 1);
        opened(OppoPushTranslateActivity.class);
        assertEquals(ads.video, opened(VideoActivity.class).getIntent().getStringExtra("ad_id"));

        // The relay activity can also be opened directly, and offline|1 sends the user to the
        // login screen.
        Robolectric.buildActivity(OppoPushTranslateActivity.class, new Intent().putExtra("message", "offline|1")).setup();
        opened(LoginActivity.class);

        // With the main screen closed, the notice opens with its record above a new main screen.
        task.baseActivity = task.topActivity = new ComponentName(app, StartActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        getui("pushfinished|" + ads.pushed);
        assertEquals("Push ad", text(opened(BackMoneyNoticeActivity.class), R.id.tv_ad_title));
        // The notice opens first, then a fresh MainActivity is started after it, and nothing else
        // is started.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushesWhileTheAppIsNotRunningStartItAndMainRoutesThem() throws Exception {
        // No task list is set here, so every push hands off to the launcher screen.
        Ads ads = new Ads("13912200002");
        // Each message is followed by launchFromNotice, which launches StartActivity from the
        // handed-off intent so that it routes the notice.
        getui("offline|1");
        launchFromNotice();
        opened(LoginActivity.class);

        xiaomiClick("pushfinished|" + ads.pushed);
        launchFromNotice();
        assertEquals("Push ad", text(opened(BackMoneyNoticeActivity.class), R.id.tv_ad_title));

        huaweiClick("ad_id|" + ads.video);
        launchFromNotice();
        assertEquals(ads.video, opened(VideoActivity.class).getIntent().getStringExtra("ad_id"));

        getui("auditFailure|" + ads.refused);
        launchFromNotice();
        assertEquals("Refused ad审核失败原因：图片不清晰", text(opened(RefuseAdActivity.class), R.id.tv_desc));
    }

    /** Ads on the server: an image ad, a video ad, a refused ad and a finished push campaign. */
    private static class Ads {
        final String image;
        final String video;
        final String refused;
        final String pushed;

        /**
         * Each instance signs up its own owner, so different tests don't share ads.
         */
        Ads(String ownerPhone) throws IOException {
            J owner = TestServer.get().addUser(ownerPhone, "123456");
            String[] auth = {"user_id", owner.s("user_id"), "token", owner.s("token")};
            image = publish("/ad/stickAd.do", auth, "title", "Fresh bread", "content", "Baked today");
            video = publish("/ad/stickAdFileVideo.do", auth, "title", "Video ad", "content", "Watch it");
            refused = publish("/ad/stickAd.do", auth, "title", "Refused ad", "content", "Blurry");
            // Marks the third ad as refused with a reason, which the audit-failure screen shows.
            TestServer.get().db.ads.get(refused).with("status", 0).with("refuse_desc", "图片不清晰");
            // The push ad is published with ispush 1, status 2, price 0.5 and number 1.
            pushed = publish("/ad/stickAd.do", auth, "title", "Push ad", "content", "For you", "ispush", "1",
                    "status", "2", "price", "0.5", "number", "1");
            // Payments are switched on only for this Alipay post; the finally block switches them
            // off even if the post throws, so the setting does not leak into later steps.
            TestServer.get().setPaymentsSucceed(true);
            try {
                post("/pay/doPayByAliPay.do", "user_id", owner.s("user_id"), "ad_id", pushed);
            } finally {
                TestServer.get().setPaymentsSucceed(false);
            }
            // Ends the paid push campaign, which the pushfinished messages refer to.
            TestServer.get().expirePush(pushed);
        }

        /**
         * Auth pairs come first, then the ad's fields; the ad_id inside the response's data object
         * is the new ad's id.
         */
        private static String publish(String path, String[] auth, String... fields) throws IOException {
            String[] all = new String[auth.length + fields.length];
            System.arraycopy(auth, 0, all, 0, auth.length);
            System.arraycopy(fields, 0, all, auth.length, fields.length);
            return (String) ((Map<?, ?>) new Gson().fromJson(post(path, all), Map.class).get("data")).get("ad_id");
        }
    }

    /** Posts a form (with a video and its cover for video ads) to the server as the app would. */
    private static String post(String path, String... fields) throws IOException {
        // fields alternates names and values; an odd count would index past the end of the array.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        // Video endpoints also get a video and a poster as file parts, each 64 zero bytes.
        if (path.endsWith("Video.do")) {
            body.addFormDataPart("video", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[64]));
            body.addFormDataPart("poster", "p.png", RequestBody.create(MediaType.parse("image/png"), new byte[64]));
        }
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(body.build()).build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    private String clientId() {
        // This stays an empty string until a client id is stored, which the waits rely on.
        return app.getSharedPreferences("client_preferences", 0).getString("XMPP_USERNAME", "");
    }

    private void getui(String payload) {
        // Runs the GeTui intent service directly on this thread, with the payload passed as bytes.
        Robolectric.buildIntentService(MyGeTuiService.class, new Intent().putExtra("payload", payload.getBytes()))
                .create().handleIntent();
    }

    private void xiaomiClick(String content) {
        // Setting the package keeps the broadcast inside the app; clicked marks it as a tap on a
        // notice.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", content).putExtra("clicked", true));
    }

    private void huaweiClick(String payload) {
        // The payload is URL-encoded into the ad_id query of the app's push URI, since it contains
        // a |.
        Robolectric.buildActivity(HWPushTranslateActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("miaoxiaoguanggao://push?ad_id=" + Uri.encode(payload)))).setup();
    }

    /** The entry handed the notice to the launcher screen: start the app from it. */
    private void launchFromNotice() {
        // The launcher intent must carry fromnotice todetail, and launching it must leave the
        // launched screen open rather than finishing.
        AppTestRunner.waitFor("the launcher", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("todetail", launch.getStringExtra("fromnotice"));
        assertFalse(AppLauncher.launch(launch).isFinishing());
    }

    private <T extends Activity> T opened(Class<T> type) {
        // Waits until some activity has been started, then AppTestRunner.next takes it as the
        // expected type.
        AppTestRunner.waitFor(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        return AppTestRunner.next(type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
