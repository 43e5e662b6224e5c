/*
 * Shows the outcome of a payment from the "status" and "total_fee" intent extras. "9000" displays
 * success with the amount that PayActivity saved under alipayrecharge. "1" displays a balance
 * payment with total_fee. Any other status swaps in the fail icon and the failure text. The back
 * area and the finish button both just close the screen.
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

public class PayGoodsResultActivity extends AppCompatActivity {

    private String status;
    private TextView priceView;
    private TextView resultView;
    private TextView payMethodView;
    private ImageView rechargedIcon;
    private boolean paySuccess = false;
    private String totalFee;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_goods_result);
        Intent intent = getIntent();
        // Must be non-null, because initViews calls equals on it.
        status = intent.getStringExtra("status");
        totalFee = intent.getStringExtra("total_fee");
        initViews();

    }

    public void initViews() {
        RelativeLayout backLayout = findViewById(R.id.rl_back);
        TextView finishedView = findViewById(R.id.tv_finished);
        priceView = findViewById(R.id.tv_price);
        resultView = findViewById(R.id.tv_recharge_result);
        rechargedIcon = findViewById(R.id.iv_recharged);
        payMethodView = findViewById(R.id.tv_pay_method);

        if (status.equals("9000")) {
            paySuccess = true;
            resultView.setText("支付成功");
            // Falls back to an empty string when no Alipay amount was saved, so the label then
            // reads just "元".
            String alipaymoney = SpUtils.getString(this, "alipayrecharge", "");
            priceView.setText(alipaymoney + "元");
        } else if (status.equals("1")) {
            payMethodView.setText("余额支付");
            // total_fee is optional; without it the price view keeps its layout text.
            if (totalFee != null) {
                priceView.setText(totalFee + "元");
            }
        } else {
            rechargedIcon.setBackground(getResources().getDrawable(R.drawable.fail));
            resultView.setText("支付失败");
        }

        // Both buttons only finish, returning to whichever screen launched this one.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
