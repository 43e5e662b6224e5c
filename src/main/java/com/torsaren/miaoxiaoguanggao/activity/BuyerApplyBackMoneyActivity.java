/*
 * Shows a seller the buyer's refund request on an order and lets them call the buyer or go on to
 * handle it. The order arrives serialized in the "goods_order_bundle" extra under "goods_order"
 * and fills every view once. A cancelled request (state "8") hides the handle button. The handling
 * screen is started for result, and onActivityResult relays its "state" to this screen's caller
 * before finishing.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;

import com.bumptech.glide.Glide;

/**
 * 卖家活动
 *
 * 买家申请退款的页面
 */
public class BuyerApplyBackMoneyActivity extends AppCompatActivity {
    /**
     * Identifies the handling screen's answer in onActivityResult.
     */
    public static final int REQUEST_HANDLE_BACK_MONEY = 0;
    private GoodsOrderResult.GoodsOrder goodsOrder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_apply_back_moneyl);
        initViews();
    }

    public void initViews() {
        goodsOrder = (GoodsOrderResult.GoodsOrder) getIntent().getBundleExtra("goods_order_bundle").get("goods_order");

        //返回
        RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        TextView priceView = (TextView) findViewById(R.id.tv_price);//金额
        ImageView goodsThumbView = (ImageView) findViewById(R.id.iv_goods_thumb);//广告头图
        TextView goodsTitleView = (TextView) findViewById(R.id.tv_goods_name);//广告名称
        TextView contactBuyerView = (TextView) findViewById(R.id.tv_contact_buyer);//联系买家
        TextView buyerNameView = (TextView) findViewById(R.id.tv_buyer_name);//买家名称
        TextView orderNumberView = (TextView) findViewById(R.id.tv_order_number);//订单号
        TextView tradeTimeView = (TextView) findViewById(R.id.tv_trade_time) ;//成交时间
        TextView handleApplyBackMoneyView = (TextView) findViewById(R.id.tv_handle_apply_back_money);//处理退款申请
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The amount shown is the requested refund, back_money, not the goods price.
        priceView.setText(goodsOrder.back_money.toString());
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumbView);

        goodsTitleView.setText(goodsOrder.goods_title);
        contactBuyerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a tel: URI opens the dialer with the buyer's number filled in,
                // without placing the call.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("tel:" + goodsOrder.buyer_phone));
                startActivity(intent);
            }
        });
        buyerNameView.setText(goodsOrder.buyer_name);
        orderNumberView.setText(goodsOrder.goods_order_id);
        tradeTimeView.setText(ParseTime.parseToDateTime(goodsOrder.created_time));
        TextView applyDescView = (TextView) findViewById(R.id.tv_apply_desc);
        // Only state "8" means the buyer withdrew: the message replaces the description and the
        // handle button is hidden with no listener. Every other state gets the listener.
        if (goodsOrder.state.equals("8")) {
            applyDescView.setText("买家已取消退款申请");
            handleApplyBackMoneyView.setVisibility(View.GONE);
        } else {
            handleApplyBackMoneyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BuyerApplyBackMoneyActivity.this, SellerHandleBackMoneyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods_order", goodsOrder);
                    intent.putExtra("goods_order_bundle", bundle);
                    // The handling screen is started for result so that the seller's decision can
                    // be passed back up.
                    startActivityForResult(intent, REQUEST_HANDLE_BACK_MONEY);
                }
            });
        }
    }

    /**
     * Two independent checks run in order. The first matches the request code and forwards only
     * state 1, as result code 0. The second ignores the request code, needs result code 1 and
     * forwards only state 2, as result code 1. For example, when the handler returns result code 1
     * with state 2, the first check skips it and the second relays it; state -1 or any other value
     * leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HANDLE_BACK_MONEY && data != null) {
            int state = data.getIntExtra("state", -1);
            Log.i("state", state + "");
            if (state == 1) {
                Intent intent = new Intent();
                intent.putExtra("state", state);
                setResult(0, intent);
                finish();
            }
        }

        if (resultCode == 1 && data != null) {
            int state = data.getIntExtra("state", -1);
            Log.i("state", state + "");
            if (state == 2) {
                Intent intent = new Intent();
                intent.putExtra("state", state);
                setResult(1, intent);
                finish();
            }
        }
    }
}
