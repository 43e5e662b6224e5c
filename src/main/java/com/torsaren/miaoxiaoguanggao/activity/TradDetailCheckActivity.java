/*
 * Shows one transaction record passed in through intent extras and closes when the back button is
 * tapped. initViews reads the extras written by TradDetailActivity's item click, sets the amount
 * sign, status text and labels by pay type, and formats the creation time. onCreate must call it
 * before initListeners, because it also binds backLayout.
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

public class TradDetailCheckActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_detail_trad);
        initViews();
        initListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        Intent intent = getIntent();
        // Each extra is read by the key TradDetailActivity writes; method_type holds the record's
        // pay type and method holds its description.
        String adTitle = intent.getStringExtra("ad_title");
        String money = intent.getStringExtra("money");
        String method_type = intent.getStringExtra("method_type");
        String method = intent.getStringExtra("method");
        String createdTime = intent.getStringExtra("created_time");
        String nickName = intent.getStringExtra("nickname");
        TextView tv_ad_title = (TextView) findViewById(R.id.tv_ad_title);
        TextView tv_money = (TextView) findViewById(R.id.tv_money);
        TextView tv_status = (TextView) findViewById(R.id.tv_status);
        TextView tv_method = (TextView) findViewById(R.id.tv_method);
        TextView tv_created_time = (TextView) findViewById(R.id.tv_created_time);
        // As on the list screen, one trailing "0" is dropped, so "12.50" shows as "-12.5".
        if (money.endsWith("0")){
            money = money.substring(0,money.length()-1);
        }
        // Only pay type "1" is labelled as a withdrawal. Type "2" is a payment, money going out
        // as on the list screen; every other type takes the deposit branch.
        if (method_type.equals("1")){
            tv_ad_title.setText("提现");
            tv_money.setText("-" + money);
            tv_status.setText("提现成功");
            tv_method.setText(method);

        }else{
            // Type "2" gets a minus sign and a payment status, any other type a plus sign and a
            // deposit status; both show the advert title and put the nickname in front of the
            // description.
            tv_money.setText((method_type.equals("2") ? "-" : "+") + money);
            tv_status.setText(method_type.equals("2") ? "支付成功" : "存入成功");
            tv_ad_title.setText(adTitle);
            tv_method.setText(nickName + method);
        }
        // The creation time is formatted with seconds, as on the list rows.
        tv_created_time.setText(ParseTime.parseToDateTimeWithSeconds(createdTime));



    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
