/*
 * Shows one goods order's refund request and lets the user agree to the refund. The order arrives
 * as a serialized object under "goods_order" inside the launching Intent's "goods_order_bundle"
 * bundle. onCreate runs initViews, which fills the views from that order, and then setListeners,
 * which uses the layout fields initViews set. Agreeing opens a confirmation dialog, and its
 * positive button calls agreeBackMoney, which posts the stored user id, token and order id as a
 * multipart form to the server's agreeBackMoney endpoint.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class RefuseBackMoneyStateActivity extends AppCompatActivity {

    /**
     * Set in initViews and read later by the history click and agreeBackMoney, so it must be
     * assigned before either can run.
     */
    private GoodsOrderResult.GoodsOrder goodsOrder;
    private RelativeLayout backLayout;
    private RelativeLayout agreeApplyLayout;
    private RelativeLayout serviceLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuse_back_money_state);
        initViews();
        setListeners();
    }

    public void initViews() {
        Bundle bundle = getIntent().getBundleExtra("goods_order_bundle");
        // The launching Intent must carry the "goods_order_bundle" extra, because getBundleExtra
        // returns null without it and this line then throws.
        goodsOrder = (GoodsOrderResult.GoodsOrder) bundle.get("goods_order");
        backLayout = findViewById(R.id.rl_back);
        agreeApplyLayout = findViewById(R.id.rl_agree_apply);
        serviceLayout = findViewById(R.id.rl_service);
        TextView goodsTitle = findViewById(R.id.tv_goods_title);
        TextView goodsDesc = findViewById(R.id.tv_goods_desc);
        TextView goodsPrice = findViewById(R.id.tv_goods_price);
        TextView backReason = findViewById(R.id.tv_back_reason);
        TextView backPrice = findViewById(R.id.tv_back_price);
        TextView backTime = findViewById(R.id.tv_back_time);
        TextView backNumber = findViewById(R.id.tv_back_number);
        RelativeLayout historyLayout = findViewById(R.id.rl_back_history);
        ImageView goodsThumb = findViewById(R.id.iv_goods_thumb);
        TextView expireTime = findViewById(R.id.tv_expire_time);
        TextView buyNumber = findViewById(R.id.tv_goods_number);
        goodsTitle.setText(goodsOrder.goods_title);
        goodsDesc.setText(goodsOrder.goods_desc);
        // toString is called directly on goods_value here and on back_money below, so both must be
        // non-null.
        goodsPrice.setText(goodsOrder.goods_value.toString());
        backReason.setText(goodsOrder.back_reason);
        backPrice.setText(goodsOrder.back_money.toString());
        backTime.setText(ParseTime.parseToDate(goodsOrder.back_time));
        backNumber.setText(goodsOrder.goods_order_id);
        buyNumber.setText(String.valueOf(goodsOrder.buy_number));
        // goods_thumb is joined to serverUrl with a "/", so it is a server-relative path.
        // DiskCacheStrategy.NONE keeps Glide from writing this image to its disk cache.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumb);
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Packs the same order under the same two keys this activity reads, so the history
                // screen gets the order in the shape used here.
                Intent intent = new Intent(RefuseBackMoneyStateActivity.this, BackMoneyHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goods_order", goodsOrder);
                intent.putExtra("goods_order_bundle", bundle);
                startActivity(intent);
            }
        });

        // The expiry text depends on both the order state and expire_time.
        expireTime.setText(ParseTime.getExpireTime(goodsOrder.state, goodsOrder.expire_time));
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        agreeApplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent when the layout is tapped. Only the dialog's positive button
                // calls agreeBackMoney, and the negative button just dismisses.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RefuseBackMoneyStateActivity.this);
                alertDialogBuilder.setMessage("确定同意退款");
                alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // agreeBackMoney only enqueues the request, so the dialog closes without
                        // waiting for the server.
                        agreeBackMoney();
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            }
        });
    }

    public void agreeBackMoney() {
        // SpUtils falls back to "" for both values, so if they were never stored, empty strings
        // are posted.
        String userid = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/goods/agreeBackMoney.do";

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("buyer_user_id", userid);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);

        OkHttpUtil okHttpUtil = new OkHttpUtil(RefuseBackMoneyStateActivity.this);
        // On success the body is only logged, and onError is empty. Neither callback updates the
        // views or finishes the activity.
        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(RefuseBackMoneyStateActivity.this) {
            @Override
            public void onSuccessData(String string) {
                Log.i("data", string);
            }

            @Override
            public void onError(String errMsg) {

            }
        });
    }
}
