/*
 * Shows a read-only preview of an ad built from intent extras: title, address, the current time as
 * publish time, and a body of mixed text and images. The body string is split on the |ggxm|
 * marker. Segments equal to xggimagedxc become images, filled in order from the comma-separated
 * photos extra, and other non-empty segments become text views. If photos are given but no segment
 * is an image marker, every photo is appended after the text; if no photos are given, only the
 * first body segment is shown. A sign section is added at the end when has_intent_user is true.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyTextView;
import com.torsaren.miaoxiaoguanggao.utils.GlideUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;

import java.util.ArrayList;
import java.util.Date;

public class AdPreviewActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private ImageView phoneImage;
    /**
     * Collects each image view added to the body.
     */
    private ArrayList <ImageView> imageViews = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_preview);
        initViews();
        setListeners();
    }

    /**
     * 初始化UI
     */
    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        TextView issueTimeView = (TextView) findViewById(R.id.tv_time);
        LinearLayout imageTextContainer = (LinearLayout) findViewById(R.id.ll_image_text_container);
        TextView addressView = (TextView) findViewById(R.id.tv_address);
        phoneImage = (ImageView) findViewById(R.id.iv_phone);

        Intent intent = getIntent();
        boolean hasIntent = intent.getBooleanExtra("has_intent_user",false);
        String title = intent.getStringExtra("title");
        String addressName = intent.getStringExtra("address");
        String photosUrl = intent.getStringExtra("photos");
        titleView.setText(title);
        addressView.setText(addressName);
        // Publish time is the moment of preview, passed to ParseTime as a millisecond string.
        issueTimeView.setText("发布时间:" + ParseTime.parseToDateTime(String.valueOf(new Date().getTime())));
        String content = intent.getStringExtra("content");
        // Index of the next photo URL to use for an image marker.
        int imageCount = 0;

        if(!TextUtils.isEmpty(photosUrl)){
            String[] photosSplit = photosUrl.split(",");
            // split takes a regex, so the pipes are escaped. Example: content
            // "A|ggxm|xggimagedxc|ggxm|B" with photos "u1,u2" yields text A, image u1, text B; u2
            // is not shown because a marker was found.
            String[] image_text = content.split("\\|ggxm\\|");
            boolean imageExistInText = false;
            for (int index = 0; index < image_text.length; index++) {
                if(image_text[index].equals("xggimagedxc")){
                    View imageView = View.inflate(getApplicationContext(),
                        R.layout.image_view, null);
                    ImageView imageBang = (ImageView) imageView
                        .findViewById(R.id.iv_image);
                    Drawable drawable = getResources().getDrawable(R.drawable.placeholder2);
                    GlideUtil.loadIntoUseFitWidth(getApplicationContext(),
                        photosSplit[imageCount],
                        drawable, imageBang);
                    imageTextContainer.addView(imageView);
                    imageViews.add(imageBang);
                    imageExistInText = true;
                    // Each marker uses one URL, so markers and photos are matched by order.
                    imageCount ++;
                } else if(!TextUtils.isEmpty(image_text[index])){
                    View textContentView = View.inflate(getApplicationContext(),
                        R.layout.text_view_container, null);
                    MyTextView contentText = (MyTextView) textContentView
                        .findViewById(R.id.tv_content);
                    contentText.setText(image_text[index]);
                    contentText.setLetterSpacing(5f);
                    imageTextContainer.addView(textContentView);
                }
            }
            // Used for bodies without markers: all images follow the text in photo order.
            if(!imageExistInText){
                for(int index = 0;index < photosSplit.length;index ++){
                    View imageView = View.inflate(getApplicationContext(),
                        R.layout.image_view, null);
                    ImageView image = (ImageView) imageView
                        .findViewById(R.id.iv_image);
                    Drawable drawable = getResources().getDrawable(R.drawable.placeholder2);
                    GlideUtil.loadIntoUseFitWidth(getApplicationContext(),
                        photosSplit[index],
                        drawable, image);
                    imageTextContainer.addView(imageView);
                    imageViews.add(image);
                }
            }
        }else{
            // Without photos, only segment 0 is shown; for "A|ggxm|B" that is just "A".
            String[] image_text = content.split("\\|ggxm\\|");
            View textContentView = View.inflate(getApplicationContext(),
                R.layout.text_view_container, null);
            TextView contentText = (TextView) textContentView
                .findViewById(R.id.tv_content);
            contentText.setText(image_text[0]);
            contentText.setLetterSpacing(5f);
            imageTextContainer.addView(textContentView);
        }
        // The sign section comes after all body views.
        if(hasIntent){
            View signView = View.inflate(getApplicationContext(),
                R.layout.sign_section, null);
            imageTextContainer.addView(signView);
        }
    }
    /**
     * 设置监听
     */
    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
