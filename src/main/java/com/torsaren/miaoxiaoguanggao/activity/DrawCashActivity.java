/*
 * Runs the withdrawal screen. It shows the balances passed in the launching intent, lets the user
 * pick at most one of two payout channels and enter an amount, then asks the server whether that
 * channel already has a bound account. If it does, the password panel hosted by
 * InputPwdDrawCashFragment slides in. If not, a dialog offers to start Alipay or WeChat
 * authorization. Alipay authorization runs on a worker thread and reports back through payHandler,
 * which posts the extracted account to the server on success and opens BundleAlipayWeipay for a
 * result on failure. panelVisible, shared by showPwdPanel, hidePwdPanel and onBackPressed, decides
 * whether Back closes the panel or the screen.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.alipay.AuthResult;
import com.torsaren.miaoxiaoguanggao.alipay.PayResult;
import com.torsaren.miaoxiaoguanggao.entity.AlipayAuthCode;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.fragment.InputPwdDrawCashFragment;
import com.torsaren.miaoxiaoguanggao.utils.AppUtils;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * 提现界面
 */
public class DrawCashActivity extends AppCompatActivity {

    /**
     * Result code that finishWithSuccess returns to the caller, together with a "status" extra of
     * "success".
     */
    private static final int RESULT_CODE_SUCCESS = 5;
    public CheckBox alipayCheckBox;
    public CheckBox weixinCheckBox;
    public EditText amountEditText;
    private ImageView backImageView;
    private TextView submitTextView;
    private OkHttpUtil httpUtil;
    private InputPwdDrawCashFragment inputPwdFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private FrameLayout fragmentContainer;
    /**
     * True from showPwdPanel until hidePwdPanel; onBackPressed reads it so that a Back press while
     * the panel is open only hides the panel.
     */
    private boolean panelVisible = false;

    /**
     * Message.what values that payHandler switches on to tell a payment result from an
     * authorization result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Created and registered again on every sendWeixinAuth call.
     */
    private IWXAPI wxApi;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there and not on the authorization thread that sends the message.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {

                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Reached when authAlipay's worker thread sends its result with what set to
                // SDK_AUTH_FLAG.
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // 账号取自结果中倒数第二个字段的值
                        String[] strs = authResult.getResult().split("&");
                        // For a result such as a=1&b=2&acct=X&c=3, strs[strs.length - 2] is
                        // acct=X; splitting that on = and taking the last piece gives X, which
                        // goes to bindPayAccount.
                        String[] accounts = strs[strs.length - 2].split("=");
                        bindPayAccount(accounts[accounts.length - 1]);
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(
                                getApplicationContext(),
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()),
                                Toast.LENGTH_SHORT).show();
                        // The account is then typed in by hand; BundleAlipayWeipay answers 1 with status 1.
                        startActivityForResult(new Intent(DrawCashActivity.this, BundleAlipayWeipay.class).putExtra("type", "0"), 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before bindListeners, because the listeners are attached to the views
        // that initViews looks up.
        setContentView(R.layout.activity_draw_cash);
        initViews();
        bindListeners();
    }

    @Override
    public void onBackPressed() {
        if (panelVisible) {
            hidePwdPanel();
        } else {
            finish();
        }
    }

    /**
     * Gives the caller result code 5 with status=success and closes the screen.
     */
    public void finishWithSuccess(){
        Intent intent = new Intent();
        intent.putExtra("status", "success");
        setResult(RESULT_CODE_SUCCESS, intent);
        finish();
    }

