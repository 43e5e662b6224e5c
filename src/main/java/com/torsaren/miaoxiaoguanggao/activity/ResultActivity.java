/*
 * Activity with no content: its only override is the PersistableBundle variant of onCreate, which
 * Android calls only for activities declared persistable, and it sets no layout.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class ResultActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

}
