/*
 * Shows the result of an Alipay top-up from the "status" extra. "9000" shows success with the
 * amount saved under the "alipayrecharge" preference; any other value shows the failure icon and
 * text. One result intent is built with "9000" or "0000", and both the back row and the finish
 * text return it with result code 4. RechargeActivity.onActivityResult reads that intent to end
 * itself with the same status.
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

// 支付宝付款后的结果界面
public class RechargeByAliResultActivity extends AppCompatActivity {

    private String status;
    private TextView priceView;
    private TextView rechargeResultView;
    private ImageView statusImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_ali_result);
        Intent intent = getIntent();
        // Must be present, since initViews calls equals on it.
        status = intent.getStringExtra("status");

        initViews();
    }

    public void initViews() {
        RelativeLayout backLayout = findViewById(R.id.rl_back);
        TextView finishedView = findViewById(R.id.tv_finished);

        priceView = findViewById(R.id.tv_price);
        rechargeResultView = findViewById(R.id.tv_recharge_result);
        statusImage = findViewById(R.id.iv_recharged);

        // Built once and captured by both listeners, so either exit returns the same status.
        final Intent intent = new Intent();

        if (status.equals("9000")) {
            intent.putExtra("status", "9000");
            rechargeResultView.setText("充值成功");
            priceView.setText(SpUtils.getString(this, "alipayrecharge", "") + "元");
        } else {
            intent.putExtra("status", "0000");
            statusImage.setBackground(getResources().getDrawable(R.drawable.fail));
            rechargeResultView.setText("充值失败");
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 4 equals RechargeActivity's RESULT_RECHARGE. Leaving by the system back key
                // skips setResult, and the caller then gets null data.
                setResult(4, intent);
                finish();
            }
        });

        finishedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(4, intent);
                finish();
            }
        });
    }

}
