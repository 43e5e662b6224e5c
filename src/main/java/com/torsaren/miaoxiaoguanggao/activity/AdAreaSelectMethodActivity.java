package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

/**
 * Chooses how a push ad's audience area is picked: administrative areas (AdAreaSelectActivity,
 * result 2 with "nameAndCode") or a radius on the map (AdMapSelectActivity, result 7 with
 * "lngLatRadius"). The picker's result goes back to the caller unchanged.
 */
public class AdAreaSelectMethodActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView areaMethodText;
    private TextView mapMethodText;
    /**
     * Passed on to the area list, which answers each caller in its own form.
     */
    private String from;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_area_select_method);
        from = getIntent().getStringExtra("from");
        initViews();
        bindListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        areaMethodText = (TextView) findViewById(R.id.tv_area_method);
        mapMethodText = (TextView) findViewById(R.id.tv_map_method);
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        areaMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdAreaSelectMethodActivity.this, AdAreaSelectActivity.class);
                intent.putExtra("from", from);
                startActivityForResult(intent, 1);
            }
        });
        mapMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdAreaSelectMethodActivity.this, AdMapSelectActivity.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * A picker left without a choice sets no data, and this screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            setResult(resultCode, data);
            finish();
        }
    }
}