    /**
     * Creates the password fragment first, then looks up the views and fills the balance labels
     * from the "balance" and "bind_balance" extras. A missing extra becomes an empty string, so
     * that label shows only its prefix.
     */
    public void initViews() {
        initInputPwdFragment();
        Intent intent = getIntent();
        backImageView = (ImageView) findViewById(R.id.iv_back);
        alipayCheckBox = (CheckBox) findViewById(R.id.cb_alipay);
        weixinCheckBox = (CheckBox) findViewById(R.id.cb_weipay);
        submitTextView = (TextView) findViewById(R.id.tv_submit);
        amountEditText = (EditText) findViewById(R.id.ed_total_amount);
        TextView canAmountTextView = (TextView) findViewById(R.id.tv_can_money);
        TextView notCanUseTextView = (TextView) findViewById(R.id.tv_not_use_balance);
        LinearLayout notShowLayout = (LinearLayout) findViewById(R.id.ll_not_available);

        String balance = intent.getStringExtra("balance") == null ? "" : intent.getStringExtra("balance");
        String availableBalance = intent.getStringExtra("bind_balance") == null ? "" : intent.getStringExtra("bind_balance");
        canAmountTextView.setText("可用余额:" + balance);
        notCanUseTextView.setText("不可用余额:" + availableBalance);
        // Tapping the unavailable-balance row only explains the withdrawal rule in an OK dialog
        // and changes no state.
        notShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog builder = new AlertDialog.Builder(DrawCashActivity.this).setMessage("不可用余额需10元以上审核后可提现").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
                builder.show();
            }
        });
    }

    /**
     * 初始化输入密码面板
     */
    public void initInputPwdFragment() {
        // Each call replaces whatever is in the container with a fresh InputPwdDrawCashFragment.
        // The container's visibility is changed only by showPwdPanel and hidePwdPanel.
        fragmentManager = getSupportFragmentManager();
        inputPwdFragment = new InputPwdDrawCashFragment();
        fragmentContainer = (FrameLayout) this.findViewById(R.id.fragment_input_password);
        //获取FragmentTransaction
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_input_password, inputPwdFragment);
        fragmentTransaction.commit();
    }

    public void bindListeners() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Checking one box unchecks the other, so the two channels stay mutually exclusive. Both
        // may still be unchecked, a case the submit handler reports with a toast.
        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    weixinCheckBox.setChecked(false);
                }
            }
        });

        weixinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    alipayCheckBox.setChecked(false);
                }
            }
        });

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the live Editable from the EditText so the trimming below can work on it
                // and reset its selection.
                Editable editable = amountEditText.getText();
                int len = editable.length();
                if (len == 0) {
                    return;
                }
                String input = editable.toString();
                // When the text fails RegexUtil.isOnlyPointNumber, the final character is dropped,
                // whatever position was edited. setText fires this watcher again, so trimming
                // repeats until the text passes or becomes empty.
                if (!RegexUtil.isOnlyPointNumber(input)) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    input = input.substring(0, len - 1);
                    amountEditText.setText(input);
                    editable = amountEditText.getText();
                    len = editable.length();
                    // Clamps the cursor to the new length. With five characters and the cursor at
                    // 5, trimming to four leaves the cursor at 4, which keeps setSelection within
                    // range.
                    if (selEndIndex > len) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Withdrawal goes ahead only when every AppUtils device check returns false. Any
                // true result shows the device-violation toast and sends nothing.
                if (!AppUtils.notHasBlueTooth()
                        && !AppUtils.notHasLightSensorManager(DrawCashActivity.this)
                        && !AppUtils.isFeatures()
                        && !AppUtils.checkIsNotRealPhone()
                        && !AppUtils.checkPipes()) {
                    // "0" selects the Alipay association endpoint in checkAssociation and "1"
                    // selects the WeChat one.
                    if (alipayCheckBox.isChecked()) {
                        //判断用户是否绑定支付宝账号
                        checkAssociation("0");
                    } else if (weixinCheckBox.isChecked()) {
                        //判断用户是否绑定微信账号
                        checkAssociation("1");
                    } else {
                        Toast.makeText(getApplicationContext(), "选择支付方式", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ToastUtil.show(DrawCashActivity.this, "检查到您的设备违规!");
                }
            }
        });
    }

    /**
     * 检查用户是否绑定账号和输入密码
     *
     * @param payType
     */
    public void checkAssociation(final String payType) {
        // Reads the stored user id and token, using an empty string when absent, and posts them
        // with the amount to the endpoint for payType. The reply is handled in handleCheckResult.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String amount = amountEditText.getText().toString().trim(); //提现金额
        // An empty amount, or one that parses to zero or less, stops here with a toast before any
        // request; for example 0.00 parses to 0.0 and is rejected.
        if (TextUtils.isEmpty(amount.trim()) || Double.valueOf(amount) <= 0) {
            ToastUtil.show(getApplicationContext(), "请输入金额");
            return;
        }
        // Stays empty for a payType other than "0" or "1"; the submit handler passes only those
        // two.
        String url = "";
        if (payType.equals("0")) {
            url = ConstantValue.serverUrl + "/user/isAssociatedAliPay.do";
        }
        if (payType.equals("1")) {
            url = ConstantValue.serverUrl + "/user/isAssociatedWeiPay.do";
        }
        // Created lazily and reused by every request this activity makes.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("total_amount", amount);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onSuccessData(String data) {
                handleCheckResult(data, payType);
            }
        });
    }

    /**
     * 处理检查关联的结果
     *
     * @param data
     * @param payType
     */
    public void handleCheckResult(String data, final String payType) {
        // The status decides the next step. 0 means the server is busy. 1 means the account is
        // bound, so the keyboard is hidden and the password panel shown. 2 means the balance is
        // insufficient. 3 means no account is bound, so a bind dialog for the chosen channel
        // appears. Any other value does nothing.
        UserResult result = new Gson().fromJson(data, UserResult.class);
        if (result.status == 0) {//服务器内部错误
            ToastUtil.show(getApplicationContext(), "服务器繁忙请稍后再试");
        } else if (result.status == 1) {//已绑定账号,输入交易密码
            CommonUtils.hiddenKeyBoard(DrawCashActivity.this, backImageView);
            showPwdPanel();
        } else if (result.status == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "余额不足",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else if (result.status == 3) {
            if (payType.equals("0")) {
                // Confirming dismisses the dialog and requests Alipay authorization info from the
                // server; cancelling only dismisses.
                final AlertDialog dialog = new AlertDialog.Builder(DrawCashActivity.this).create();
                View view = View.inflate(getApplicationContext(), R.layout.dialog_add_alipay_account, null);

                dialog.setView(view);
                TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView sure = (TextView) view.findViewById(R.id.tv_sure);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        requestAlipayAuthInfo();
                    }
                });
                dialog.show();
            }
            if (payType.equals("1")) {
                // WeChat version of the same dialog; confirming sends a WeChat authorization
                // request.
                final AlertDialog dialog = new AlertDialog.Builder(DrawCashActivity.this).create();
                View view = View.inflate(getApplicationContext(), R.layout.dialog_add_wepay_account, null);

                dialog.setView(view);
                TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView sure = (TextView) view.findViewById(R.id.tv_sure);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        sendWeixinAuth();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 显示密码输入框
     */
    public void showPwdPanel() {
        // Sets panelVisible before posting, so onBackPressed treats the panel as open at once. The
        // view work goes through runOnUiThread, so this method can be called from a network
        // callback.
        panelVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the container up from one full own height below its place (Y from 1 to 0)
                // over 300 ms; setFillAfter keeps it at the end position.
                TranslateAnimation trans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        1f,
                        Animation.RELATIVE_TO_SELF,
                        0f);
                trans.setDuration(300);
                trans.setFillAfter(true);
                fragmentContainer.startAnimation(trans);
                fragmentContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 隐藏密码输入框
     */
    public void hidePwdPanel() {
        panelVisible = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the container down by one full own height (Y from 0 to 1) over 300 ms.
                // The view is set to GONE in the same pass, right after the animation starts.
                TranslateAnimation trans = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0f,
                        Animation.RELATIVE_TO_SELF,
                        1f);
                trans.setDuration(300);
                trans.setFillAfter(false);
                fragmentContainer.startAnimation(trans);
                fragmentContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 is handled, for any requestCode. The panel opens only when the
        // returned "status" int is 1; a missing extra reads as the default 0.
        if (resultCode == 1) {
            int isBingSuccess = data.getIntExtra("status", 0);
            if (isBingSuccess == 1) {
                showPwdPanel();
            }
        }
    }

    /**
     * 请求支付宝登录授权信息
     */
    public void requestAlipayAuthInfo() {
        // Fetches the authorization string from the server and passes its data field straight to
        // authAlipay. An error is shown as a toast of its message.
        String url = ConstantValue.serverUrl + "/pay/getAlipayAuthInfo.do";
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMessage) {
                ToastUtil.show(getApplicationContext(), errorMessage);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                AlipayAuthCode authCode = new Gson().fromJson(data, AlipayAuthCode.class);
                authAlipay(authCode.data);
            }
        });

    }

    /**
     * 拉起支付宝认证
     *
     * @param authInfo
     */
    public void authAlipay(String authInfo) {
        // AuthTask gets the activity from this WeakReference, read when the worker thread runs.
        final WeakReference<DrawCashActivity> activityWeakReference = new WeakReference<DrawCashActivity>(DrawCashActivity.this);
        final String info = authInfo;

        final Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                AuthTask authTask = new AuthTask(activityWeakReference.get());
                // authV2 blocks until the Alipay flow returns, which is why it runs on a new
                // thread; its second argument is the SDK's show-loading flag.
                Map<String, String> result = authTask.authV2(info, true);
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                // The result map travels in msg.obj to the SDK_AUTH_FLAG branch of payHandler.
                payHandler.sendMessage(msg);
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * 绑定支付宝账号
     *
     * @param account
     */
    public void bindPayAccount(final String account) {
        // Posts the account extracted from the Alipay result, with type "0", to the bind endpoint.
        // Status 1 or 0 shows the server's msg; other statuses show nothing, and errors are only
        // logged.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/associatedPayAccount.do";
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("payAccount", account);
        builder.addFormDataPart("type", "0");
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMessage) {
                Log.i("error", errorMessage);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (result.status == 1) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                } else if (result.status == 0) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }

    /**
     * 发起微信授权
     */
    public void sendWeixinAuth() {
        // A new IWXAPI is created and registered with the app id on each call, before the request
        // is sent.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        //授权请求
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for the user's profile access, and state is returned unchanged with
        // WeChat's response.
        req.scope = "snsapi_userinfo";
        req.state = "mxggdxc";
        //请求微信进行授权
        wxApi.sendReq(req);
    }

}
