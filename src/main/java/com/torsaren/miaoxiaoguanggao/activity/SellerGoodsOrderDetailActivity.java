/*
 * Shows one goods order to the seller and lets them record shipment. The seller can either send an
 * express number and company, or confirm in a dialog to mark the order shipped without tracking
 * details. The order arrives as a serializable extra and is read in initViews, which must run
 * before setListeners because the listeners use the views it finds. Both network calls post a
 * multipart form with the stored user id and token; on status 1 they swap the express form for the
 * order summary and set resultState to 1. Either back path returns result code 0 with that state,
 * so the caller can decide whether to refresh.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/**
 * 商家的商品订单信息页面
 */

public class SellerGoodsOrderDetailActivity extends AppCompatActivity {
    //点击后退的事件
    private RelativeLayout backLayout;

    //买家姓名
    private TextView buyerNameView;
    private TextView buyerAddressView;

    //商家姓名
    private TextView sellerNameView;
    private TextView sellerAddressView;

    private EditText expressNumberInput;
    private EditText expressCompanyInput;

    private TextView confirmButton;

    /**
     * The first layout holds the express form and the second the order summary; a successful
     * request hides the first and shows the second.
     */
    private LinearLayout expressInfoLayout;
    private LinearLayout goodsOrderInfoLayout;

    private TextView priceView;

    //不用再邮了
    private TextView noPostButton;

    /**
     * Read from the launching intent; every request sends its goods_order_id, and the success
     * handlers show its goods_price.
     */
    GoodsOrderResult.GoodsOrder goodsOrder;

    //刷新的参数
    private int resultState = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_goods_order_detail);
        initViews();
        setListeners();
    }

    public void initViews() {
        Intent intent = getIntent();
        // Requires the caller to put a bundle under "goods_order_bundle" holding the order under
        // "goods_order"; without that bundle, this line throws a NullPointerException.
        Bundle bundle = intent.getBundleExtra("goods_order_bundle");
        goodsOrder = (GoodsOrderResult.GoodsOrder) bundle.get("goods_order");

        Log.i("goods_order", goodsOrder.state);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);

        buyerNameView = (TextView) findViewById(R.id.tv_buyer_name);
        buyerAddressView = (TextView) findViewById(R.id.tv_buyer_address);

        sellerNameView = (TextView) findViewById(R.id.tv_seller_name);
        sellerAddressView = (TextView) findViewById(R.id.tv_seller_address);

        // Name and phone share one line, separated by a space.
        buyerNameView.setText(goodsOrder.buyer_name + " " + goodsOrder.buyer_phone);
        buyerAddressView.setText(goodsOrder.buyer_address);

        sellerNameView.setText(goodsOrder.seller_name + " " + goodsOrder.seller_phone);
        sellerAddressView.setText(goodsOrder.seller_address);

        expressNumberInput = (EditText) findViewById(R.id.et_order_number);
        expressCompanyInput = (EditText) findViewById(R.id.et_order_company);

        confirmButton = (TextView) findViewById(R.id.tv_sure);

        expressInfoLayout = (LinearLayout) findViewById(R.id.ll_save_express_info);
        goodsOrderInfoLayout = (LinearLayout) findViewById(R.id.ll_goods_order_info);

        priceView = (TextView) findViewById(R.id.tv_price);

        noPostButton = (TextView) findViewById(R.id.tv_no_post);
    }

    /**
     * Hardware back and the back layout below both return result code 0 with resultState, which is
     * -1 unless a shipment request succeeded.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("state", resultState);
        setResult(0, intent);
        finish();
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("state", resultState);
                setResult(0, intent);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitExpressInfo();
            }
        });

        noPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shipping without tracking is confirmed first: only the positive button sends the
                // request, and the negative one just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SellerGoodsOrderDetailActivity.this);
                builder.setMessage("确认发货后，记得提醒买家尽快确认收货");

                builder.setPositiveButton("确认发货", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("queren fahuo " , "dsdsds" + which);
                        confirmShipment();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Both fields must be non-empty; otherwise a toast is shown and nothing is sent.
     */
    public void submitExpressInfo() {
        String expressNumber = expressNumberInput.getText().toString();
        String expressCompany = expressCompanyInput.getText().toString();

        if (TextUtils.isEmpty(expressNumber) || TextUtils.isEmpty(expressCompany)) {
            ToastUtil.show(getApplicationContext(), "请输入物流单号或货流公司名称");
            return;
        }

        // Credentials come from shared preferences and default to empty strings when absent.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String url = ConstantValue.serverUrl + "/goods/saveGoodsOrderExpressInfo.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);
        builder.addFormDataPart("express_number", expressNumber);
        builder.addFormDataPart("express_company", expressCompany);

        OkHttpUtil httpUtil = new OkHttpUtil(this);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String json) {
                Log.i("data", json);
                BaseResult model = CommonUtils.getGson().fromJson(json, BaseResult.class);
                // Only status 1 changes the screen; any other status, or a call to onError, leaves
                // the form visible and resultState unchanged.
                if (model.status == 1) {
                    ToastUtil.show(getApplicationContext(), "发货信息上传成功");
                    expressInfoLayout.setVisibility(View.GONE);
                    goodsOrderInfoLayout.setVisibility(View.VISIBLE);

                    // The price is shown as its string form followed by 元.
                    priceView.setText(goodsOrder.goods_price.toString() + "元");
                    // Marks the order as changed, so both back paths report state 1.
                    resultState = 1;
                }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * Same flow as submitExpressInfo, but the form carries only the credentials and the order id,
     * with no express number or company and no input check.
     */
    public void confirmShipment() {

        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String url = ConstantValue.serverUrl + "/goods/expressGoods.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);

        OkHttpUtil httpUtil = new OkHttpUtil(this);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String json) {
                Log.i("data", json);
                BaseResult model = CommonUtils.getGson().fromJson(json, BaseResult.class);
                // Success handling matches submitExpressInfo: the form is hidden, the price is
                // shown and resultState is set to 1.
                if (model.status == 1) {
                    ToastUtil.show(getApplicationContext(), "已发货成功");
                    expressInfoLayout.setVisibility(View.GONE);
                    goodsOrderInfoLayout.setVisibility(View.VISIBLE);

                    priceView.setText(goodsOrder.goods_price.toString() + "元");
                    resultState = 1;
                }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }
}
