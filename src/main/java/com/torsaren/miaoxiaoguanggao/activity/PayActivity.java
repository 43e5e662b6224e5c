/*
 * Checkout for buying leaflet copies of an ad. It reads the count and unit price from the
 * launching intent, computes the total, and lets the user pay from balance, through Alipay or
 * through WeChat. The three check boxes act as one exclusive choice, and the submit button routes
 * to checkPayPassword, payByAlipay or payByWeChat. A "paysuccess" flag in SpUtils blocks a second
 * submit: showOrderInfo clears it and payHandler sets it after an Alipay "9000" result. A balance
 * payment first asks the server about the pay password, then either opens
 * SettingPayPasswordActivity or slides in the InputPwdFragment panel. The Alipay SDK call runs on
 * a worker thread and posts its result back through payHandler.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.alipay.AuthResult;
import com.torsaren.miaoxiaoguanggao.alipay.PayResult;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.PayOrder;
import com.torsaren.miaoxiaoguanggao.entity.WeiXinPrePay;
import com.torsaren.miaoxiaoguanggao.fragment.InputPwdFragment;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.math.BigDecimal;
import java.util.Map;

import okhttp3.MultipartBody;

public class PayActivity extends AppCompatActivity {

    /**
     * "what" codes for payHandler; the Alipay worker thread in payByAlipay posts MSG_ALIPAY_PAY.
     */
    private static final int MSG_ALIPAY_PAY = 1;
    private static final int MSG_ALIPAY_AUTH = 2;
    /**
     * Count times unit price, set in showOrderInfo. Its toString() is the amount sent with the
     * Alipay and WeChat requests and stored for the result screens.
     */
    private BigDecimal totalFee;
    /**
     * Tracks whether the password panel is meant to be visible, so that onBackPressed hides the
     * panel before it closes the screen.
     */
    private boolean passwordShowing = false;
    private FrameLayout passwordContainer;
    private FragmentTransaction transaction;

    private InputPwdFragment passwordFragment;
    private FragmentManager fragmentManager;

    ImageView backView;
    TextView totalView;
    TextView priceView;
    TextView totalMoneyView;
    CheckBox balanceCheckBox;
    CheckBox alipayCheckBox;
    CheckBox wechatCheckBox;
    TextView submitView;

    /**
     * Ad id from the launching intent. It is sent in both third-party payment forms and passed on
     * to SettingPayPasswordActivity.
     */
    public String adId;
    /**
     * Created lazily by whichever request path runs first, then reused by the others.
     */
    private OkHttpUtil httpUtil;
    /**
     * Rebuilt on every WeChat attempt and kept so the success callback can send the pay request
     * through it.
     */
    private IWXAPI wxApi;
    private int payStatus;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);

        // This order matters: showOrderInfo and setListeners use the views that initViews looks
        // up.
        initViews();
        showOrderInfo();
        setListeners();
    }

    @Override
    public void onBackPressed() {
        // Back first slides the password panel away if it is up; only a second press closes the
        // screen.
        if(passwordShowing){
            hidePasswordPanel();
        }else{
            finish();
        }


    }

    public void initViews(){
        //密码输入框
        fragmentManager = getSupportFragmentManager();
        passwordFragment = new InputPwdFragment();
        InputPwdFragment inputPwdFragment = passwordFragment;

        backView = findViewById(R.id.iv_back);
        totalView = findViewById(R.id.tv_total);
        priceView = findViewById(R.id.tv_price);
        totalMoneyView = findViewById(R.id.tv_total_money);
        balanceCheckBox = findViewById(R.id.cb_balance);
        alipayCheckBox = findViewById(R.id.cb_alipay);
        wechatCheckBox = findViewById(R.id.cb_weipay);
        submitView = findViewById(R.id.tv_submit);
        passwordContainer = findViewById(R.id.fragment_input_password);
        // The password fragment is committed into its container at once; whether the user sees it
        // is controlled separately by showPasswordPanel and hidePasswordPanel.
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_input_password, inputPwdFragment);
        transaction.commit();
    }

    public void showOrderInfo() {
        Intent intent = getIntent();
        String total = intent.getStringExtra("number");
        String price = intent.getStringExtra("price");
        adId = intent.getStringExtra("ad_id");
        totalView.setText("总共：" + total + "份");
        priceView.setText("每份：" + price + "元");
        // BigDecimal keeps decimal prices exact, so "3" copies at "0.5" gives a total of 1.5. Both
        // extras must be numeric strings, or the constructor throws.
        totalFee = new BigDecimal(total).multiply(new BigDecimal(price));
        totalMoneyView.setText("总费用：" + totalFee.toString() + "元");
        //重置支付状态
        SpUtils.setBoolean(getApplicationContext(), "paysuccess", false);
    }

    public void setListeners(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Checking any box unchecks the other two. Unchecking a box changes nothing else, so all
        // three can end up clear, and submit then shows the choose-method toast.
        balanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    alipayCheckBox.setChecked(false);
                    wechatCheckBox.setChecked(false);
                }
            }
        });

        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    balanceCheckBox.setChecked(false);
                    wechatCheckBox.setChecked(false);
                }
            }
        });

        wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    alipayCheckBox.setChecked(false);
                    balanceCheckBox.setChecked(false);
                }
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read from SpUtils rather than from a field, so an Alipay success
                // recorded by payHandler blocks any further submit until showOrderInfo resets it.
                boolean paysuccess = SpUtils.getBoolean(getApplicationContext(), "paysuccess", false);
                if (paysuccess) {
                    ToastUtil.show(getApplicationContext(), "已经支付成功");
                } else {
                    if (balanceCheckBox.isChecked()) {
                        checkPayPassword();
                    } else if (alipayCheckBox.isChecked()) {
                        payByAlipay();
                    } else if (wechatCheckBox.isChecked()) {
                        payByWeChat();
                    } else {
                        Toast.makeText(getApplicationContext(), "选择支付方式", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Opens the result screen without finishing this one, so back from the result returns here,
     * where the paysuccess guard stops a repeat payment.
     */
    public void openPayResult(String status){
        Intent intent = new Intent(PayActivity.this, PayLeafletResultActivity.class);
        intent.putExtra("status", status);
        startActivity(intent);
    }

    //支付宝支付
    public void payByAlipay() {
        String useridA = SpUtils.getString(PayActivity.this, "userid", "");
        String tokenA = SpUtils.getString(PayActivity.this, "token", "");
        // The server builds the signed Alipay order string from these form fields and returns it
        // in PayOrder.data.
        String payUrl = ConstantValue.serverUrl + "/pay/doPayByAliPay.do";
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder build = new MultipartBody.Builder();
        build.addFormDataPart("user_id", useridA);
        build.addFormDataPart("ad_id", adId);
        build.addFormDataPart("token", tokenA);
        build.addFormDataPart("total_express", totalFee.toString());
        httpUtil.postForm(payUrl, build, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onError(String err) {
                Log.i("error", err);
            }

            @Override
            public void onSuccessData(String returnData) {
                Gson gson = new Gson();
                PayOrder payOrder = gson.fromJson(returnData, PayOrder.class);
                // If the server returns no order string, nothing else happens and the user stays
                // on this screen.
                if (payOrder.data != null) {
                    final String payInfo = payOrder.data;
                    // Saved under the key that PayGoodsResultActivity reads to show the paid
                    // amount.
                    SpUtils.setString(getApplicationContext(), "alipayrecharge", totalFee.toString());
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow returns, which is why it runs on
                            // a new thread rather than on the main thread.
                            PayTask alipay = new PayTask(PayActivity.this);
                            Map<String, String> result = alipay.payV2(payInfo, false);
                            Message msg = new Message();
                            msg.what = MSG_ALIPAY_PAY;
                            msg.obj = result;
                            // The result map goes back through payHandler so that it is handled on
                            // the main thread.
                            payHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }

            }
        });
    }

    //微信支付
    public void payByWeChat() {
        String useridWX = SpUtils.getString(PayActivity.this, "userid", "");
        String tokenWX = SpUtils.getString(PayActivity.this, "token", "");
        wxApi = WXAPIFactory.createWXAPI(PayActivity.this, null);
        // If registration fails, the user is asked to check that the WeChat client is installed,
        // and no request is sent.
        boolean isRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
        if (isRegistered) {
            String wxPayUrl = ConstantValue.serverUrl + "/pay/wxpay.do";
            if (httpUtil == null) {
                httpUtil = new OkHttpUtil(this);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("user_id", useridWX);
            builder.addFormDataPart("description", "小广告-传单费用");
            builder.addFormDataPart("ad_id", adId);
            builder.addFormDataPart("token", tokenWX);
            builder.addFormDataPart("total_fee", totalFee.toString());
            builder.addFormDataPart("pay_type", "4");
            httpUtil.postForm(wxPayUrl, builder, new OkHttpUtil.HttpCallBack(this) {
                @Override
                public void onError(String err) {
                    Log.i("msg", "支付请求失败");
                }

                @Override
                public void onSuccessData(String returnData) {
                    Log.i("data", returnData);
                    WeiXinPrePay prepay = CommonUtils.getGson().fromJson(returnData, WeiXinPrePay.class);
                    // Only status 1 launches WeChat; any other status ends here silently after the
                    // log line.
                    if (prepay.status == 1) {
                        // WeChat reports the outcome to a separate callback activity, not here, so
                        // the amount and the "leaflet" mode are saved in SpUtils before the app is
                        // opened.
                        SpUtils.setString(getApplicationContext(), "weipayrecharge", String.valueOf(totalFee));
                        SpUtils.setString(getApplicationContext(), "weipaymode", "leaflet");
                        PayReq request = new PayReq();
                        request.appId = "YOUR_WECHAT_APP_ID";
                        request.partnerId = "YOUR_WECHAT_MCH_ID";
                        request.prepayId = prepay.data.prepayId;
                        request.nonceStr = prepay.data.nonceStr;
                        request.timeStamp = prepay.data.timeStamp;
                        // WeChat app payment expects this fixed package value, with prepayId,
                        // nonceStr, timeStamp and paySign all coming from the server's signed
                        // prepay response.
                        request.packageValue = "Sign=WXPay";
                        request.sign = prepay.data.paySign;
                        request.extData = "recharge";
                        wxApi.sendReq(request);
                    }

                }
            });
        } else {
            ToastUtil.show(getApplicationContext(), "请检查是否已安装微信客户端");
        }
    }

    //支付宝支付与授权结果处理
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY_PAY: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A "9000" status opens the success result and then sets paysuccess; any
                        // other status opens the result screen with "-1" and leaves the flag
                        // clear.
                        openPayResult("9000");
                        SpUtils.setBoolean(getApplicationContext(),"paysuccess",true);
                    } else {
                        openPayResult("-1");
                    }
                    break;
                }

                case MSG_ALIPAY_AUTH: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(PayActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(PayActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    //检查是否设置支付密码
    public void checkPayPassword() {
        String userid = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String urlPayP = ConstantValue.serverUrl + "/user/isSettingPayPassword.do";

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        // This builder sets the form type explicitly, while the Alipay and WeChat builders keep
        // OkHttp's default multipart type.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userid);
        builder.addFormDataPart("token", token);
        httpUtil.postForm(urlPayP, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String err) {
                Log.i("error", err);
            }

            @Override
            public void onSuccessData(String returnData) {
                Gson gson = new Gson();
                BaseResult baseResult = gson.fromJson(returnData, BaseResult.class);
                // Status 1 leads to setting a new password. Statuses 2 and 3 both open the entry
                // panel, 0 is only logged, and -1 shows the server's message.
                if (baseResult.status == 1) {
                    openSetPassword();
                } else if (baseResult.status == 2) {
                    showPasswordPanel();
                } else if (baseResult.status == 0) {
                    Log.i("result", "失败");
                } else if (baseResult.status == -1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                } else if (baseResult.status == 3) {
                    showPasswordPanel();
                }
            }
        });
    }

    //展示密码输入面板
    public void showPasswordPanel() {
        // The flag is set at once, before the queued UI work runs, so a back press in between
        // already treats the panel as shown.
        passwordShowing = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides up from one panel height below its place to its final spot over 300 ms;
                // setFillAfter keeps it at the end position.
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f
                );
                anim.setDuration(300);
                anim.setFillAfter(true);
                passwordContainer.startAnimation(anim);
                passwordContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    //隐藏密码输入面板
    public void hidePasswordPanel() {
        passwordShowing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reverse motion: from its place down by one panel height, with no fill-after
                // so the view does not stay parked offscreen.
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f
                );
                anim.setDuration(300);
                anim.setFillAfter(false);
                passwordContainer.startAnimation(anim);
                passwordContainer.setVisibility(View.GONE);
            }
        });
    }

    public void openSetPassword() {
        Intent intent = new Intent(PayActivity.this, SettingPayPasswordActivity.class);
        intent.putExtra("ad_id", adId);
        // Request code 1 is passed here, but onActivityResult checks only resultCode, not
        // requestCode.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 with status 1 means a password is now set, so the entry panel opens.
        // Result code 2 with status true closes checkout. Both branches read extras from data, so
        // it must be non-null for these codes.
        if(resultCode == 1){
            int status = data.getIntExtra("status", 0);
            if(status == 1){
                showPasswordPanel();
            }
        }
        if(resultCode == 2){
            boolean isCancel = data.getBooleanExtra("status", false);
            if(isCancel){
                finish();
            }
        }
    }
}
