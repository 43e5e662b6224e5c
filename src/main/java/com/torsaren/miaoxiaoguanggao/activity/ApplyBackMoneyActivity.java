/*
 * Shows a goods order passed in through an intent bundle and lets the user choose between a
 * refund-only request and a return-and-refund request, each opened as a child activity with the
 * same bundle. When a child returns a result intent, the "state" extra is forwarded to this
 * activity's caller and the screen closes. The result code sent upward reverses the request code:
 * back-goods (request 1) returns 0, and only-refund (request 0) returns 1.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;

import com.bumptech.glide.Glide;

public class ApplyBackMoneyActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private GoodsOrderResult.GoodsOrder goodsOrder;
    /**
     * Request codes for the two child screens; onActivityResult uses them to pick the result code
     * sent upward.
     */
    public static final int REQUEST_ONLY_BACK_MONEY = 0;
    public static final int REQUEST_BACK_GOODS = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_back_money);
        initViews();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);

        TextView tv_goods_title = (TextView) findViewById(R.id.tv_goods_title);
        TextView tv_goods_desc = (TextView) findViewById(R.id.tv_goods_desc);
        TextView tv_goods_price = (TextView) findViewById(R.id.tv_goods_price);
        ImageView iv_thumb = (ImageView) findViewById(R.id.iv_goods_thumb);

        Intent intent = getIntent();
        // Precondition: the launching intent carries a "goods_order_bundle" bundle holding a
        // serialized GoodsOrder under "goods_order"; otherwise the lookup yields null and the
        // field accesses below fail.
        Bundle boudle = intent.getBundleExtra("goods_order_bundle");
        goodsOrder = (GoodsOrderResult.GoodsOrder) boudle.get("goods_order");
        tv_goods_title.setText(goodsOrder.goods_title);
        tv_goods_desc.setText(goodsOrder.goods_desc);
        tv_goods_price.setText("￥" + goodsOrder.goods_price.toString());
        // Thumbnail paths are relative to the server root, so they are joined with a slash, and
        // disk caching is turned off.
        Glide.with(getApplicationContext())
                .load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(iv_thumb);

        LinearLayout ll_only_back_money = (LinearLayout) findViewById(R.id.ll_only_back_money);
        LinearLayout ll_back_goods_money = (LinearLayout) findViewById(R.id.ll_back_goods_money);
        ll_only_back_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("activity", "onClick: dsdsdsds");
                // Both choices rebuild the same bundle layout this activity received, so the child
                // activities read the order with the same keys.
                Intent intent = new Intent(ApplyBackMoneyActivity.this, OnlyBackMoneyActivity.class);
                Bundle boudle = new Bundle();
                boudle.putSerializable("goods_order", goodsOrder);
                intent.putExtra("goods_order_bundle", boudle);
                startActivityForResult(intent, REQUEST_ONLY_BACK_MONEY);
            }
        });
        ll_back_goods_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("activity","onClick: abc");
                Intent intent = new Intent(ApplyBackMoneyActivity.this, BackMoneyGoodsActivity.class);
                Bundle boudle = new Bundle();
                boudle.putSerializable("goods_order", goodsOrder);
                intent.putExtra("goods_order_bundle", boudle);
                startActivityForResult(intent, REQUEST_BACK_GOODS);
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplyBackMoneyActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result code is ignored; a non-null result intent alone triggers forwarding,
        // and a child that returns none leaves this screen open.
        if(requestCode==REQUEST_BACK_GOODS) {
            Log.i("state2","dss");
            if (data != null) {
                Intent intent = new Intent();
                // A child intent without "state" forwards -1.
                intent.putExtra("state", data.getIntExtra("state",-1));
                Log.i("state2", data.getIntExtra("state",-1)+"");
                // The back-goods request is reported upward as result code 0.
                setResult(0, intent);
                finish();
            }
        }
        if(requestCode==REQUEST_ONLY_BACK_MONEY) {
            if (data != null) {
                Intent intent = new Intent();
                intent.putExtra("state", data.getIntExtra("state",-1));
                Log.i("state1", data.getIntExtra("state",-1)+"");
                // The only-refund request is reported upward as result code 1, the reverse of its
                // request code.
                setResult(1, intent);
                finish();
            }
        }
    }
}
