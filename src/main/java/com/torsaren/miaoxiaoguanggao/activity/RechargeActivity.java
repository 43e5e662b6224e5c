/*
 * Lets the user enter an amount and top it up through Alipay or WeChat Pay. A submit click is
 * ignored while submitting is true; otherwise it dims the button and dispatches on the checked
 * box, and every early return or network callback clears the flag and restores the button. The
 * Alipay path posts the form to rechargeByAliPay.do and runs PayTask.payV2 on a worker thread. It
 * hands the result map to payHandler on the main thread, which on "9000" opens
 * RechargeByAliResultActivity; onActivityResult then finishes with that screen's status. The
 * WeChat path posts to wxpay.do and sends a PayReq built from the reply to the WeChat app, setting
 * recharged so back navigation reports "9000".
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.torsaren.miaoxiaoguanggao.entity.PayOrder;
import com.torsaren.miaoxiaoguanggao.entity.WeiXinPrePay;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.Map;

import okhttp3.MultipartBody;

public class RechargeActivity extends AppCompatActivity {
    private ImageView backButton;
    private EditText amountEdit;
    private CheckBox alipayCheckBox, weixinCheckBox;
    private TextView submitView;

    /**
     * Message codes for payHandler; MSG_ALIPAY_PAY is sent by the pay thread in startAlipayPay.
     */
    private static final int MSG_ALIPAY_PAY = 1;
    private static final int MSG_ALIPAY_AUTH = 2;
    /**
     * Request code for RechargeByAliResultActivity, matched in onActivityResult.
     */
    private static final int REQUEST_ALI_RESULT = 3;

    /**
     * Set in payByWeixin once the login and amount checks pass, before the order request is sent.
     * When true, both the back icon and the system back key finish with status "9000".
     */
    private boolean recharged = false;
    /**
     * Result code returned to the caller; RechargeByAliResultActivity returns the same value 4 as
     * a literal.
     */
    private static final int RESULT_RECHARGE = 4;

    /**
     * Guards against double submission. It is set on a submit click and cleared by every early
     * return and network callback; on the Alipay path it is cleared right after the pay thread
     * starts, not when payment ends.
     */
    private boolean submitting = false;

    private IWXAPI wxApi;
    private OkHttpUtil okHttpUtil;

    /**
     * Created by the field initializer while the activity is constructed on the main thread, so
     * the no-argument Handler binds to the main looper and handleMessage can touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY_PAY: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // TextUtils.equals treats a null status as unequal, so a missing status falls
                    // into the toast branch; only "9000" leads to the result screen.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        openAliResult("9000");
                    } else {
                        Toast.makeText(RechargeActivity.this, "交易未完成", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case MSG_ALIPAY_AUTH: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // Success needs both the status "9000" and the result code "200"; any other
                    // pair shows the failure toast with the auth code.
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(RechargeActivity.this,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(RechargeActivity.this,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initViews();
        setListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the result screen ends without setResult, such as by the system back
        // key, and then this screen stays open.
        if (requestCode == REQUEST_ALI_RESULT && data != null) {
            String status = data.getStringExtra("status");
            // Any status other than "9000" is passed on to the caller as "0000".
            if (status.equals("9000")) {
                Intent intent = new Intent();
                intent.putExtra("status", "9000");
                setResult(RESULT_RECHARGE, intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("status", "0000");
                setResult(RESULT_RECHARGE, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back icon listener so both exits report the same status.
        if (recharged) {
            Intent intent = new Intent();
            intent.putExtra("status", "9000");
            setResult(RESULT_RECHARGE, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void initViews() {
        backButton = findViewById(R.id.iv_back);
        alipayCheckBox = findViewById(R.id.cb_alipay);
        weixinCheckBox = findViewById(R.id.cb_weipay);
        submitView = findViewById(R.id.tv_submit);
        amountEdit = findViewById(R.id.ed_total_amount);
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recharged) {
                    Intent intent = new Intent();
                    intent.putExtra("status", "9000");
                    setResult(RESULT_RECHARGE, intent);
                    finish();
                } else {
                    finish();
                }
            }
        });

        // The two listeners make the boxes mutually exclusive. Unchecking one never checks the
        // other, so both can be off; the submit click handles that case.
        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    weixinCheckBox.setChecked(false);
                }
            }
        });

        weixinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    alipayCheckBox.setChecked(false);
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable edt = amountEdit.getText();
                int len = edt.length();
                // Empty text returns early, which also keeps the substring below from getting a
                // negative end.
                if (len == 0) {
                    return;
                }
                String curStr = edt.toString();
                // When the helper rejects the text, only the last character is dropped, wherever
                // the cursor is. setText re-enters this watcher, so trimming repeats until the
                // helper accepts or the text is empty.
                if (!RegexUtil.isOnlyPointNumber(curStr)) {
                    int selectEnd = Selection.getSelectionEnd(edt);
                    String str = curStr.substring(0, len-1);
                    amountEdit.setText(str);
                    edt = amountEdit.getText();
                    // setText may leave the old cursor past the end. For example, a cursor at 4 in
                    // a four-character text is clamped to 3 after one character is trimmed.
                    selectEnd = selectEnd > edt.length() ? edt.length() : selectEnd;
                    Selection.setSelection(edt, selectEnd);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (submitting) {
                    return;
                } else {
                    submitting = true;
                    // The shape_corner background marks the button busy; each reset path restores
                    // shape_corner_blue_large.
                    submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner));
                }

                if (alipayCheckBox.isChecked()) {
                    requestAlipayOrder();
                } else if (weixinCheckBox.isChecked()){
                    payByWeixin();
                } else {
                    Toast.makeText(getApplicationContext(), "选择支付方式", Toast.LENGTH_SHORT).show();
                    submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
                    submitting = false;
                }
            }
        });
    }

    public void openAliResult(String status) {
        Intent intent = new Intent(this, RechargeByAliResultActivity.class);
        intent.putExtra("status", status);
        startActivityForResult(intent, REQUEST_ALI_RESULT);
    }

    public void requestAlipayOrder() {
        // userId is read before the login check; if the check fails, the busy state is undone and
        // nothing is sent.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        if (!CommonUtils.checkLogin(getApplicationContext())) {
            submitting = false;
            submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            return;
        }
        String totalAmount = amountEdit.getText().toString().trim();
        // Blank text and values such as "0" or "0.00" are rejected, since Double.valueOf gives 0
        // and the check needs more than zero.
        if (TextUtils.isEmpty(totalAmount) || Double.valueOf(totalAmount) <= 0) {
            submitting = false;
            submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            ToastUtil.show(getApplicationContext(), "请输入金额");
            return;
        }

        // Stored before the request so the result screens can show the amount; it stays stored
        // even if the request fails.
        SpUtils.setString(getApplicationContext(), "alipayrecharge", totalAmount);

        String url = ConstantValue.serverUrl + "/pay/rechargeByAliPay.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("total_amount", totalAmount);

        // Created once and shared with payByWeixin.
        if (okHttpUtil == null) {
            okHttpUtil = new OkHttpUtil(this);
        }

        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                submitting = false;
                submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            }

            @Override
            public void onSuccessData(String data) {
                // startAlipayPay only starts a thread and returns, so the busy state is cleared
                // while the Alipay UI may still be open.
                startAlipayPay(data);
                submitting = false;
                submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            }
        });

    }

    public void startAlipayPay(String data) {
        Log.i("orderinfo", data);
        Gson gson = new Gson();
        // The reply is JSON whose data field holds the order string handed to payV2.
        PayOrder payOrder = gson.fromJson(data, PayOrder.class);
        final String orderInfo = payOrder.data;   // 订单信息
        // payV2 blocks until the payment finishes, so it runs on a new thread and the result map
        // goes back to the main thread through payHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, false);
                Message msg = new Message();
                msg.what = MSG_ALIPAY_PAY;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void payByWeixin() {
        final String userId = SpUtils.getString(this, "userid", "");
        if (!CommonUtils.checkLogin(getApplicationContext())) {
            submitting = false;
            submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            return;
        }

        // A new IWXAPI is created and registered on each call and kept in wxApi for sendReq in the
        // callback below.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WX_APP_ID");

        final String totalFee = amountEdit.getText().toString().trim();
        // Only blank text is rejected here; any other text goes to the server as typed in
        // total_fee.
        if (TextUtils.isEmpty(totalFee)) {
            submitting = false;
            submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            return;
        }

        // Set before the request, so from here on leaving by back reports "9000" whatever the
        // request or payment outcome.
        recharged = true;

        String url = ConstantValue.serverUrl + "/pay/wxpay.do";

        if (okHttpUtil == null)
            okHttpUtil = new OkHttpUtil(this);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("description", "小广告-充值");
        builder.addFormDataPart("total_fee", totalFee);
        builder.addFormDataPart("pay_type", "0");
        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this){
            @Override
            public void onError(String msg) {
                Log.i("msg", "请求订单失败");
                submitting = false;
                submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
            }

            @Override
            public void onSuccessData(String data) {
                WeiXinPrePay wxPay = CommonUtils.getGson().fromJson(data, WeiXinPrePay.class);

                // A reply status of 1 carries the prepay fields; any other status shows the
                // server's msg in a toast.
                if (wxPay.status == 1) {
                    submitting = false;
                    submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
                    // The amount and the mode "recharge" are stored before the hand-off; this
                    // class never reads them back.
                    SpUtils.setString(getApplicationContext(), "weipayrecharge", totalFee);
                    SpUtils.setString(getApplicationContext(), "weipaymode", "recharge");
                    PayReq payReq = new PayReq();
                    payReq.appId = "YOUR_WX_APP_ID";
                    payReq.partnerId = "YOUR_WX_PARTNER_ID";
                    payReq.prepayId = wxPay.data.prepayId;
                    payReq.nonceStr = wxPay.data.nonceStr;
                    payReq.timeStamp = wxPay.data.timeStamp;
                    // WeChat's app payment expects the fixed package value "Sign=WXPay"; the other
                    // fields come from the server's reply, with paySign as the signature.
                    payReq.packageValue = "Sign=WXPay";
                    payReq.sign = wxPay.data.paySign;
                    wxApi.sendReq(payReq);
                } else {
                    submitting = false;
                    submitView.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue_large));
                    ToastUtil.show(getApplicationContext(), wxPay.msg);
                }
            }
        });
    }
}
