/*
 * Shows one server-hosted image full screen and closes when the image is tapped. The URL joins
 * ConstantValue.serverUrl and the "image_path" extra with a slash, and Glide loads it into the
 * view.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;

import com.bumptech.glide.Glide;

public class CheckImageByOneActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_image_by_one);
        loadImage();
    }

    public void loadImage() {
        String imagePath = getIntent().getStringExtra("image_path");
        ImageView imageView = (ImageView) findViewById(R.id.iv_image);
        // Using the application context ties the Glide request to the app rather than to this
        // activity's lifecycle.
        Glide.with(getApplicationContext())
                .load(ConstantValue.serverUrl + "/" + imagePath)
                .into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
