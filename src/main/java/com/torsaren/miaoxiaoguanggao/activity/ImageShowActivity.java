/*
 * Displays one image from the "image_path" extra, loaded with Glide without animation, and tapping
 * the image closes the activity. initView must run before initListener, which attaches to the view
 * that initView finds.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.torsaren.miaoxiaoguanggao.R;

import com.bumptech.glide.Glide;

public class ImageShowActivity extends AppCompatActivity {
    ImageView imageView;
    String imagePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);

        Intent intent = getIntent();

        imagePath = intent.getStringExtra("image_path");

        initView();
        initListener();
    }

    public void initView() {
        imageView =  (ImageView) findViewById(R.id.iv_image);
        // Glide.with(this) ties the load to this activity's lifecycle, so the load is cancelled
        // when the activity is destroyed.
        Glide.with(this).load(imagePath).dontAnimate().into(imageView);
    }

    public void initListener() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
