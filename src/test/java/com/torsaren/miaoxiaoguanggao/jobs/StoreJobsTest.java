/*
 * Drives the store screens end to end against an in-process test server, whose data the tests seed
 * through its HTTP API and read back directly from its database. Each test signs in its own user
 * by phone number. It opens the store screen either from an ad's detail or from the Me tab, acts
 * on widgets by id, and then asserts on views, toasts, started intents or server records. Server
 * replies arrive asynchronously, so every check that depends on one is preceded by
 * AppTestRunner.waitFor. A child screen is taken with AppTestRunner.next, and its result reaches
 * the parent only through AppTestRunner.answer, so the order is next, act, answer.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cjt2325.cameralibrary.JCameraView;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.CameraActivity;
import com.torsaren.miaoxiaoguanggao.activity.ClipImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.ClipStoreImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.LocationActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationModifyActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectStoreImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.StoreGoodsUploadActivity;
import com.torsaren.miaoxiaoguanggao.activity.StoreVideoPlayActivity;
import com.torsaren.miaoxiaoguanggao.activity.UserInfoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class StoreJobsTest {

    /**
     * The bytes of a small PNG image, decoded once and sent by post as the file part of goods
     * uploads.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Another user's store, reached through that user's ad on the home list. The test checks the
     * header and the goods, keyword and ads tabs, then following, calling and map navigation.
     */
    @Test
    public void anotherUsersStoreTabsFollowCallAndNavigate() throws Exception {
        // The owner seeds a store, one goods item and one ad through the API, as a second device
        // would, before the viewer exists.
        J owner = TestServer.get().addUser("13917000001", "123456");
        // The store_id is the owner's user id. The lon 116.41 and lat 39.92 given here come back
        // at the end in the route intent as "geo:39.92,116.41?", latitude first.
        post("/store/updateStoreNoMedia.do", owner, null, "store_id", owner.s("user_id"), "name", "Corner Bakery",
                "address", "1 Main St", "tel", "13917000001", "keyword", "bread and cakes", "contact", "Wang",
                "lon", "116.41", "lat", "39.92");
        // This single upload is why the goods grid is later expected to hold exactly one item.
        post("/goods/uploadGoodsWidthFile.do", owner, PNG, "seller_user_id", owner.s("user_id"), "goods_title", "Rye loaf",
                "goods_desc", "baked today", "goods_price", "12", "goods_number", "3");
        // The ad's title is the text that position() searches for on the home list.
        post("/ad/stickAd.do", owner, null, "title", "Fresh bread daily", "content", "Fresh bread daily", "type", "2");
        // Signing in a second user makes the viewer someone other than the owner, so the store
        // screen later shows the "关注" follow button.
        signedIn("13917000002");

        ListView home = HomeJobsTest.currentList(HomeJobsTest.launch());
        // The home list fills from the server asynchronously, so the test polls until the ad's row
        // exists before reading its position.
        AppTestRunner.waitFor("the ad", () -> position(home, "Fresh bread daily") >= 0);
        int row = position(home, "Fresh bread daily");
        // No row view is passed; the click carries the row's position and its adapter id.
        home.performItemClick(null, row, home.getAdapter().getItemId(row));
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        // The detail screen is measured and laid out at 720 by 2560 before its go-to-store button
        // is clicked.
        layout(detail.getWindow().getDecorView());
        detail.getWindow().getDecorView().findViewById(R.id.tv_go_store).performClick();
        MyOcupationActivity2 store = AppTestRunner.next(MyOcupationActivity2.class);

        TextView name = store.findViewById(R.id.tv_store_name);
        // contentEquals is used because getText returns a CharSequence, not a String.
        AppTestRunner.waitFor("the header", () -> "Corner Bakery".contentEquals(name.getText()));
        // The address label carries a "地址:" prefix ahead of the stored address.
        assertEquals("地址:1 Main St", text(store, R.id.tv_address));
        assertEquals("bread and cakes", text(store, R.id.tv_keyword));
        assertEquals("关注", text(store, R.id.tv_concern));
        AbsListView goods = store.findViewById(R.id.gv_images);
        AppTestRunner.waitFor("the goods", () -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
        // The keyword tab is read without waiting: its first list item is the store's keyword
        // string.
        store.findViewById(R.id.tv_comment).performClick();
        ListView operates = store.findViewById(R.id.lv_operates);
        assertEquals("bread and cakes", operates.getAdapter().getItem(0));
        // The ads tab loads from the server, hence the wait; one ad was posted, so a count of 1 is
        // expected.
        store.findViewById(R.id.tv_ads).performClick();
        ListView ads = store.findViewById(R.id.lv_ads);
        AppTestRunner.waitFor("the store's ads", () -> ads.getAdapter() != null && ads.getAdapter().getCount() == 1);

        // Following flips the button text to "已关注" once the server replies, and shows a success
        // toast.
        store.findViewById(R.id.tv_concern).performClick();
        AppTestRunner.waitFor("followed", () -> "已关注".equals(text(store, R.id.tv_concern)));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        // The phone icon starts an intent whose data is a tel: URI built from the store's tel
        // field.
        store.findViewById(R.id.iv_phone).performClick();
        assertEquals("tel:13917000001", shadowOf(store).getNextStartedActivity().getDataString());
        // The location icon reveals the map choice panel; rl_my_navi inside it then starts the
        // route.
        store.findViewById(R.id.iv_location).performClick();
        assertEquals(View.VISIBLE, store.findViewById(R.id.fl_map_select).getVisibility());
        store.findViewById(R.id.rl_my_navi).performClick();
        // The route intent is started on the application rather than on the store activity, and it
        // arrives later, so the test peeks at the application's shadow until it appears.
        AppTestRunner.waitFor("the route", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The data string doubles as the failure message, so a mismatch shows the URI received;
        // only its prefix is checked.
        assertTrue(route.getDataString(), route.getDataString().startsWith("geo:39.92,116.41?"));
    }

    /**
     * Editing the user's own store. A save without an address is refused; an address picked on the
     * map is then stored. A second edit that leaves the location alone keeps that address.
     */
    @Test
    public void editMyStoreInfoWithTheAddressPickedOnTheMap() throws Exception {
        J me = signedIn("13917000011");
        MyOcupationActivity2 store = openMyStore();
        // On the user's own store, tv_concern opens the edit screen rather than following.
        store.findViewById(R.id.tv_concern).performClick();
        MyOcupationModifyActivity modify = AppTestRunner.next(MyOcupationModifyActivity.class);
        ((EditText) modify.findViewById(R.id.et_nickname)).setText("Lucky Noodles");
        ((EditText) modify.findViewById(R.id.et_contact)).setText("Li");
        ((EditText) modify.findViewById(R.id.et_keyword)).setText("noodles");
        // The location field is still empty here, so the save stops with a toast and the screen
        // stays open.
        modify.findViewById(R.id.tv_save).performClick();
        assertEquals("请指定店铺地址以便收发货", ShadowToast.getTextOfLatestToast());

        modify.findViewById(R.id.et_location).performClick();
        LocationActivity map = AppTestRunner.next(LocationActivity.class);
        TextView place = map.findViewById(R.id.tv_location_desc);
        // The map screen fills its address text only after it resolves the point, so the test
        // waits for non-empty text.
        AppTestRunner.waitFor("the address", () -> place.getText().length() > 0);
        map.findViewById(R.id.tv_sure).performClick();
        // This delivers the map's result to the edit screen, which copies the address into
        // et_location.
        AppTestRunner.answer(modify, map);
        assertEquals(place.getText().toString(), text(modify, R.id.et_location));
        modify.findViewById(R.id.tv_save).performClick();
        // A successful save finishes the edit screen once the server replies.
        AppTestRunner.waitFor("saved", modify::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // Handing the edit screen's result to the store screen makes it show the new name and
        // address.
        AppTestRunner.answer(store, modify);
        AppTestRunner.waitFor("the new name", () -> "Lucky Noodles".equals(text(store, R.id.tv_store_name)));
        assertEquals("地址:" + place.getText(), text(store, R.id.tv_address));
        // Stores in the server database are keyed by the user id.
        J saved = TestServer.get().db.stores.get(me.s("user_id"));
        assertEquals(place.getText().toString(), saved.s("address"));
        assertEquals("1", saved.s("is_finish_info"));

        // The second edit changes only the keyword; the stored address must survive an edit that
        // does not touch the location.
        store.findViewById(R.id.tv_concern).performClick();
        MyOcupationModifyActivity again = AppTestRunner.next(MyOcupationModifyActivity.class);
        ((EditText) again.findViewById(R.id.et_keyword)).setText("ramen");
        again.findViewById(R.id.tv_save).performClick();
        AppTestRunner.waitFor("saved again", again::isFinishing);
        // saved was fetched before this edit. The assertion therefore relies on the server
        // updating the same record object in place.
        assertEquals("ramen", saved.s("keyword"));
        assertEquals(place.getText().toString(), saved.s("address"));
    }

    /**
     * A photo taken with the camera and cropped to a 2:1 strip becomes the store's icon on the
     * server.
     */
    @Test
    public void changeTheStoreBackgroundWithACroppedPhoto() throws Exception {
        J me = signedIn("13917000021");
        // The permissions are granted up front so the camera flow does not halt at a runtime
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyOcupationActivity2 store = openMyStore();
        // The store icon opens a choice panel, and rl_takePhoto in that panel starts the camera
        // screen.
        store.findViewById(R.id.iv_store_icon).performClick();
        store.findViewById(R.id.rl_takePhoto).performClick();
        CameraActivity camera = AppTestRunner.next(CameraActivity.class);
        ((JCameraView) camera.findViewById(R.id.jCameraView)).capture();
        AppTestRunner.answer(store, camera);

        ClipStoreImageActivity clip = AppTestRunner.next(ClipStoreImageActivity.class);
        clip.findViewById(R.id.tv_sure).performClick();
        // The crop screen reports with RESULT_FIRST_USER rather than RESULT_OK, and puts the
        // cropped file's path in clipImagePath.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(clip).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(shadowOf(clip).getResultIntent().getStringExtra("clipImagePath"));
        // The store crop is twice as wide as it is high. Because of integer division, 720x360
        // passes and so does 721x360.
        assertEquals(cropped.getWidth() / 2, cropped.getHeight());
        AppTestRunner.answer(store, clip);

        // The expected server path is derived from the user id, for example
        // upload/storeicon/42.png for user 42.
        String icon = "upload/storeicon/" + me.s("user_id") + ".png";
        // tv_setting_background is hidden once the upload completes, and only then is the server
        // record checked.
        AppTestRunner.waitFor("the upload", () -> store.findViewById(R.id.tv_setting_background).getVisibility() == View.GONE);
        assertEquals(icon, TestServer.get().db.stores.get(me.s("user_id")).s("icon"));
    }

    /**
     * Publishing goods. A missing price, then a missing photo, each stop publication with a toast.
     * With a photo and a quantity the goods reach the server and then the store grid.
     */
    @Test
    public void uploadGoodsRefusedWithoutPriceOrImageThenShownInTheGrid() throws Exception {
        J me = signedIn("13917000031");
        // Only the name is sent, which is enough to give this user a store record.
        post("/store/updateStoreNoMedia.do", me, null, "store_id", me.s("user_id"), "name", "Tea House");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyOcupationActivity2 store = openMyStore();
        store.findViewById(R.id.ll_upload).performClick();
        StoreGoodsUploadActivity upload = AppTestRunner.next(StoreGoodsUploadActivity.class);
        ((EditText) upload.findViewById(R.id.et_goods_title)).setText("Green tea from Hills");
        ((EditText) upload.findViewById(R.id.et_goods_desc)).setText("spring harvest");
        // Title and description are filled but the price is empty, so the first publish is
        // refused.
        upload.findViewById(R.id.tv_publish).performClick();
        assertEquals("请输入商品标题或描述或价格", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.ed_goods_price)).setText("35.5");
        // With a price present the next check fires: at least one photo is required.
        upload.findViewById(R.id.tv_publish).performClick();
        assertEquals("照片至少传一张", ShadowToast.getTextOfLatestToast());

        AbsListView images = upload.findViewById(R.id.gv_images);
        // Clicking cell 0 of the image grid opens the photo choice panel.
        images.performItemClick(null, 0, 0);
        upload.findViewById(R.id.rl_takePhoto).performClick();
        CameraActivity camera = AppTestRunner.next(CameraActivity.class);
        ((JCameraView) camera.findViewById(R.id.jCameraView)).capture();
        AppTestRunner.answer(upload, camera);
        // A count of 2 means the captured photo has been added next to the cell that was clicked.
        AppTestRunner.waitFor("the photo", () -> images.getAdapter().getCount() == 2);
        ((EditText) upload.findViewById(R.id.et_goods_number)).setText("5");
        // rl_post turns on mail delivery, which is why the stored description ends with ",支持邮寄".
        upload.findViewById(R.id.rl_post).performClick();
        upload.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("published", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The goods are found by seller id; findFirst().get() throws if the upload never reached
        // the server.
        J goods = TestServer.get().db.goods.values().stream().filter(g -> g.is("seller_user_id", me.s("user_id"))).findFirst().get();
        assertEquals("Green tea from Hills", goods.s("goods_title"));
        assertEquals("spring harvest,支持邮寄", goods.s("goods_desc"));
        assertEquals("5", goods.s("goods_number"));
        assertNotNull(goods.s("goods_photos"));

        // Backing out and answering the store screen makes it reload its goods grid.
        upload.findViewById(R.id.rl_back).performClick();
        AppTestRunner.answer(store, upload);
        AbsListView grid = store.findViewById(R.id.gv_images);
        AppTestRunner.waitFor("the goods in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    /**
     * Long-pressing the goods grid enters manager mode. Two of three items are selected and
     * deleted, and manager mode ends.
     */
    @Test
    public void deleteGoodsOfMyStoreByLongPress() throws Exception {
        J me = signedIn("13917000041");
        // The three goods are seeded through the API with the same image, so only the count
        // distinguishes them.
        for (String title : new String[]{"Cup", "Bowl", "Plate"}) {
            post("/goods/uploadGoodsWidthFile.do", me, PNG, "seller_user_id", me.s("user_id"), "goods_title", title,
                    "goods_desc", title, "goods_price", "9", "goods_number", "1");
        }
        MyOcupationActivity2 store = openMyStore();
        AbsListView grid = store.findViewById(R.id.gv_images);
        AppTestRunner.waitFor("the goods", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Without a layout the grid has no child views, and getChildAt(0) would return null.
        layout(grid);
        // The long-press listener is called directly instead of synthesising a press, which puts
        // the screen into manager mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, store.findViewById(R.id.rl_manager_buttons).getVisibility());
        // In manager mode, item clicks select cells instead of opening them; cells 0 and 2 are
        // selected.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        store.findViewById(R.id.tv_delete).performClick();
        // Deleting two of the three items leaves a count of 1, both in the grid and on the server.
        AppTestRunner.waitFor("deleted", () -> grid.getAdapter().getCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestServer.get().db.goods.values().stream().filter(g -> g.is("seller_user_id", me.s("user_id"))).count());
        // managerMode is read straight from the activity to confirm that the delete ended
        // selection.
        assertFalse(store.managerMode);
    }

    /**
     * An avatar is picked from the device's pictures and cropped square, and the crop's result is
     * passed back through the picker to the user info screen.
     */
    @Test
    public void cropAnAvatarPickedFromTheDevicesPictures() throws Exception {
        signedIn("13917000051");
        // A MediaStore row is inserted first, and its _data column is then queried to learn the
        // file path assigned to it.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor c = resolver.query(photo, new String[]{"_data"}, null, null, null)) {
            file = new File(c.moveToFirst() ? c.getString(0) : "");
        }
        // The row exists but its file does not yet, so the directories are created before the JPEG
        // is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 900 by 600 image is not square, so the square result asserted later must come from
            // the crop itself.
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Activity main = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        // The main looper is idled so the Me tab's views exist before rl_name_desc is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_name_desc).performClick();
        UserInfoActivity info = AppTestRunner.next(UserInfoActivity.class);
        info.findViewById(R.id.iv_icon).performClick();
        SelectStoreImageActivity picker = AppTestRunner.next(SelectStoreImageActivity.class);
        AbsListView grid = picker.findViewById(R.id.gv_images);
        // The picker lists device pictures asynchronously; the one inserted above is expected to
        // be the only entry.
        AppTestRunner.waitFor("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        ClipImageActivity clip = AppTestRunner.next(ClipImageActivity.class);
        // The crop screen receives the picked file's absolute path under image_path.
        assertEquals(file.getAbsolutePath(), clip.getIntent().getStringExtra("image_path"));
        clip.findViewById(R.id.tv_sure).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(clip).getResultCode());
        Bitmap square = BitmapFactory.decodeFile(shadowOf(clip).getResultIntent().getStringExtra("clipImagePath"));
        // Unlike the 2:1 store crop, the avatar crop is square.
        assertEquals(square.getWidth(), square.getHeight());
        // Results are answered back up the chain in order: from the crop screen to the picker,
        // then from the picker to the user info screen.
        AppTestRunner.answer(picker, clip);
        AppTestRunner.answer(info, picker);
    }

    /**
     * The user's own video tab. The test covers selection and cancel, push-to-top, editing a
     * description and deleting, then plays the remaining video.
     */
    @Test
    public void myStoreVideosTabPlaysAVideoAndLeavesSelection() throws Exception {
        J me = signedIn("13917000061");
        // The store is fetched first so that db.stores holds a record for this user, which the
        // next lines edit directly.
        post("/store/getStore.do", me, null, "store_id", me.s("user_id"));
        List<J> videos = new ArrayList<>();
        // The first video has full metadata; the second has only its id, file and poster.
        videos.add(new J().with("video_id", "v1").with("video", "upload/video/v1.mp4").with("poster", "upload/poster/v1.png")
                .with("thumbnail", "upload/poster/v1.png").with("description", "Our kitchen").with("videow", 720).with("videoh", 1280));
        videos.add(new J().with("video_id", "v2").with("video", "upload/video/v2.mp4").with("poster", "upload/poster/v2.png"));
        // The later assertions on videos rely on the server editing this same list object.
        TestServer.get().db.stores.get(me.s("user_id")).put("_videos", videos);

        MyOcupationActivity2 store = openMyStore();
        // On the user's own store, the tab that shows ads to other viewers is labelled "视频".
        assertEquals("视频", text(store, R.id.tv_ads));
        store.findViewById(R.id.tv_ads).performClick();
        AbsListView grid = store.findViewById(R.id.gv_posters);
        AppTestRunner.waitFor("my videos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        layout(grid);
        // A long press shows the manager buttons, and tv_cancel hides them again without any
        // change.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, store.findViewById(R.id.rl_manager_buttons).getVisibility());
        store.findViewById(R.id.tv_cancel).performClick();
        assertEquals(View.GONE, store.findViewById(R.id.rl_manager_buttons).getVisibility());

        // Position 1 is v2, so push-to-top should move v2 to index 0 and leave manager mode.
        selectVideo(grid, 1);
        store.findViewById(R.id.tv_push_top).performClick();
        AppTestRunner.waitFor("v2 on top", () -> "v2".equals(videos.get(0).s("video_id")) && !store.managerMode);
        // After the push, position 0 is v2, so the description edit and the delete below both act
        // on v2.
        selectVideo(grid, 0);
        store.findViewById(R.id.tv_modify).performClick();
        // The edit opens an AlertDialog whose own tv_modify confirms the new text.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_description)).setText("Our garden");
        dialog.findViewById(R.id.tv_modify).performClick();
        AppTestRunner.waitFor("the new description", () -> "Our garden".equals(videos.get(0).s("description")) && !store.managerMode);
        selectVideo(grid, 0);
        store.findViewById(R.id.tv_delete).performClick();
        AppTestRunner.waitFor("v2 deleted", () -> grid.getAdapter().getCount() == 1 && videos.size() == 1);
        // The grid is laid out again because its contents changed and child 0 is needed for the
        // click.
        layout(grid);

        // Outside manager mode, a click plays the video. The URL is the server's base plus "/"
        // plus the stored video path, and the player starts out preparing.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        StoreVideoPlayActivity play = AppTestRunner.next(StoreVideoPlayActivity.class);
        JZVideoPlayerStandard player = play.findViewById(R.id.videoplayer);
        assertEquals(TestServer.get().getBaseUrl() + "/upload/video/v1.mp4", player.getCurrentUrl());
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
    }

    // ---- shared steps -----------------------------------------------------------------------

    /** Long-presses the grid into selection mode and selects one video. */
    private static void selectVideo(AbsListView grid, int position) {
        // The grid is laid out first so getChildAt(position) returns a view; the position also
        // serves as the item id.
        layout(grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * Registers a user on the test server with a fixed password and signs the app in as that user.
     * The returned record supplies the user_id and token that post sends.
     */
    private static J signedIn(String phone) {
        J user = TestServer.get().addUser(phone, "123456");
        AppTestRunner.signIn(user);
        return user;
    }

    /** Starts the app, opens the Me tab and my store, and waits for the store to load. */
    private static MyOcupationActivity2 openMyStore() {
        // The main looper is idled between the Me tab click and the store entry so that the tab's
        // views exist.
        Activity main = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_my_ocuption).performClick();
        MyOcupationActivity2 store = AppTestRunner.next(MyOcupationActivity2.class);
        // The follow-count text ending in "关注" is the sign that the store data has loaded.
        AppTestRunner.waitFor("my store", () -> text(store, R.id.tv_concern_number).endsWith("关注"));
        return store;
    }

    /**
     * Returns the first row holding an AdResult.Ad with this title. Rows of other types are
     * skipped, and the result is -1 while the adapter is null or the title is absent.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AdResult.Ad && title.equals(((AdResult.Ad) item).title)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        // This throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Forces an exact 720 by 2560 size so list and grid views create their child rows.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 2560);
    }

    /** Calls the server stand-in's API as another client would, with an optional image part. */
    private static void post(String path, J user, byte[] image, String... fields) throws IOException {
        // Every request carries the user's user_id and token first, as the app's own calls do.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user.s("user_id")).addFormDataPart("token", user.s("token"));
        // The image goes under the part name "file" with the file name goods.png.
        if (image != null) {
            body.addFormDataPart("file", "goods.png", RequestBody.create(MediaType.parse("image/png"), image));
        }
        // fields are name/value pairs. An odd count throws when fields[i + 1] is read: with three
        // fields, i = 2 reads index 3.
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The response body is the failure message, so a rejected call shows the server's
            // reply.
            assertTrue(response.body().string(), response.isSuccessful());
        }
    }
}
