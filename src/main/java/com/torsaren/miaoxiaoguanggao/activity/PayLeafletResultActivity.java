/*
 * Shows the outcome of a payment, chosen by the "status" extra of the launching intent. "9000"
 * shows success with the amount saved under the "alipayrecharge" preference. "1" shows the
 * balance-payment label with the "total_fee" extra. Any other value shows the failure icon and
 * text. Both the back row and the finish text only close the screen.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

public class PayLeafletResultActivity extends AppCompatActivity {
    private String status;
    private String totalFee;
    private boolean paySucceeded = false;

    private TextView priceView;
    private TextView rechargeResultView;
    private ImageView statusImage;
    private TextView payMethodView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_leaflet_ali_result);

        Intent intent = getIntent();
        // The intent must carry a "status" extra, because initViews calls equals on it without a
        // null check.
        status = intent.getStringExtra("status");
        totalFee = intent.getStringExtra("total_fee");
        initViews();
    }

    public void initViews() {
        RelativeLayout backLayout = findViewById(R.id.rl_back);
        TextView finishedView = findViewById(R.id.tv_finished);

        priceView = findViewById(R.id.tv_price);
        rechargeResultView = findViewById(R.id.tv_recharge_result);
        statusImage = findViewById(R.id.iv_recharged);
        payMethodView = findViewById(R.id.tv_pay_method);

        if (status.equals("9000")) {
            paySucceeded = true;
            rechargeResultView.setText("支付成功");
            // RechargeActivity.requestAlipayOrder writes this preference before its order request;
            // if it is missing, the default empty string leaves only the unit "元".
            priceView.setText(SpUtils.getString(this, "alipayrecharge", "") + "元");
        } else if (status.equals("1")) {
            payMethodView.setText("余额支付");
            // total_fee is optional here; when it is absent the price view keeps the text from the
            // layout.
            if (totalFee != null) {
                priceView.setText(totalFee + "元");
            }
        } else {
            statusImage.setBackground(getResources().getDrawable(R.drawable.fail));
            rechargeResultView.setText("支付失败");
        }

        // Neither listener calls setResult, so a caller that started this screen for a result
        // receives RESULT_CANCELED.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
