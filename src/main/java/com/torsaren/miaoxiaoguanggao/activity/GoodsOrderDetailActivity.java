/*
 * Shows one goods order's progress, price and shipping details, taken from the
 * "goods_order_bundle" extra. For orders whose order_state is "2", it also lets the buyer confirm
 * receipt after a dialog. bindViews picks one display branch from state and order_state,
 * initListeners wires the back row, and confirmReceipt posts the confirmation and updates the
 * screen on success. resultState starts at -1 and becomes 1 only after a successful confirmation,
 * and both back paths return it under "state" with result code 0.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import okhttp3.MultipartBody;

public class GoodsOrderDetailActivity extends AppCompatActivity {
    GoodsOrderResult.GoodsOrder order;
    private RelativeLayout backLayout;
    private TextView statusText;
    private ImageView finalProgressIcon;
    private TextView confirmButton;
    /**
     * -1 means the order was not changed on this screen. confirmReceipt sets it to 1 on success so
     * the caller can react.
     */
    private int resultState=-1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_order_detail);
        bindViews();
        initListeners();
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra("state",resultState);
        setResult(0,intent);
        finish();
    }

    public void bindViews(){
        Intent intent=getIntent();
        Bundle goodsOrderBundle=intent.getBundleExtra("goods_order_bundle");
        // Precondition: the intent must carry "goods_order_bundle" with a "goods_order" entry, or
        // the uses of order that follow throw.
        order= (GoodsOrderResult.GoodsOrder) goodsOrderBundle.get("goods_order");
        String from=intent.getStringExtra("from");
        Log.i("goods_order",order.state);
        backLayout= (RelativeLayout) findViewById(R.id.rl_back);
        statusText= (TextView) findViewById(R.id.tv_desc_four);
        TextView descThree= (TextView) findViewById(R.id.tv_desc_three);
        ImageView progressThree= (ImageView) findViewById(R.id.iv_progress_three);
        finalProgressIcon= (ImageView) findViewById(R.id.iv_progress_four);
        confirmButton= (TextView) findViewById(R.id.tv_sure);
        TextView desc= (TextView) findViewById(R.id.tv_desc);
        TextView priceText= (TextView) findViewById(R.id.tv_price);
        // The price is shown as the value's string form plus "元", so a value of 12.5 reads
        // "12.5元".
        priceText.setText(order.goods_value.toString()+"元");
        LinearLayout expressLayout= (LinearLayout) findViewById(R.id.ll_express_info);
        TextView orderNumberText= (TextView) findViewById(R.id.et_order_number);
        TextView companyText= (TextView) findViewById(R.id.et_order_company);
        // When opened from "MySellerGoods" the confirm button is hidden whatever the state. A
        // missing "from" extra leaves it visible.
        if(from!=null && from.equals("MySellerGoods")){
            confirmButton.setVisibility(View.GONE);
        }
        // state "10" is checked first and overrides order_state: both later progress icons are
        // filled and the order is shown as settled and completed. order_state is examined only
        // when state is not "10". Values other than "1", "2" and "3" leave the layout's defaults.
        if(order.state.equals("10")){
            confirmButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            progressThree.setBackgroundResource(R.drawable.goods_order_progress);
            finalProgressIcon.setBackgroundResource(R.drawable.goods_order_progress);
            if(!TextUtils.isEmpty(order.express_company) && !TextUtils.isEmpty(order.express_number)){
                expressLayout.setVisibility(View.VISIBLE);
                orderNumberText.setText(order.express_number);
                companyText.setText(order.express_company);
            }
            desc.setText("资金已结算");
            statusText.setText("交易已完成");
        }else if(order.order_state.equals("1")){
            confirmButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            descThree.setText("待发货");
            statusText.setText("待收货");
        }else if(order.order_state.equals("2")){
            progressThree.setBackgroundResource(R.drawable.goods_order_progress);
            // Only this branch attaches a click handler to the confirm button. The buyer must
            // accept the dialog before confirmReceipt sends anything.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(GoodsOrderDetailActivity.this);
                    builder.setMessage("确认收货后货款将打入卖家账号");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // confirmReceipt only starts the request, so the dialog closes without
                            // waiting for the server's answer.
                            confirmReceipt();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
            statusText.setText("待收货");
            if(!TextUtils.isEmpty(order.express_company) && !TextUtils.isEmpty(order.express_number)){
                expressLayout.setVisibility(View.VISIBLE);
                orderNumberText.setText(order.express_number);
                companyText.setText(order.express_company);
            }
        }else if(order.order_state.equals("3")){
            confirmButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            progressThree.setBackgroundResource(R.drawable.goods_order_progress);
            finalProgressIcon.setBackgroundResource(R.drawable.goods_order_progress);
            if(!TextUtils.isEmpty(order.express_company) && !TextUtils.isEmpty(order.express_number)){
                expressLayout.setVisibility(View.VISIBLE);
                orderNumberText.setText(order.express_number);
                companyText.setText(order.express_company);
            }
        }
    }

    /**
     * The back row returns the same result as onBackPressed, so either way out reports
     * resultState.
     */
    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("state",resultState);
                setResult(0, intent);
                finish();
            }
        });
    }

    /**
     * Reads the credentials from SpUtils on each call and posts the order id. On status 1 it
     * records resultState 1, marks the trade finished and fills the final progress icon. Any other
     * status, and any request error, leaves the screen unchanged.
     */
    public void confirmReceipt(){
        String userId= SpUtils.getString(getApplicationContext(),"userid","");
        String token= SpUtils.getString(getApplicationContext(),"token","");
        String url= ConstantValue.serverUrl+"/goods/receiveGoods.do";
        MultipartBody.Builder multipartBuilder=new MultipartBody.Builder();
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);
        multipartBuilder.addFormDataPart("goods_order_id",order.goods_order_id);
        new OkHttpUtil(this).postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String result) {
                Log.i("data",result);
                Gson gson= CommonUtils.getGson();
                BaseResult baseResult=gson.fromJson(result, BaseResult.class);
                if(baseResult.status==1){
                    resultState=1;
                    statusText.setText("交易完成");
                    finalProgressIcon.setBackgroundResource(R.drawable.goods_order_progress);
                    confirmButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    confirmButton.clearFocus();
                    // Removing the listener stops the same order from being confirmed a second
                    // time from this screen.
                    confirmButton.setOnClickListener(null);
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
    }
}
