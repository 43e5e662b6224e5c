/*
 * Shows why a submitted ad was rejected: the title and reason come from the launching Intent and
 * are joined into one text line, and both the back area and the republish text just close the
 * screen.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

public class RefuseAdActivity extends AppCompatActivity{

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuse_ad);
        // setContentView must run first, because showRefuseReason looks up views in that layout.
        showRefuseReason();
    }

    public void showRefuseReason(){
        Intent intent = getIntent();
        String desc = intent.getStringExtra("refuse_desc");
        String adId = intent.getStringExtra("ad_id");
        Integer isPush = intent.getIntExtra("is_push",0);
        String title = intent.getStringExtra("title");
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        TextView reloadText = (TextView) findViewById(R.id.tv_republish);
        TextView descText = (TextView) findViewById(R.id.tv_desc);
        // A missing extra comes back null, and string concatenation then prints it as "null".
        descText.setText(title+"审核失败原因："+desc);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
