/*
 * Shows a one-off summary of a finished flyer campaign and its refund. onCreate copies the title,
 * amount, start and end times, and the sent and unviewed counts from the launching Intent into
 * fields. It then binds the views, wires the two close controls and fills in the text. initData
 * depends on both earlier steps, so the three init calls must stay in this order.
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
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;

/**
 * 退款广告单完成提醒
 */
public class BackMoneyNoticeActivity extends AppCompatActivity {

    //定义控件
    private RelativeLayout backLayout;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView descriptionView;
    private TextView backMoneyView;
    private TextView sureView;
    private String remark;
    private TextView titleView;
    //广告标题
    private String title;
    //退款金额
    private String backMoney;
    //广告单发起时间
    private String createdTime;
    //广告单结束时间
    private String finishedTime;
    //未查看的用户数量
    private int notAcceptNumber;
    //广告单投放数量
    private int totalNumber;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_money);

        //获取Intent对象,并取值
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        backMoney = intent.getStringExtra("back_money");
        createdTime = intent.getStringExtra("created_time");
        finishedTime = intent.getStringExtra("finished_time");
        // Missing count extras fall back to 0, so an Intent without not_accept is treated as every
        // flyer having been viewed.
        notAcceptNumber = intent.getIntExtra("not_accept", 0);
        totalNumber = intent.getIntExtra("total_number", 0);

        initView();
        initClick();
        initData();
    }

    //绑定控件ID
    public void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        titleView = (TextView) findViewById(R.id.tv_ad_title);

        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        backMoneyView = (TextView) findViewById(R.id.tv_back_money);
        sureView = (TextView) findViewById(R.id.tv_sure);
    }

    //控件点击监听
    public void initClick() {
        // Both the back area and the confirm text only close the screen; nothing is returned to
        // the caller.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //显示提醒信息
    public void initData() {

        startTimeView.setText("发起时间：" + ParseTime.parseToDateTime(createdTime));
        endTimeView.setText("结束时间：" + ParseTime.parseToDateTime(finishedTime));
        // The viewed count is derived as total minus unviewed: with total_number 10 and not_accept
        // 3 the text reads 10 sent, 7 viewed, 3 not viewed.
        descriptionView.setText("一共发出" + totalNumber + "份传单," + (totalNumber - notAcceptNumber) + "个用户查看," + notAcceptNumber + "个用户未查看。");
        titleView.setText(title);
        // The refund amount is shown only when some flyers went unviewed; with 0 unviewed the
        // back_money extra is ignored and an all-viewed message appears instead.
        if (notAcceptNumber == 0) {
            backMoneyView.setText("传单已全部查看");
        } else {
            backMoneyView.setText("退回费用:" + backMoney + "元");
        }
    }
}
