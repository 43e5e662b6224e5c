/*
 * Shows the activity_demo layout and nothing else; it reads no extras, keeps no state and returns
 * no result.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.torsaren.miaoxiaoguanggao.R;

public class DemoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
    }
}
