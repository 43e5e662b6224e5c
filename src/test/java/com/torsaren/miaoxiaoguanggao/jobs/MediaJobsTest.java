/*
 * Robolectric tests for the media of the free-ad form: pictures and video from the camera screen
 * and from the device media-store pickers, then publishing to TestServer. ShadowMediaPlayer is
 * given a fixed duration for any source, which the form shows in whole seconds (7000 ms becomes
 * "7") and sends as videot. launchAs signs in and grants storage, camera and audio permissions.
 * stickTab opens the free-ad tab and returns its fragment view. openPanel taps the picture grid
 * and then an entry of the media panel. save puts files into the media store so that the pickers
 * have rows to show. Choosing the ad type and address and reading the home list reuse steps from
 * PublishJobsTest and HomeJobsTest.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cjt2325.cameralibrary.JCameraView;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdVideoPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.CameraActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectStoreImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectVideoActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media for the free-ad form: the camera screen and the device's image and video pickers. */
@RunWith(AppTestRunner.class)
public class MediaJobsTest {

    @Test
    public void cameraPictureAndRecordedVideoComeBackInTheFormAndTheVideoAdIsPosted() {
        // Any media source reports 7000 ms, so the grid label reads "7" and the posted ad carries
        // videot 7.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        MainActivity main = launchAs(TestServer.get().addUser("13915200001", "123456"));
        View form = stickTab(main);
        EditText content = form.findViewById(R.id.et_content);

        openPanel(form, R.id.rl_takePhoto);
        CameraActivity camera = AppTestRunner.next(CameraActivity.class);
        ((JCameraView) camera.findViewById(R.id.jCameraView)).capture();
        // The captured picture reaches the form only after answer(main, camera). The path then
        // lands at the end of the content text, so the wait checks for a ".jpg" ending.
        AppTestRunner.answer(main, camera);
        AppTestRunner.waitFor("the picture in the text", () -> content.getText().toString().endsWith(".jpg"));
        content.setText("");

        openPanel(form, R.id.rl_record_video);
        camera = AppTestRunner.next(CameraActivity.class);
        ((JCameraView) camera.findViewById(R.id.jCameraView)).record();
        AppTestRunner.answer(main, camera);
        AbsListView grid = form.findViewById(R.id.gv_images);
        // A single grid child whose player icon is visible marks the grid as showing the recorded
        // video.
        AppTestRunner.waitFor("the video in the form", () -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.iv_player).getVisibility() == View.VISIBLE);
        assertEquals("7", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_duration)).getText().toString());

        ((EditText) form.findViewById(R.id.et_title)).setText("Our new bakery, a short film");
        form.findViewById(R.id.tv_preview).performClick();
        AdVideoPreviewActivity preview = AppTestRunner.next(AdVideoPreviewActivity.class);
        // The preview screen receives the video's file path in its "video" extra.
        assertTrue(preview.getIntent().getStringExtra("video").endsWith(".mp4"));
        PublishJobsTest.pickType(main, form);
        PublishJobsTest.pickAddress(main, form);
        form.findViewById(R.id.tv_publish).performClick();
        // An emptied title field is taken as the sign that publishing finished and the form was
        // reset.
        AppTestRunner.waitFor("the form reset", () -> ((EditText) form.findViewById(R.id.et_title)).length() == 0);
        J ad = TestServer.adTitled("Our new bakery, a short film");
        // A video ad is stored with mediatype 1, while the image ad below has 0. It also carries
        // an .mp4 video with a .jpg poster.
        assertEquals(1, ad.get("mediatype"));
        assertEquals(7, ad.get("videot"));
        assertEquals("0", ad.s("compress"));
        assertTrue(ad.s("video").endsWith(".mp4") && ad.s("poster").endsWith(".jpg"));
    }

    @Test
    public void imagesAndAVideoArePickedFromTheMediaStoreAndTheImageAdIsPosted() throws IOException {
        // An 800x600 bitmap is encoded as JPEG at quality 90 and saved twice. The posted ad's
        // imagewhs is therefore "800:600,800:600", one width:height pair per picture.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_1.jpg", "image/jpeg", null, jpeg.toByteArray());
        save(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_2.jpg", "image/jpeg", null, jpeg.toByteArray());
        // Only the video row is given a DURATION (12000 ms); the byte content is a short fixed
        // array.
        String video = save(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_1.mp4", "video/mp4", 12000L,
                new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // A frame is registered at time 1 for the video's path so that the metadata retriever has
        // a picture to return for it.
        ShadowMediaMetadataRetriever.addFrame(video, 1, frame);
        // The player reports 12000 ms, which matches the "12" shown later on the form's video
        // entry.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        MainActivity main = launchAs(TestServer.get().addUser("13915200002", "123456"));
        View form = stickTab(main);
        EditText content = form.findViewById(R.id.et_content);

        openPanel(form, R.id.rl_photo);
        SelectStoreImageActivity images = AppTestRunner.next(SelectStoreImageActivity.class);
        // Picks the first two pictures in the picker grid.
        AppTestRunner.clickRow(images.findViewById(R.id.gv_images), 0);
        AppTestRunner.clickRow(images.findViewById(R.id.gv_images), 1);
        ImageView thumbnail = ((AbsListView) images.findViewById(R.id.gv_images)).getChildAt(0).findViewById(R.id.iv_upload_image);
        // The thumbnail loads asynchronously, so the test waits for its drawable before finishing
        // the picker.
        AppTestRunner.waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
        images.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.answer(main, images);
        // Splitting on ".jpg" with limit -1 keeps trailing empty parts, so exactly two occurrences
        // give 3 parts. For example, "a.jpg b.jpg" splits into "a", " b" and "".
        AppTestRunner.waitFor("two pictures in the text",
                () -> content.getText().toString().split("\\.jpg", -1).length == 3);

        ((EditText) form.findViewById(R.id.et_title)).setText("Two rooms to let");
        PublishJobsTest.pickType(main, form);
        PublishJobsTest.pickAddress(main, form);
        form.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("the form reset", () -> ((EditText) form.findViewById(R.id.et_title)).length() == 0);
        J ad = TestServer.adTitled("Two rooms to let");
        assertEquals("800:600,800:600", ad.s("imagewhs"));
        assertEquals(0, ad.get("mediatype"));

        // After the image ad is published, the same reset form takes a video through the video
        // picker.
        openPanel(form, R.id.rl_video);
        SelectVideoActivity videos = AppTestRunner.next(SelectVideoActivity.class);
        AppTestRunner.clickRow(videos.findViewById(R.id.gv_images), 0);
        AppTestRunner.answer(main, videos);
        AbsListView grid = form.findViewById(R.id.gv_images);
        AppTestRunner.waitFor("the video in the form", () -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.iv_player).getVisibility() == View.VISIBLE);
        assertEquals("12", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_duration)).getText().toString());

        // the image ad's detail shows both pictures
        main.findViewById(R.id.rl_home).performClick();
        // The new ad is found by refreshing the home list and tapping the row with its title.
        ListView list = HomeJobsTest.currentList(main);
        HomeJobsTest.pull(list);
        HomeJobsTest.waitForTitle(list, "Two rooms to let");
        HomeJobsTest.tapRow(list, "Two rooms to let");
        ListView rows = (ListView) AppTestRunner.next(AdDetailActivity.class).findViewById(R.id.lv_ad_comments);
        // Counts the Comment2 items in the detail list that carry an image; the two picked
        // pictures should give 2.
        int pictures = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            pictures += row instanceof Comment2 && ((Comment2) row).image != null ? 1 : 0;
        }
        assertEquals(2, pictures);
    }

    // ---- shared steps ---------------------------------------------------------------------

    private static MainActivity launchAs(J user) {
        Application app = RuntimeEnvironment.getApplication();
        // Waits for the app's preferences to hold a "userid" from start-up before signing in.
        AppTestRunner.waitFor("the device account", () -> !SpUtils.getString(app, "userid", "").isEmpty());
        AppTestRunner.signIn(user);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        return (MainActivity) AppLauncher.launch(new Intent(app, StartActivity.class));
    }

    private static View stickTab(MainActivity main) {
        main.findViewById(R.id.rl_stickad).performClick();
        // Idling the main looper lets the tab's fragment transaction run, so
        // findFragmentByTag("stick") can return the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("stick").getView();
    }

    /** Taps the picture grid to open the media panel, then the panel's entry. */
    private static void openPanel(View form, int entry) {
        // Tapping row 0 of the picture grid must show the media-type panel before the chosen entry
        // is tapped.
        AppTestRunner.clickRow(form.findViewById(R.id.gv_images), 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_media_type).getVisibility());
        form.findViewById(entry).performClick();
    }

    /** Adds a file to the device's media store: its row, then its bytes at the path the store gave; answers the path. */
    private static String save(Uri collection, String name, String mime, Long duration, byte[] bytes) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Each row is placed under DCIM/Camera with the current time as DATE_TAKEN; a duration is
        // stored only when one is given.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        if (duration != null) {
            values.put(MediaStore.MediaColumns.DURATION, duration);
        }
        Uri uri = resolver.insert(collection, values);
        String path;
        // The new row's DATA column gives the file path. The parent directories are created before
        // the bytes are written, because the store supplies only the path and not the file.
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            path = row.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
        return path;
    }
}
