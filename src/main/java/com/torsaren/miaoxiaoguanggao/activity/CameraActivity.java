/*
 * Opens a full-screen camera screen set up from the launching intent's "type" extra, then hands
 * the captured result back to the caller. onCreate picks a quality value and a feature flag for
 * "picture" or "video". initCameraView then pushes the save path, features, quality and tip into
 * the JCameraView and installs its listeners. onResume and onPause forward to the view's b and c
 * calls. A taken picture or a finished recording is saved as a bitmap file and returned with
 * result code 1008, and then the activity finishes.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cjt2325.cameralibrary.listener.CameraListener;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;

import com.cjt2325.cameralibrary.util.FileUtil;

import com.cjt2325.cameralibrary.JCameraView;
import com.torsaren.miaoxiaoguanggao.R;

import java.io.File;

public class CameraActivity extends AppCompatActivity {

    private JCameraView cameraView;
    private @Nullable
    String mediaType;

    /**
     * Recorded videos go to a "JCamera" folder under the external storage root; the path is built
     * once, when the activity object is constructed.
     */
    String savePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "JCamera";
    /**
     * Default quality of 1,600,000, kept only when the type is neither "picture" nor "video",
     * because onCreate overwrites it for those two types.
     */
    int mediaQuality = 1600 * 1000;
    // capture and record
    int features = 259;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_camera);
        // Must run before initCameraView, which reads mediaType and the quality and feature fields
        // chosen here.
        mediaType = getIntent().getStringExtra("type");
        // Picture case: quality becomes 1,600 × 1,250 = 2,000,000.
        if (mediaType.equals("picture")) {
            mediaQuality = 1600 * 1250;
            // capture only
            features = 257;
        }

        // Video case: quality becomes 4,800 × 250 = 1,200,000.
        if (mediaType.equals("video")) {
            mediaQuality = 4800 * 250;
            // record only
            features = 258;
        }
        initCameraView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The flags are reapplied on every onStart, so coming back to the activity hides the system
     * bars again.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onStart() {
        super.onStart();
        // The sticky immersive flag exists only from KitKat on; older releases just get the status
        // bar hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //隐藏虚拟按键
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on each resume and paired with c in onPause, so the two calls track the
        // activity's foreground time.
        cameraView.b();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.c();
    }

    public void initCameraView() {
        cameraView = (JCameraView) findViewById(R.id.jCameraView);
        //设置视频保存路径
        cameraView.setSaveVideoPath(savePath);
        //设置只能录像或只能拍照或两种都可以
        cameraView.setFeatures(features);
        //设置视频质量
        cameraView.setMediaQuality(mediaQuality);
        // Both types set the same tip, so any other type gets no tip at all.
        if (mediaType.equals("picture")) {
            cameraView.setTip("点击屏幕对焦");
        }
        if (mediaType.equals("video")) {
            cameraView.setTip("点击屏幕对焦");
        }

        // Camera and audio errors are only logged; the screen stays open.
        cameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onOpenCameraError() {
                Log.i("CJT", "open camera error");
            }

            @Override
            public void onAudioPermissionError() {
                Log.i("CJT", "AudioPermissionError");
            }
        });
        //JCameraView监听
        cameraView.setJCameraLisenter(new CameraListener() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                // The bitmap is written through FileUtil with the "xgg" name, and the caller
                // receives the file path and the pixel width under result code 1008.
                String imagePath = FileUtil.saveBitmap("xgg", bitmap);
                Log.i("JCameraView", "bitmap = " + bitmap.getWidth());
                Intent intent = new Intent();
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("imageWidth", bitmap.getWidth());
                setResult(1008, intent);
                finish();
            }

            @Override
            public void onRecordSuccess(String url,Bitmap firstFrame) {
                Log.i("CJT", "url = " + url);
                String imagePath = FileUtil.saveBitmap("xgg", firstFrame);
                Log.i("JCameraView", "bitmap = " + firstFrame.getWidth());
                Intent intent = new Intent();
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("url",url);
                setResult(1008, intent);
                finish();
            }
        });

        //左边按钮点击事件
        cameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                Log.i("CJT", "dsdsds");
                finish();
            }
        });

        //右边按钮点击事件
        cameraView.setRightClickListener(new ClickListener() {
            @Override
            public void onClick() {
                Log.i("CJT", "dsdsds");
                Toast.makeText(CameraActivity.this, "Right", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
