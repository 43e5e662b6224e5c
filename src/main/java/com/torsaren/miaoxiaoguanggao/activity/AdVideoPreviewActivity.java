/*
 * Plays one ad video and shows the ad's title, content, address and a timestamp below it, all
 * taken from the launching intent. onCreate sizes the player container to a 16:9 strip across the
 * screen width, sets up the player with the poster as thumbnail, registers a static JZVideoPlayer
 * action listener and starts playback before bindAdInfo fills in the text. Orientation requests
 * reach the platform only through FullscreenListener, which calls super.setRequestedOrientation
 * because this class's own override does nothing. Back, pause and destroy each release all
 * JZVideoPlayer instances, and destroy also clears the static listener.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZUserAction;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.ScreenSwitchUtils;

import java.util.Date;

import com.bumptech.glide.Glide;

public class AdVideoPreviewActivity extends AppCompatActivity {
    private ScreenSwitchUtils screenSwitchUtils;
    private JZVideoPlayerStandard videoPlayer;
    /**
     * Display size in pixels, read once in onCreate from the default display; only the width is
     * used, to size the video container.
     */
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout videoContainer;
    /**
     * Filled from the "videow" and "videoh" extras, defaulting to 0, and compared only in
     * FullscreenListener to choose landscape on entering fullscreen.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * This initial value is replaced in onCreate by the "video" extra, which is null when the
     * extra is absent.
     */
    private String videoUrl = "http://192.168.0.104:8080/upload/video/baijinnv.mp4";
    private String poster;
    private String title;
    private String content;

    /**
     * Assigned in bindAdInfo, not in onCreate, so bindBackButton must run after that assignment.
     */
    private RelativeLayout backLayout;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        screenSwitchUtils = ScreenSwitchUtils.init(getApplicationContext());
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        videoContainer = (RelativeLayout) findViewById(R.id.rl_container);
        // The container is forced to a 16:9 box across the full width; for a 1080-pixel-wide
        // screen the height is 1080 * 9 / 16 = 607, with integer division dropping the half pixel.
        ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth * 9 / 16;
        videoContainer.setLayoutParams(layoutParams);
        Intent intent = getIntent();
        // Extras are read after the layout is sized; title and content are kept in fields here but
        // bindAdInfo reads them again into locals.
        videoUrl = intent.getStringExtra("video");
        poster = intent.getStringExtra("poster");
        videoWidth = intent.getIntExtra("videow", 0);
        videoHeight = intent.getIntExtra("videoh", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        String videoSize = intent.getStringExtra("videoSize");

        videoPlayer = (JZVideoPlayerStandard) findViewById(R.id.videoplayer);
        videoPlayer.setUp(videoUrl, 0, "");
        videoPlayer.resetProgressAndTime();
        videoPlayer.setBufferProgress(0);
        // The poster goes into the player's thumbnail view without a disk cache, so each launch
        // fetches it again from its URL.
        Glide.with(this)
                .load(poster)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(videoPlayer.thumbImageView);

        // The listener is set through a static method, so it is shared across player instances; it
        // is registered before startVideo so fullscreen events from this playback reach it, and
        // onDestroy sets it back to null.
        JZVideoPlayer.setJzUserAction(new FullscreenListener());
        videoPlayer.startVideo();
        // Runs after setContentView because it looks up views by id; it also binds the back
        // button.
        bindAdInfo();
    }

    /**
     * Turns the player's fullscreen enter and leave action codes into orientation requests, going
     * through super because this activity's own setRequestedOrientation ignores every call.
     */
    class FullscreenListener implements JZUserAction {

        @Override
        public void onEvent(int i, Object o, int i1, Object... objects) {
            switch (i) {
                // entering fullscreen
                case 7:
                    Log.i("fullscreen", "nidaye");
                    // Landscape only for wider-than-tall videos: 1920x1080 rotates, while 720x1280
                    // or 0x0 (extras missing) keeps the current orientation.
                    if (videoWidth>videoHeight) {
                        AdVideoPreviewActivity.super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                // leaving fullscreen
                case 8:
                    Log.i("fullscreen", "nima");
                    // Leaving fullscreen always returns to portrait, whatever the video's shape.
                    AdVideoPreviewActivity.super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the player consumes the press, the activity stays open; only otherwise are all
        // videos released before the default back handling finishes it.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        JZVideoPlayer.releaseAllVideos();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here means playback does not continue once the activity leaves the foreground.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the helper created in onCreate before the activity's own stop handling.
        screenSwitchUtils.stop();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Releasing playback and clearing the static listener removes the reference the static
        // holder keeps to FullscreenListener, an inner class that holds this activity.
        JZVideoPlayer.releaseAllVideos();
        JZVideoPlayer.setJzUserAction(null);
        videoPlayer=null;
        super.onDestroy();
    }

    /**
     * The publish time shown is the clock at the moment of binding, not a value from the intent:
     * current epoch milliseconds, as a decimal string, formatted by ParseTime and placed after a
     * fixed label. The sign button is made visible only when "has_intent_user" is true; otherwise
     * it keeps the visibility set in the layout.
     */
    public void bindAdInfo() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String address = intent.getStringExtra("address");
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_content = (TextView) findViewById(R.id.tv_content);
        TextView tv_time = (TextView) findViewById(R.id.tv_time);
        TextView tv_address = (TextView) findViewById(R.id.tv_address);
        LinearLayout ll_sign_button = (LinearLayout) findViewById(R.id.ll_sign_button);

        tv_title.setText(title);
        tv_content.setText(content);
        tv_address.setText(address);
        boolean has_intent_user = intent.getBooleanExtra("has_intent_user", false);
        // Only ever turns the button on; a false or missing extra leaves the layout default.
        if (has_intent_user) {
            ll_sign_button.setVisibility(View.VISIBLE);
        }
        String time = String.valueOf(new Date().getTime());
        String dateTime = ParseTime.parseToDateTime(time);
        tv_time.setText("发布时间:" + dateTime);
        // backLayout was assigned a few lines above, which bindBackButton needs.
        bindBackButton();
    }

    /**
     * Precondition: backLayout is non-null, which holds only after bindAdInfo has run.
     */
    public void bindBackButton() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdVideoPreviewActivity.this.finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("newCondfg","2");
        // Reads orientation from the current resources configuration rather than newConfig;
        // landscape hides the status bar with the fullscreen flag and portrait restores it.
        if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            System.out.println("-----------------onConfigurationChanged--------->:"+1);
        } else if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            System.out.println("-----------------onConfigurationChanged--------->:"+2);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
        }else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Ignored; the fullscreen listener changes orientation through super directly.
    }
}
