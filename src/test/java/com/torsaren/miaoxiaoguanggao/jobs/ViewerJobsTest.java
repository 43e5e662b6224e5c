/*
 * Tests the screens that show images, maps and web pages. These are the photo gallery opened from
 * an ad, single-image viewers, the map pickers that fill the stick and push forms, and the web
 * views for the agreement and the web ad page. Sign-in, ad publishing and form posting come from
 * AdDetailJobsTest and HomeJobsTest. The helpers here build PNG bodies, read an image's scale, and
 * synthesise taps, swipes and map drags as MotionEvents. Where a parent's result is delivered by
 * hand with receiveResult, the started intent is peeked before AppTestRunner.next takes the child.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Polyline;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectMethodActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivityVideo;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailReplysActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdMapSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyHistoryActivity;
import com.torsaren.miaoxiaoguanggao.activity.CheckImageByOneActivity;
import com.torsaren.miaoxiaoguanggao.activity.CheckImagesActivity;
import com.torsaren.miaoxiaoguanggao.activity.ImageShowActivity;
import com.torsaren.miaoxiaoguanggao.activity.LocationActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.MapActivity;
import com.torsaren.miaoxiaoguanggao.activity.ProtocolActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingActivity;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.touchgallery.GalleryViewPager;
import com.torsaren.miaoxiaoguanggao.touchgallery.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubserver.J;

import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.commentRow;
import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.comment;
import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.form;
import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.post;
import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.publishTextAd;
import static com.torsaren.miaoxiaoguanggao.jobs.AdDetailJobsTest.viewer;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.currentList;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.pull;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.tapRow;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.touch;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.waitForTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ViewerJobsTest {

    @Test
    public void adImagesOpenInTheGalleryWhichPagesZoomsAndClosesOnATap() throws Exception {
        MainActivity main = viewer("13902200401");
        J owner = TestServer.get().addUser("13902200402", "123456");
        // The two images are 80x60 and 60x80, so the first photo can later be recognised by its
        // intrinsic width of 80.
        post("/ad/stickAdFile.do", form(owner, "Two photos v4", "5")
                .addFormDataPart("content", "A|ggxm|xggimagedxc|ggxm|B|ggxm|xggimagedxc|ggxm|C")
                .addFormDataPart("file", "one.png", png(80, 60)).addFormDataPart("file", "two.png", png(60, 80)).build());
        ListView list = currentList(main);
        pull(list);
        waitForTitle(list, "Two photos v4");
        tapRow(list, "Two photos v4");
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);
        // Row 4 of the comment list must hold an image before it is tapped.
        assertTrue(((Comment2) rows.getAdapter().getItem(4)).image != null);
        rows.performItemClick(null, 4, 4); // the second photo

        CheckImagesActivity gallery = AppTestRunner.next(CheckImagesActivity.class);
        TextView index = (TextView) gallery.findViewById(R.id.tv_image_index);
        // The gallery opens on the photo that was tapped.
        assertEquals("2/2", index.getText().toString());
        GalleryViewPager pager = (GalleryViewPager) gallery.findViewById(R.id.gallery_view_pager);
        // The finger moves from x 20 to x 300, a rightward drag that pages back to the first
        // photo.
        swipe(pager, 20, 300);
        assertEquals("1/2", index.getText().toString());
        // The page index updates at once, but the photo decodes later, so the test waits for a
        // drawable 80 px wide.
        AppTestRunner.waitFor("the first photo", () -> pager.currentImageView != null && pager.currentImageView.getDrawable() != null
                && pager.currentImageView.getDrawable().getIntrinsicWidth() == 80);

        // a double tap zooms the photo to twice its fitted size
        TouchImageView photo = pager.currentImageView;
        // scale reads the x scale of the image matrix; two taps in a row count as a double tap.
        float fitted = scale(photo);
        tap(photo);
        tap(photo);
        assertEquals(2 * fitted, scale(photo), 0.001);
        // a single tap closes the gallery
        tap(photo);
        // A single tap closes the gallery only after the looper runs, so a second of idle time
        // lets that delayed handling happen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void singleImageScreensShowTheImageAndCloseOnATap() throws Exception {
        MainActivity main = viewer("13902200411");
        String userId = AdDetailJobsTest.userId(main);
        // The order and its refund record are added together while the database object is locked.
        synchronized (TestServer.get().db) {
            TestServer.get().db.orders.put("v4order", new J().with("goods_order_id", "v4order").with("buyer_user_id", userId));
            // photos is a comma-separated list of two paths, so clicking grid item 1 selects
            // upload/refund/b.png.
            TestServer.get().db.refundHistory.add(new J().with("goods_order_id", "v4order").with("name", "Buyer")
                    .with("type", "0").with("state", "0").with("back_reason", "broken").with("created_time", "1")
                    .with("photos", "upload/refund/a.png,upload/refund/b.png"));
        }
        // The history screen needs only the order's id, so Gson builds the order from a one-field
        // JSON. It travels as goods_order inside a Bundle under goods_order_bundle.
        GoodsOrderResult.GoodsOrder order = new Gson().fromJson("{\"goods_order_id\":\"v4order\"}", GoodsOrderResult.GoodsOrder.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("goods_order", order);
        BackMoneyHistoryActivity history = Robolectric.buildActivity(BackMoneyHistoryActivity.class,
                new Intent(main, BackMoneyHistoryActivity.class).putExtra("goods_order_bundle", bundle)).setup().get();
        ListView historyList = (ListView) history.findViewById(R.id.lv_history);
        AppTestRunner.waitFor("the refund history", () -> historyList.getAdapter() != null && historyList.getAdapter().getCount() == 1);
        // getView builds the row directly to reach its photo grid, since the list is never laid
        // out.
        GridView photos = (GridView) historyList.getAdapter().getView(0, null, historyList).findViewById(R.id.gv_images);
        photos.performItemClick(null, 1, 1);
        CheckImageByOneActivity one = AppTestRunner.next(CheckImageByOneActivity.class);
        // The single-image screen is given the path as stored, without the server's base URL.
        assertEquals("upload/refund/b.png", one.getIntent().getStringExtra("image_path"));
        one.findViewById(R.id.iv_image).performClick();
        assertTrue(one.isFinishing());

        // nothing in the app starts ImageShowActivity: it opens by its intent
        ImageShowActivity show = Robolectric.buildActivity(ImageShowActivity.class,
                new Intent(main, ImageShowActivity.class).putExtra("image_path", TestServer.get().getBaseUrl() + "/upload/constant/x.png")).setup().get();
        show.findViewById(R.id.iv_image).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void aPointPannedOnTheMapFillsTheStickAddress() throws Exception {
        MainActivity main = viewer("13902200501");
        main.findViewById(R.id.rl_stickad).performClick();
        View stick = main.getSupportFragmentManager().findFragmentByTag("stick").getView();
        stick.findViewById(R.id.et_address).performClick();
        // The intent is peeked before next() takes the child, so it can be passed to receiveResult
        // afterwards.
        Intent started = shadowOf(main.getApplication()).peekNextStartedActivity();
        LocationActivity location = AppTestRunner.next(LocationActivity.class);
        MapView map = findMap(location.findViewById(R.id.fl_map_container));
        // This longitude is recorded before the drag so the move can be checked against it.
        double lon = map.getMap().getCameraPosition().target.longitude;
        // Dragging from x 200 to x 100 moves the content left and the centre east, which is why
        // the returned longitude must be greater.
        touchMap(map, 200, 100, 100, 100); // drag the map 100 px to the left
        AppTestRunner.waitFor("the address", () -> ((TextView) location.findViewById(R.id.tv_location_desc)).getText().length() > 0);
        assertEquals("北京市东城区", ((TextView) location.findViewById(R.id.tv_location_desc)).getText().toString());
        location.findViewById(R.id.tv_sure).performClick();
        Intent result = shadowOf(location).getResultIntent();
        assertTrue(result.getDoubleExtra("lon", 0) > lon);
        // The returned longitude equals the camera's centre within 1e-9, so the screen hands back
        // the centre itself.
        assertEquals(map.getMap().getCameraPosition().target.longitude, result.getDoubleExtra("lon", 0), 1e-9);
        shadowOf(main).receiveResult(started, shadowOf(location).getResultCode(), result);
        assertEquals("北京市东城区", ((TextView) stick.findViewById(R.id.et_address)).getText().toString());
        // the map opens again at the point picked, and hands it back as it is
        stick.findViewById(R.id.et_address).performClick();
        LocationActivity again = AppTestRunner.next(LocationActivity.class);
        AppTestRunner.waitFor("the address", () -> ((TextView) again.findViewById(R.id.tv_location_desc)).getText().length() > 0);
        // On reopening, the map starts at the longitude picked before and returns it unchanged.
        assertEquals(result.getDoubleExtra("lon", 0), findMap(again.findViewById(R.id.fl_map_container)).getMap().getCameraPosition().target.longitude, 1e-9);
        again.findViewById(R.id.tv_sure).performClick();
        assertEquals(result.getDoubleExtra("lon", 0), shadowOf(again).getResultIntent().getDoubleExtra("lon", 0), 1e-9);

        // nothing in the app starts MapActivity: it opens by its intent and shows the map
        MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertTrue(mapScreen.findViewById(R.id.map) instanceof MapView);
    }

    @Test
    public void aRadiusPickedOnTheMapBecomesThePushArea() throws Exception {
        MainActivity main = viewer("13902200511");
        main.findViewById(R.id.rl_pushad).performClick();
        View push = main.getSupportFragmentManager().findFragmentByTag("push").getView();
        push.findViewById(R.id.ed_select_area).performClick();
        // Both started intents are peeked now, for the main screen and for the method screen,
        // because both results are delivered by hand later.
        Intent started = shadowOf(main.getApplication()).peekNextStartedActivity();
        AdAreaSelectMethodActivity method = AppTestRunner.next(AdAreaSelectMethodActivity.class);
        method.findViewById(R.id.tv_map_method).performClick();
        Intent startedMap = shadowOf(method).peekNextStartedActivity();
        AdMapSelectActivity radiusMap = AppTestRunner.next(AdMapSelectActivity.class);
        TextView people = (TextView) radiusMap.findViewById(R.id.tv_description);
        AppTestRunner.waitFor("the people nearby", () -> people.getText().toString().startsWith("北京市东城区附近,一共："));
        // The regex demands a positive count with no leading zero: "…一共：12人" passes and "…一共：0人"
        // fails. The text also serves as the failure message.
        assertTrue(people.getText().toString(), people.getText().toString().matches("北京市东城区附近,一共：[1-9]\\d*人"));

        radiusMap.findViewById(R.id.tv_radius_choice).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("2000m范围内", ((TextView) radiusMap.findViewById(R.id.tv_radius_choice)).getText().toString());
        MapView map = findMap(radiusMap.findViewById(R.id.fl_map_container));
        // The drag from y 200 to y 100 moves the centre's latitude; the looper is idled so the
        // screen can react to the camera change.
        touchMap(map, 100, 200, 100, 100); // drag the map 100 px up
        ShadowLooper.idleMainLooper();
        // the radius ring follows the new centre
        Polyline ring = map.getMap().getPolylines().get(map.getMap().getPolylines().size() - 1);
        assertEquals(map.getMap().getCameraPosition().target.latitude, ring.getPoints().get(0).latitude, 1e-9);
        radiusMap.findViewById(R.id.tv_sure).performClick();
        HashMap<?, ?> picked = (HashMap<?, ?>) shadowOf(radiusMap).getResultIntent().getSerializableExtra("lngLatRadius");
        assertEquals("2000", picked.get("radius"));
        // The picked point travels in a HashMap of strings, so lat is String.valueOf of the
        // camera's latitude.
        assertEquals(String.valueOf(map.getMap().getCameraPosition().target.latitude), picked.get("lat"));
        shadowOf(method).receiveResult(startedMap, shadowOf(radiusMap).getResultCode(), shadowOf(radiusMap).getResultIntent());
        // Receiving the map's result makes the method screen finish, which passes the area up to
        // the main screen.
        assertTrue(method.isFinishing());
        // A point that the geocoder finds no area code for is passed over.
        System.clearProperty("amap.fix.adcode");
        try {
            shadowOf(main).receiveResult(started, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
            ShadowLooper.idleMainLooper();
        } finally {
            System.setProperty("amap.fix.adcode", "110101");
        }
        // The same result, delivered again with an area code available, fills the field with the
        // place followed by the radius.
        shadowOf(main).receiveResult(started, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
        assertEquals("北京市东城区 2000米范围内", ((TextView) push.findViewById(R.id.ed_select_area)).getText().toString());
    }

    @Test
    public void webPagesLoadTheAgreementAndTheAdPage() throws Exception {
        MainActivity main = viewer("13902200601");
        main.findViewById(R.id.rl_me).performClick();
        // The Me tab's fragment is found by its tag "my", and its settings row opens
        // SettingActivity.
        main.getSupportFragmentManager().findFragmentByTag("my").getView().findViewById(R.id.ll_setting).performClick();
        SettingActivity settings = AppTestRunner.next(SettingActivity.class);
        settings.findViewById(R.id.rl_protocol).performClick();
        ProtocolActivity protocol = AppTestRunner.next(ProtocolActivity.class);
        assertEquals(TestServer.get().getBaseUrl() + "/mobile/protocol.jsp",
                shadowOf((WebView) protocol.findViewById(R.id.wv_protocol)).getLastLoadedUrl());
        protocol.findViewById(R.id.rl_back).performClick();
        assertTrue(protocol.isFinishing());

        // nothing in the app starts the web variant of the ad screen: it opens by its intent,
        // loads the ad page and, once the page has loaded, its comments
        String adId = publishTextAd("13902200602", "Web ad v6");
        // The owner's id is read from the stored ad because the web ad screen needs it as
        // ad_own_user_id.
        String ownerId = TestServer.get().db.ads.get(adId).s("user_id");
        // the viewer follows the owner and has a comment of their own there
        J me = TestServer.get().db.users.get(AdDetailJobsTest.userId(main));
        // The viewer follows the ad's owner through the API, which is why the page later shows
        // "已关注".
        post("/concern/concernStore.do", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", me.s("user_id")).addFormDataPart("token", me.s("token"))
                .addFormDataPart("store_id", ownerId).build());
        post("/ad/publishAdComment.do", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", me.s("user_id")).addFormDataPart("token", me.s("token"))
                .addFormDataPart("ad_id", adId).addFormDataPart("content", "My own word").build());
        // A comment by a third user is added so the list holds a comment that is not the viewer's.
        comment("13902200603", adId, "Seen on the web");
        AdDetailActivityVideo page = Robolectric.buildActivity(AdDetailActivityVideo.class,
                new Intent(main, AdDetailActivityVideo.class).putExtra("ad_id", adId)
                        .putExtra("ad_own_user_id", ownerId)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.mwebview);
        String url = TestServer.get().getBaseUrl() + "/mobile/checkAdInfo.do?ad_id=" + adId;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not load pages, so onPageFinished is called by hand; it is
        // what triggers the comment load.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ListView comments = (ListView) page.findViewById(R.id.lv_ad_comments);
        AppTestRunner.waitFor("the comment", () -> commentRow(comments, "Seen on the web") >= 0);
        // The list has no header, so a tap on the first row opens that comment's replies.
        comments.performItemClick(null, 0, 0);
        Intent replies = shadowOf(page).getNextStartedActivity();
        assertEquals("Seen on the web", ((Comment2) replies.getBundleExtra("commentBundle").getSerializable("comment")).content);
        // The follow state reflects the follow posted before the page opened.
        assertEquals("已关注", ((TextView) page.findViewById(R.id.tv_concern)).getText().toString());
        // Back from the replies hands the comment back; the viewer then deletes their own comment
        AdDetailReplysActivity replyScreen = Robolectric.buildActivity(AdDetailReplysActivity.class, replies).setup().get();
        // Pressing back sets the reply screen's result, which is then delivered to the page by
        // hand.
        replyScreen.onBackPressed();
        shadowOf(page).receiveResult(replies, shadowOf(replyScreen).getResultCode(), shadowOf(replyScreen).getResultIntent());
        int mine = commentRow(comments, "My own word");
        // getView builds the viewer's own row, whose tv_remove deletes the comment on the server.
        comments.getAdapter().getView(mine, null, comments).findViewById(R.id.tv_remove).performClick();
        AppTestRunner.waitFor("the comment deleted", () -> commentRow(comments, "My own word") < 0);
        // The comment must also be gone from the server's data, not just from the list.
        assertTrue(TestServer.get().db.adComments.values().stream().noneMatch(c -> c.is("content", "My own word")));
    }

    // ---- helpers ----

    static RequestBody png(int w, int h) throws Exception {
        // Encodes a blank image (every pixel zero) of the given size as a PNG part for multipart
        // forms.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return RequestBody.create(MediaType.parse("image/png"), out.toByteArray());
    }

    static float scale(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        // Only the x scale is read; the zoom assertion compares it with itself before and after
        // the double tap.
        return v[Matrix.MSCALE_X];
    }

    static void tap(View v) {
        // A tap is a down and an up at the view's centre, sent through HomeJobsTest.touch.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A finger swipes across the pager from one x to another. */
    static void swipe(ViewPager pager, int fromX, int toX) {
        // Ten moves 20 ms apart split the distance evenly: from 20 to 300 the steps are 28 px,
        // reaching 48, 76 and so on up to 300. The up event follows at 220 ms.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
        // The looper is idled a second so the pager's scroll and page-change callbacks run before
        // frames are drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // frames are drawn: the pager ends its scroll there and settles on the new page
        View root = pager.getRootView();
        for (int frame = 0; frame < 2; frame++) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A finger drags across the map and lets go. */
    static void touchMap(MapView map, int fromX, int fromY, int toX, int toY) {
        // The drag is a down, a single move at 50 ms, and an up at 100 ms, all at pixel
        // coordinates within the map view.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static MapView findMap(View container) {
        // The map screens place their MapView as the first child of the container.
        return (MapView) ((android.view.ViewGroup) container).getChildAt(0);
    }
}
