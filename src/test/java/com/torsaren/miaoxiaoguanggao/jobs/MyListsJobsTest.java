/*
 * Robolectric tests for the list screens reached from the main screen's "me" tab: published ads,
 * collected ads, followed stores, interested users, invitees with their share code, and the
 * rewarded-ads and map screens. Each test first seeds the stub server, either through post(),
 * which calls its HTTP API as another client would, or by editing TestServer's db maps directly.
 * Only then does it open the screen, because the screens load their lists as they open. A screen
 * is opened through me() and openFromMe, or through openByIntent. The test then waits for the
 * adapter to reach an exact row count with waitForRows, and taps rows and buttons through rowView.
 * Finally it asserts on views, toasts, started intents and the server's stored data.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.IntentUserActivity;
import com.torsaren.miaoxiaoguanggao.activity.IntentUserAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyAwardAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyCollectionActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyConcernActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.MyPublishActivity;
import com.torsaren.miaoxiaoguanggao.activity.OppoPushTranslateActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayActivity;
import com.torsaren.miaoxiaoguanggao.activity.RecommendUserActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.ShareCodeActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.TanleiActivity;
import com.torsaren.miaoxiaoguanggao.activity.WaitforCheckActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MyListsJobsTest {

    @Test
    public void myPublishedAdsPayReviewRefusedDeleteAndTop() throws Exception {
        J me = signedIn("13916000001");
        // post returns the reply's "data" object as a J when it is a map, so s("ad_id") reads the
        // new ad's id straight from it.
        String a = post("/ad/stickAd.do", me, "title", "Old sofa", "content", "Old sofa text", "type", "2", "status", "1", "ispush", "0").s("ad_id");
        post("/ad/stickAd.do", me, "title", "Lost cat", "content", "Lost cat text", "type", "2", "status", "1", "ispush", "0").s("ad_id");
        String checking = post("/ad/stickAd.do", me, "title", "Checking", "content", "Checking text", "type", "2", "status", "2", "ispush", "1",
                "number", "0", "price", "0.5").s("ad_id");
        String refused = post("/ad/stickAd.do", me, "title", "Refused", "content", "Refused text", "type", "2", "status", "1", "ispush", "0").s("ad_id");
        // Both users are placed in district 440305000, the same district the flyer below is posted
        // with; this happens before that flyer is created.
        for (String phone : new String[]{"13916000002", "13916000003"}) {
            TestServer.get().addUser(phone, "123456").put("district", "440305000");
        }
        String unpaid = post("/ad/stickAd.do", me, "title", "Flyer", "content", "Flyer text", "type", "2", "status", "2", "ispush", "1",
                "number", "5", "price", "1.5", "district", "440305000").s("ad_id");
        // Writing into the server's db skips the pay step, so this ad reads as paid when the
        // screen loads it.
        TestServer.get().db.ads.get(checking).put("ispayed", 1);
        // Status 0 with a refuse_desc makes this row open RefuseAdActivity, whose text joins the
        // title and the reason: "Refused审核失败原因：blurry".
        TestServer.get().db.ads.get(refused).with("status", 0).with("photos", "a.png").put("refuse_desc", "blurry");

        MyPublishActivity screen = openFromMe(R.id.ll_my_publish, MyPublishActivity.class);
        ListView list = screen.findViewById(R.id.lv_ad_list);
        // The rows come in reverse order of posting: unpaid, refused, checking, "Lost cat", "Old
        // sofa". The row indexes below rely on this order.
        waitForRows(list, 5);
        assertEquals(unpaid, adId(list, 0));

        // Row 0 is the unpaid flyer; its pay button opens PayActivity, where a total of 3.0 is
        // expected.
        rowView(list, 0).findViewById(R.id.tv_payed2).performClick();
        PayActivity pay = AppTestRunner.next(PayActivity.class);
        assertEquals("总费用：3.0元", ((TextView) pay.findViewById(R.id.tv_total_money)).getText().toString());
        rowView(list, 1).findViewById(R.id.tv_payed).performClick();
        assertEquals("Refused审核失败原因：blurry", ((TextView) AppTestRunner.next(RefuseAdActivity.class).findViewById(R.id.tv_desc)).getText().toString());
        // Row 2 is "checking", which was marked paid above, so the same button opens the
        // waiting-for-review screen instead of paying.
        rowView(list, 2).findViewById(R.id.tv_payed2).performClick();
        AppTestRunner.next(WaitforCheckActivity.class);

        // In manager mode, item clicks select rows rather than open them, so the two clicks below
        // mark "refused" and "checking".
        screen.findViewById(R.id.tv_manager).performClick();
        list.performItemClick(rowView(list, 1), 1, 1);
        list.performItemClick(rowView(list, 2), 2, 2);
        screen.findViewById(R.id.tv_cancel_concern).performClick();
        // The delete only goes through after the dialog's confirm button is tapped.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();
        // Five rows minus the two selected ones leaves 3.
        AppTestRunner.waitFor("deleted", () -> list.getAdapter().getCount() == 3);
        assertTrue(!TestServer.get().db.ads.containsKey(refused) && !TestServer.get().db.ads.containsKey(checking));

        // After the deletion the rows are unpaid, "Lost cat", "Old sofa". Row 2 is therefore ad a,
        // which the push-to-top button moves to row 0.
        list.performItemClick(rowView(list, 2), 2, 2);
        screen.findViewById(R.id.tv_push_top).performClick();
        AppTestRunner.waitFor("moved to the top", () -> a.equals(adId(list, 0)));
        assertEquals("置顶成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCollectionsListRemoveSeveralMoveOneToTheTopAndOpenIt() throws Exception {
        J other = TestServer.get().addUser("13916000011", "123456");
        J me = signedIn("13916000012");
        List<String> ids = new ArrayList<>();
        // Each ad is posted by the other user and collected by me. Inserting at index 0 leaves ids
        // in reverse order: "Old sofa", "Room to let", "Fresh eggs", "Piano lessons".
        for (String title : new String[]{"Piano lessons", "Fresh eggs", "Room to let", "Old sofa"}) {
            String id = post("/ad/stickAd.do", other, "title", title, "content", title + " text", "type", "2").s("ad_id");
            post("/ad/collectAd.do", me, "ad_id", id);
            ids.add(0, id);
        }

        Activity main = me();
        MyCollectionActivity screen;
        ListView list;
        // a scroll that comes to rest while the first page is on its way asks for no page of its own
        synchronized (TestServer.get().db) {
            main.findViewById(R.id.ll_my_collection).performClick();
            screen = AppTestRunner.next(MyCollectionActivity.class);
            list = screen.findViewById(R.id.lv_ad_list);
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitForRows(list, 4);
        screen.findViewById(R.id.tv_manager).performClick();
        // Rows 0 and 2 are "Old sofa" and "Fresh eggs"; removing them leaves "Room to let" and
        // "Piano lessons".
        list.performItemClick(rowView(list, 0), 0, 0);
        list.performItemClick(rowView(list, 2), 2, 2);
        screen.findViewById(R.id.tv_cancel_concern).performClick();
        AppTestRunner.waitFor("removed", () -> list.getAdapter().getCount() == 2);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // The removal is checked on the server too. Here the reply's data is a list, so post
        // returns the whole reply.
        assertEquals(2, ((List<?>) post("/user/getMyCollection.do", me).get("data")).size());

        // Row 1 is "Piano lessons", which push-to-top moves to row 0.
        list.performItemClick(rowView(list, 1), 1, 1);
        screen.findViewById(R.id.tv_push_top).performClick();
        AppTestRunner.waitFor("moved to the top", () -> "Piano lessons".contentEquals(
                ((TextView) rowView(list, 0).findViewById(R.id.tv_ad_title2)).getText()));
        // Manager mode is still on, so this click selects "Piano lessons" for removal, leaving
        // only "Room to let".
        list.performItemClick(rowView(list, 0), 0, 0);
        screen.findViewById(R.id.tv_cancel_concern).performClick();
        AppTestRunner.waitFor("removed", () -> list.getAdapter().getCount() == 1);

        // Tapping manager again ends selection mode, so the next item click opens the ad's detail
        // screen.
        screen.findViewById(R.id.tv_manager).performClick();
        list.performItemClick(rowView(list, 0), 0, 0);
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        // ids.get(1) is the id of "Room to let", the one ad left.
        assertEquals(ids.get(1), detail.getIntent().getStringExtra("ad_id"));
        assertEquals("Room to let", detail.getIntent().getStringExtra("title"));
    }

    @Test
    public void followedStoresUnfollowSeveralAndOpenOne() throws Exception {
        J me = signedIn("13916000021");
        String[] names = {"Bakery", "Barber", "Bikes"};
        for (int i = 0; i < names.length; i++) {
            // The owners' phones run 13916000022 to 13916000024. Each owner's user_id doubles as
            // its store_id in both calls below.
            J owner = TestServer.get().addUser("1391600002" + (2 + i), "123456");
            post("/store/updateStoreNoMedia.do", owner, "store_id", owner.s("user_id"), "name", names[i]);
            post("/concern/concernStore.do", me, "store_id", owner.s("user_id"));
        }

        MyConcernActivity screen = openFromMe(R.id.ll_my_concern, MyConcernActivity.class);
        ListView list = screen.findViewById(R.id.lv_concerns);
        waitForRows(list, 3);
        // The store followed last comes first, giving the row order Bikes, Barber, Bakery.
        assertEquals("Bikes", ((TextView) rowView(list, 0).findViewById(R.id.tv_store_name)).getText().toString());
        screen.findViewById(R.id.tv_manager).performClick();
        // Bikes and Barber are selected; unfollowing them leaves only Bakery.
        list.performItemClick(rowView(list, 0), 0, 0);
        list.performItemClick(rowView(list, 1), 1, 1);
        screen.findViewById(R.id.tv_cancel_concern).performClick();
        AppTestRunner.waitFor("unfollowed", () -> list.getAdapter().getCount() == 1);
        assertEquals(1, ((List<?>) post("/user/getMyConcern.do", me).get("data")).size());

        screen.findViewById(R.id.tv_manager).performClick();
        list.performItemClick(rowView(list, 0), 0, 0);
        MyOcupationActivity2 store = AppTestRunner.next(MyOcupationActivity2.class);
        TextView name = store.findViewById(R.id.tv_store_name);
        // The store screen loads the name after it opens, so the test waits for it rather than
        // asserting at once.
        AppTestRunner.waitFor("the store", () -> "Bakery".contentEquals(name.getText()));
    }

    @Test
    public void interestedUsersOfMyAdsAndDialOne() throws Exception {
        J me = signedIn("13916000031");
        String ad = post("/ad/stickAd.do", me, "title", "Yoga class", "content", "Yoga class text", "type", "2",
                "has_intent_user", "1").s("ad_id");
        // This second ad also has has_intent_user set but gets no sign-up, so both ads are listed.
        post("/ad/stickAd.do", me, "title", "No sign-ups", "content", "none", "type", "2", "has_intent_user", "1");
        J fan = TestServer.get().addUser("13916000032", "123456");
        post("/ad/saveIntentUser.do", fan, "ad_id", ad, "intent_user_id", fan.s("user_id"), "nickname", "Lily",
                "phone", "13916000032");

        IntentUserAdActivity ads = openFromMe(R.id.ll_intent_user, IntentUserAdActivity.class);
        ListView adList = ads.findViewById(R.id.lv_ad_list);
        // With the newer ad first, row 1 is "Yoga class".
        waitForRows(adList, 2);
        adList.performItemClick(rowView(adList, 1), 1, 1);
        IntentUserActivity people = AppTestRunner.next(IntentUserActivity.class);
        assertEquals(ad, people.getIntent().getStringExtra("ad_id"));
        ListView list = people.findViewById(R.id.lv_ad_list);
        waitForRows(list, 1);
        TextView phone = rowView(list, 0).findViewById(R.id.tv_phone);
        assertEquals("Lily", ((TextView) rowView(list, 0).findViewById(R.id.tv_nickname)).getText().toString());
        // Tapping the phone number must start an ACTION_VIEW intent with a tel: URI built from the
        // stored phone.
        phone.performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:13916000032", dial.getDataString());
    }

    @Test
    public void inviteesTheirCountWeChatShareAndTheQrCode() throws Exception {
        J me = signedIn("13916000041");
        // Both users name me as their recommend_user_id, which the screen shows as the count
        // "(2)".
        TestServer.get().addUser("13916000042", "123456").put("recommend_user_id", me.s("user_id"));
        TestServer.get().addUser("13916000043", "123456").put("recommend_user_id", me.s("user_id"));

        RecommendUserActivity screen = openFromMe(R.id.ll_recommend_user, RecommendUserActivity.class);
        ListView list = screen.findViewById(R.id.lv_ad_list);
        waitForRows(list, 2);
        TextView count = screen.findViewById(R.id.tv_recommend_count);
        AppTestRunner.waitFor("the count", () -> "(2)".contentEquals(count.getText()));
        screen.findViewById(R.id.tv_share).performClick();
        // The test environment has no WeChat client, so the WeChat share only shows this toast.
        screen.findViewById(R.id.rl_weixin).performClick();
        assertEquals("请检查当前设备是否安装了微信客户端", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.rl_face).performClick();
        ShareCodeActivity code = AppTestRunner.next(ShareCodeActivity.class);
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) code.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied into an int array for ZXing's RGBLuminanceSource.
        // PURE_BARCODE tells the reader that the image holds only the code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        com.google.zxing.Result text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        // The QR code must encode the download page URL, carrying my user_id as the query value.
        assertEquals(ConstantValue.domainName + "/mobile/download_android.jsp?user_id=" + me.s("user_id"), text.getText());
    }

    @Test
    public void rewardedPushAdsAndTheAdsMapOpenByTheirIntents() throws Exception {
        J me = signedIn("13916000051");
        J shop = TestServer.get().addUser("13916000052", "123456");
        String flyer = post("/ad/stickAd.do", shop, "title", "Noodle bar", "content", "Noodle bar text", "type", "2",
                "ispush", "1", "number", "1", "price", "0.8", "lon", "116.405", "lat", "39.916").s("ad_id");
        J ad = TestServer.get().db.ads.get(flyer);
        // A recipients map keyed by user_id, with accept "0", makes me a recipient of this push
        // ad.
        java.util.Map<String, J> recipients = new java.util.LinkedHashMap<>();
        recipients.put(me.s("user_id"), new J().with("accept", "0"));
        ad.with("_recipients", recipients).with("status", 1).with("ispayed", 1).put("_pushStart", System.currentTimeMillis());
        // Accepting the push is what puts the 0.8 reward into my rewards list.
        post("/acceptpush/acceptPushAd.do", me, "ad_id", flyer);
        // The app is started through StartActivity before the two screens are opened by intent.
        AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));

        MyAwardAdActivity award = openByIntent(MyAwardAdActivity.class);
        ListView list = award.findViewById(R.id.lv_ad_list);
        // Exactly two adapter items are expected, and row 1 carries the accepted ad.
        AppTestRunner.waitFor("my rewards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The total equals the price of the single accepted ad, 0.8.
        assertEquals("0.8", ((TextView) list.findViewById(R.id.tv_award_total)).getText().toString());
        assertEquals("￥:0.8", ((TextView) rowView(list, 1).findViewById(R.id.tv_price2)).getText().toString());

        TanleiActivity map = openByIntent(TanleiActivity.class);
        // The map view is looked up as the first child of the container.
        com.amap.api.maps.MapView mapView = (com.amap.api.maps.MapView) ((android.view.ViewGroup) map.findViewById(R.id.fl_map_container)).getChildAt(0);
        com.amap.api.maps.AMap aMap = mapView.getMap();
        // The wait ends once some overlay that is not removed holds an item whose customer id is
        // the flyer's id.
        AppTestRunner.waitFor("the ads around", () -> aMap.getMultiPointOverlays().stream().anyMatch(o -> !o.isRemoved()
                && o.getItems().stream().anyMatch(i -> flyer.equals(i.getCustomerId()))));
        // Without a layout the map has no size, and the projection below could not map a
        // coordinate to a screen point.
        layout(mapView);
        // These are the same lat 39.916 and lon 116.405 the flyer was posted with, so the point
        // lands on its marker.
        android.graphics.Point p = aMap.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(39.916, 116.405));
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the map.
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
        // the point opens the ad as a notice does: fetched by its id, into the detail screen
        AppTestRunner.next(OppoPushTranslateActivity.class);
        // OppoPushTranslateActivity starts the detail screen only after it has fetched the ad,
        // hence the wait for a next started activity.
        AppTestRunner.waitFor("the ad", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        assertEquals(flyer, detail.getIntent().getStringExtra("ad_id"));
        assertEquals("Noodle bar", detail.getIntent().getStringExtra("title"));
    }

    // ---- shared steps -----------------------------------------------------------------------

    private static J signedIn(String phone) {
        // Every test user has the password "123456"; signIn makes the app run as this user.
        J user = TestServer.get().addUser(phone, "123456");
        AppTestRunner.signIn(user);
        return user;
    }

    /** Starts the app, opens the Me tab, taps the row and opens the screen it starts. */
    private static <T extends Activity> T openFromMe(int row, Class<T> type) {
        me().findViewById(row).performClick();
        return AppTestRunner.next(type);
    }

    /** The main screen on its "me" tab. */
    private static Activity me() {
        Activity main = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // The main looper is idled after the tab tap so the "me" tab's views exist before a row is
        // looked up.
        main.findViewById(R.id.rl_me).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** Nothing in the app starts these screens: they open by their intent, as the manifest declares them. */
    private static <T extends Activity> T openByIntent(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // This fails the test if the manifest does not declare the activity, because
        // resolveActivity then finds nothing.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // setup() takes the activity through create, start and resume, so its views and loads run
        // as on a real launch.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitForRows(ListView list, int rows) {
        // The count must match exactly, so extra or duplicate rows fail the wait rather than pass
        // it.
        AppTestRunner.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        // A ListView has no child views until it is laid out, and rowView needs them.
        layout(list);
    }

    private static void layout(View v) {
        // An exact 720×2560 size is used for every laid-out view here, both lists and the map.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 2560);
    }

    private static String adId(ListView list, int position) {
        // The cast holds only for ad lists whose adapter items are AdResult.Ad.
        return ((AdResult.Ad) list.getAdapter().getItem(position)).ad_id;
    }

    private static View rowView(ListView list, int position) {
        layout(list);
        // getChildAt indexes only the rows on screen, so the position is offset by the first
        // visible one. It returns null if the row is out of view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Calls the server stand-in's API as another client would; answers the reply. */
    private static J post(String path, J user, String... fields) throws IOException {
        // Every call carries the user's user_id and token, ahead of the caller's fields.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user.s("user_id")).addFormDataPart("token", user.s("token"));
        // The fields are read as name/value pairs, so an odd count throws on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(body.build()).build();
        // try-with-resources closes the response, and with it the body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            J reply = new com.google.gson.Gson().fromJson(response.body().string(), J.class);
            // When "data" is a map, its entries are copied into a fresh J so callers can use s().
            // Any other reply, such as one whose "data" is a list, is returned whole.
            J data = reply.get("data") instanceof java.util.Map ? new J() : null;
            if (data != null) {
                data.putAll((java.util.Map<String, Object>) reply.get("data"));
                return data;
            }
            return reply;
        }
    }
}
