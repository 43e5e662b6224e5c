/*
 * Plays a server-hosted video in a JZ player. The URL, poster, width and height come from intent
 * extras. For portrait videos, where width is less than height, the status bar is hidden. Glide
 * loads the poster into the thumbnail. A static listener class, registered globally, turns
 * fullscreen enter and exit events into landscape or portrait requests, using the static video
 * size. Playback is released in onPause and onDestroy.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.jzvd.JZUserAction;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ScreenSwitchUtils;

import java.lang.ref.WeakReference;

import com.bumptech.glide.Glide;

public class StoreVideoPlayActivity extends AppCompatActivity {

    private RelativeLayout container;
    private JZVideoPlayerStandard player;
    /**
     * This default is always replaced in onCreate by the serverUrl plus the "video" extra.
     */
    private String videoUrl="http://192.168.0.101:8080/upload/video/baijinnv.mp4";

    private FullscreenListener fullscreenListener;

    private ScreenSwitchUtils screenSwitchUtils;
    private int screenWidth;
    private int screenHeight;

    /**
     * Static so the static FullscreenListener can read them; every instance shares them, and the
     * activity opened most recently sets their values.
     */
    private static int videoWidth;
    private static int videoHeight;

    private String poster;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_video_play);

        screenSwitchUtils = ScreenSwitchUtils.init(getApplicationContext());//屏幕旋转
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth=dm.widthPixels;
        screenHeight=dm.heightPixels;
        container=(RelativeLayout)findViewById(R.id.rl_container);

        Intent intent=getIntent();
        videoUrl= ConstantValue.serverUrl+"/"+intent.getStringExtra("video");
        poster=intent.getStringExtra("poster");
        // Missing extras default to 0; with both at 0, neither the fullscreen flag nor the
        // landscape switch is applied, since 0 < 0 and 0 > 0 are both false.
        videoWidth=intent.getIntExtra("videow",0);
        videoHeight=intent.getIntExtra("videoh",0);

        if (videoWidth<videoHeight)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        player=(JZVideoPlayerStandard) findViewById(R.id.videoplayer);
        // Sets up with screen type 0 and an empty title, then starts playback right away.
        player.setUp(videoUrl,0,"");
        // skipMemoryCache makes Glide fetch the poster again instead of using its memory cache.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl+"/"+poster).skipMemoryCache(true)
                .into(player.thumbImageView);
        player.startVideo();

        fullscreenListener=new FullscreenListener(StoreVideoPlayActivity.this);
        // The action listener is set through a static method, so it is global; the listener keeps
        // only a weak reference to this activity.
        JZVideoPlayer.setJzUserAction(fullscreenListener);
        initViews();
    }

    public void initViews()
    {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Audio service requests go to the application context, and every other service goes to
        // the normal base context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))//音频服务取自应用上下文
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When JZVideoPlayer.backPress() returns true, Back is consumed and the activity stays open.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing every player on pause stops playback whenever the activity leaves the
        // foreground.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the rotation helper that was initialized in onCreate.
        screenSwitchUtils.stop();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        JZVideoPlayer.releaseAllVideos();
        player=null;
        fullscreenListener=null;
        super.onDestroy();
    }


    private static class FullscreenListener implements JZUserAction{

        private WeakReference<StoreVideoPlayActivity> activityRef;//弱引用，避免泄漏

        public FullscreenListener(StoreVideoPlayActivity activity) {
            activityRef=new WeakReference<StoreVideoPlayActivity>(activity);
        }

        @Override
        public void onEvent(int type, Object url, int screen, Object... objects) {
            switch (type){
                case 7://进入全屏
                    Log.i("fullscreen","nidaye");
                    // Only landscape-shaped videos rotate, e.g. 1920x1080 switches to landscape,
                    // while 720x1280 keeps the current orientation.
                    if (videoWidth>videoHeight)
                    {
                        activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case 8://退出全屏
                    Log.i("fullscreen","nima");
                    activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }
}
