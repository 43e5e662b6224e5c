/*
 * Shows one goods order for which the buyer has requested a refund, and lets the seller refuse or
 * agree. The order arrives inside the launching intent, and onCreate fills the views from it
 * before wiring the click handlers, which read the fields that initViews assigns. Refusing hands
 * the same order to another screen and waits for its result. Agreeing asks for confirmation and
 * then posts a form to the server. Either outcome is passed back to the caller as a "state" extra,
 * and this activity closes.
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
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * 卖家处理退款申请的页面
 */
public class SellerHandleBackMoneyActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView backProgress;
    private RelativeLayout serviceLayout;
    private RelativeLayout refuseApplyLayout;
    private RelativeLayout agreeApplyLayout;
    /**
     * Set once in initViews. The history, refuse and agree actions all read it.
     */
    private GoodsOrderResult.GoodsOrder goodsOrder;
    /**
     * Request code for the refuse screen, matched again in onActivityResult.
     */
    public static final int REQUEST_REFUSE_BACK_MONEY = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_handle_back_money);
        // Must run before initListeners, because the listeners are attached to the layout fields
        // assigned here.
        initViews();
        initListeners();
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("goods_order_bundle");
        // Precondition: the intent must carry a bundle named "goods_order_bundle" holding the
        // order under "goods_order". A missing bundle or order makes this line or the following
        // reads throw.
        goodsOrder = (GoodsOrderResult.GoodsOrder) bundle.get("goods_order");
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backProgress = (TextView) findViewById(R.id.tv_back_progress);
        serviceLayout = (RelativeLayout) findViewById(R.id.rl_service);
        refuseApplyLayout = (RelativeLayout) findViewById(R.id.rl_refuse_apply);
        TextView goodsTitleView = (TextView) findViewById(R.id.tv_goods_title);
        TextView goodsDescView = (TextView) findViewById(R.id.tv_goods_desc);
        TextView goodsPriceView = (TextView) findViewById(R.id.tv_goods_price);
        TextView backReasonView = (TextView) findViewById(R.id.tv_back_reason);
        TextView backPriceView = (TextView) findViewById(R.id.tv_back_price);
        TextView backTimeView = (TextView) findViewById(R.id.tv_back_time);
        TextView backNumberView = (TextView) findViewById(R.id.tv_back_number);
        RelativeLayout historyLayout = (RelativeLayout) findViewById(R.id.rl_back_history);
        ImageView thumbView = (ImageView) findViewById(R.id.iv_goods_thumb);
        refuseApplyLayout = (RelativeLayout) findViewById(R.id.rl_refuse_apply);
        agreeApplyLayout = (RelativeLayout) findViewById(R.id.rl_agree_apply);
        TextView expireTimeView = (TextView) findViewById(R.id.tv_expire_time);
        TextView goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);
        goodsTitleView.setText(goodsOrder.goods_title);
        goodsDescView.setText(goodsOrder.goods_desc);
        goodsPriceView.setText(goodsOrder.goods_price.toString());
        backReasonView.setText(goodsOrder.back_reason);
        backPriceView.setText(goodsOrder.back_money.toString());
        backTimeView.setText(ParseTime.parseToDate(goodsOrder.back_time));
        backNumberView.setText(goodsOrder.goods_order_id);
        goodsNumberView.setText(String.valueOf(goodsOrder.goods_number));
        // The thumbnail URL is the server URL, a slash and the order's relative thumb path. Disk
        // caching is turned off, so the image is not stored on disk between loads.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbView);
        // The history screen receives the order in the same bundle shape this activity expects.
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SellerHandleBackMoneyActivity.this, BackMoneyHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goods_order", goodsOrder);
                intent.putExtra("goods_order_bundle", bundle);
                startActivity(intent);
            }
        });
        // A state of "6" is shown as an already refused request. The refuse button is hidden, but
        // the agree button stays visible.
        if (goodsOrder.state.equals("6")) {
            backProgress.setText("您已拒绝买家退款申请");
            refuseApplyLayout.setVisibility(View.GONE);
        }
        // The expiry text depends on both the order state and its expire_time.
        expireTimeView.setText(ParseTime.getExpireTime(goodsOrder.state, goodsOrder.expire_time));
    }


    /**
     * Relies on initViews having assigned backLayout, refuseApplyLayout and agreeApplyLayout;
     * otherwise the setOnClickListener calls throw.
     */
    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refuseApplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SellerHandleBackMoneyActivity.this, RefuseBackMoneyGoodsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("goods_order", goodsOrder);
                intent.putExtra("goods_order_bundle", bundle);
                // The refuse screen's answer comes back through onActivityResult with
                // REQUEST_REFUSE_BACK_MONEY.
                startActivityForResult(intent, REQUEST_REFUSE_BACK_MONEY);
            }
        });
        agreeApplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SellerHandleBackMoneyActivity.this);
                builder.setMessage("确定同意退款");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes after agreeBackMoney returns, whatever the server
                        // later answers.
                        agreeBackMoney();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * 同意买家退款申请
     */
    public void agreeBackMoney() {
        // Credentials come from shared preferences. An absent key yields an empty string, which is
        // still sent.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/goods/agreeBackMoney.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        // The server identifies the refund by the seller name and the order id, alongside the user
        // id and token.
        builder.addFormDataPart("name", goodsOrder.seller_name);
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);
        new OkHttpUtil(this).postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                // Only status 1 counts as success. Any other status leaves the screen open and
                // shows nothing.
                if (baseResult.status.intValue() == 1) {
                    ToastUtil.show(getApplicationContext(), "你已同意买家退款申请");
                    Intent intent = new Intent();
                    // Agreement is reported to the caller as result code 1 with state 2. Refusal,
                    // in onActivityResult, uses result code 0 with state 1, so the caller can tell
                    // the two apart by either value.
                    intent.putExtra("state", 2);
                    setResult(1, intent);
                    finish();
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Forwards only a confirmed refusal. For example, if the refuse screen returns state 1, this
     * activity returns result code 0 with state 1 and finishes. A null intent, such as when the
     * child is closed without setting a result, or any other state keeps this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REFUSE_BACK_MONEY) {
            if (data != null) {
                // A missing extra gives -1, which never matches 1.
                int state = data.getIntExtra("state", -1);
                Log.i("state", state + "");
                if (state == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("state", state);
                    setResult(0, intent);
                    finish();
                }
            }
        }

    }
}
