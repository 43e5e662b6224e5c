/*
 * A static screen whose only behaviour is closing itself: both the back area and the republish
 * text call finish() and return to whichever screen started it.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

public class WaitforCheckActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitting_check);

        initViews();
    }

    public void initViews()
    {
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        TextView tvRepublish = (TextView) findViewById(R.id.tv_republish);

        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Republish opens nothing here; it finishes exactly like the back area.
        tvRepublish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
