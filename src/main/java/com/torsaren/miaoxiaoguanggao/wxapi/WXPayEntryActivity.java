/*
 * Shows WeChat Pay results. onCreate inflates pay_result, caches its views in initViews, then
 * hands the launching intent to the SDK. onNewIntent does the same for later intents, so a reused
 * instance still gets callbacks. onResp acts only on type 5 responses. On success it picks a
 * layout by the "weipaymode" preference: "leaflet" shows the price from "weipayrecharge" and sets
 * "paysuccess", and any other mode shows the order progress view. On failure, cancel or any other
 * code it shows the code with the fail icon, calls deleteOrder to remove the order stored under
 * "goods_order_id", and finishes.
 */
package com.torsaren.miaoxiaoguanggao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import okhttp3.MultipartBody;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	/**
	 * Created in onCreate; onNewIntent reuses it, so it must exist before a new intent is handled.
	 */
	private IWXAPI api;
    private TextView rechargeResult; //支付结果
    private ImageView rechargedIcon; //充值结果
    private LinearLayout descLayout; //海报展单
    private LinearLayout desc2Layout; //纯跳转
    private TextView price; //海报或展单价格
    private TextView price2; //纯转发充值价格
    private LinearLayout orderProgressLayout; //订单进程，请稍后
    private RelativeLayout stateLayout; //充值结果，海报和展单
    /**
     * Created lazily on the first deleteOrder call and reused after that.
     */
    private OkHttpUtil httpUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
        initViews();
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);

	}

	/**
	 * Must run after setContentView so findViewById resolves against the pay_result layout. The
	 * back and done buttons both just close the activity.
	 */
	public void initViews(){
        RelativeLayout rlback = (RelativeLayout) findViewById(R.id.rl_back);
        TextView tvFinished = (TextView) findViewById(R.id.tv_finished);
        price = (TextView) findViewById(R.id.tv_price);
        price2 = (TextView) findViewById(R.id.tv_price2);
        rechargeResult = (TextView) findViewById(R.id.tv_recharge_result);
        rechargedIcon = (ImageView) findViewById(R.id.iv_recharged);
        descLayout = (LinearLayout) findViewById(R.id.ll_desc);
        desc2Layout = (LinearLayout) findViewById(R.id.ll_desc2);
        rlback.setOnClickListener(new View.OnClickListener() { //后退按钮
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        tvFinished.setOnClickListener(new View.OnClickListener() { //完成按钮
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        orderProgressLayout = (LinearLayout) findViewById(R.id.ll_order_progress);
        stateLayout = (RelativeLayout) findViewById(R.id.rl_state);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the
		// launching one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	    // Incoming requests are only logged.
	    Log.i("req", req.getType()+"");
	}


    /**
     * Text for the latest result; it is rebuilt on every response that reaches the switch.
     */
    String message = "";
	@Override
	public void onResp(BaseResp resp) { //这个是微信的回调,在这里面获取到了结果
	    if (resp.getType() == 5){ //支付回调
            switch (resp.errCode){
                case 0:  //支付成功
                    //先判断是什么转发类型的
                    if (SpUtils.getString(this, "weipaymode", "").equals("leaflet")){ //是纯转发
                        //返回订单列表
                        finish();
                        desc2Layout.setVisibility(View.VISIBLE);
                        descLayout.setVisibility(View.GONE);
                        message = "支付成功";
                        rechargeResult.setText(message);
                        // For example, a stored weipayrecharge of "20" displays as "20元".
                        price2.setText(SpUtils.getString(this, "weipayrecharge", "") +"元");
                        // Persists the success flag in SpUtils under "paysuccess".
                        SpUtils.setBoolean(getApplicationContext(), "paysuccess", true);
                    }else { //是海报或者展单
                        // Hides the result and both description layouts so that only the order
                        // progress view is visible; this branch does not call finish.
                        stateLayout.setVisibility(View.GONE);
                        desc2Layout.setVisibility(View.GONE);
                        descLayout.setVisibility(View.GONE);
                        orderProgressLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case -1: //微信支付失败
                    // For example, errCode -1 yields "微信支付失败：-1".
                    message = "微信支付失败："+resp.errCode;
                    rechargeResult.setText(message);
                    rechargedIcon.setBackground(getResources().getDrawable(R.drawable.fail));
                    // deleteOrder only starts an asynchronous request, and finish follows at once;
                    // the request's callback just logs the reply.
                    deleteOrder();
                    finish();
                    break;
                case -2: //微信支付取消
                    message = "微信支付取消："+resp.errCode;
                    Log.i("errCode", message);
                    rechargedIcon.setBackground(getResources().getDrawable(R.drawable.fail));
                    //发送请求删除订单
                    rechargeResult.setText(message);
                    deleteOrder();
                    finish();
                    break;
                // Any code other than 0, -1 and -2 is treated as a failure and handled the same
                // way.
                default:
                    message = "微信支付未知异常："+resp.errCode;
                    rechargedIcon.setBackground(getResources().getDrawable(R.drawable.fail));
                    rechargeResult.setText(message);
                    deleteOrder();
                    finish();
                    break;
            }
        }
	}

    /**
     * Sends user_id, token and goods_order_id, all read from SpUtils, each an empty string when
     * the key is absent.
     */
    public void deleteOrder() { //发送请求删除订单
        String url = ConstantValue.serverUrl + "/goods/deleteGoodsOrderById.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", ""); //获取用户id
        String token = SpUtils.getString(getApplicationContext(), "token", ""); //获取用户token
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("goods_order_id", SpUtils.getString(getApplicationContext(), "goods_order_id", ""));
        // The server reply is only logged, and errors are ignored, so the result screen does not
        // depend on whether the delete succeeds.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
            }

            @Override
            public void onError(String e) {
            }
        });

    }
}
