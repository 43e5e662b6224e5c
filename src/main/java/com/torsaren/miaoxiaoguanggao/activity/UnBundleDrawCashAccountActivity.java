/*
 * Shows whether Alipay and WeChat withdrawal accounts are linked to the logged-in user, and lets
 * the user bind or unbind each one. onCreate finds the views, attaches the click listeners, then
 * asks the server for the current state, which sets the two bound flags that decide which dialog a
 * row opens. Alipay binding is a chain: fetch an auth string from the server, run the Alipay SDK
 * auth on a worker thread, pass its result map to the handler, parse the auth code out of it and
 * post that code to the server. Unbinding either account, and binding WeChat, each start from a
 * single confirm dialog. Every request reuses one lazily built OkHttpUtil and sends the user id
 * and token read from SpUtils.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.alipay.AuthResult;
import com.torsaren.miaoxiaoguanggao.entity.AlipayAuthCode;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.MultipartBody;

public class UnBundleDrawCashAccountActivity extends AppCompatActivity
{
    private RelativeLayout backLayout;
    private TextView aliPayStatus;
    private TextView weiPayStatus;
    private LinearLayout aliPayLayout;
    private LinearLayout weiPayLayout;
    private TextView aliPayOption;
    private TextView weiPayOption;
    /**
     * Built by whichever request method runs first, then reused by all later requests from this
     * screen.
     */
    private OkHttpUtil httpUtil;

    /**
     * Both start false. loadBindStatus (and bindAliPay for Alipay) set them true when the server
     * reports a linked account, and only the unbind calls set them back to false.
     */
    private boolean aliPayBound = false;
    private boolean weiPayBound = false;

    /**
     * Values of Message.what that handler switches on; startAlipayAuth posts AUTH_FLAG with the
     * SDK result map.
     */
    private static final int PAY_FLAG = 1;
    private static final int AUTH_FLAG = 2;
    /**
     * Replaced on every bindWeChat call.
     */
    private IWXAPI wxApi;

    /**
     * The field initializer runs while the activity is constructed on the main thread, so this
     * Handler is bound to the main looper and handleMessage runs there. That lets the worker
     * thread in startAlipayAuth pass its result back before toasts are shown or bindAliPay is
     * called.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case PAY_FLAG:
                {
                    // msg.obj is cast to the string map the Alipay SDK returns, and only its
                    // resultStatus decides which toast is shown.
                    com.torsaren.miaoxiaoguanggao.alipay.PayResult payResult = new com.torsaren.miaoxiaoguanggao.alipay.PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000"))
                    {
                        Toast.makeText(UnBundleDrawCashAccountActivity.this.getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(UnBundleDrawCashAccountActivity.this.getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case AUTH_FLAG:
                {
                    // msg.obj is the map returned by AuthTask.authV2 in startAlipayAuth.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")
                        && TextUtils.equals(authResult.getResultCode(), "200"))
                    {
                        // 取结果中倒数第二个参数的值
                        String auth_code = authResult.getResult();
                        // Splits on '&', takes the second-to-last pair, then keeps the text after
                        // its last '='. For "success=true&auth_code=A1&user_id=7", params has
                        // length 3, param is "auth_code=A1" and code is "A1". The result must
                        // contain at least two '&'-separated parts, or params.length - 2 is
                        // negative and the index throws.
                        String[] params = auth_code.split("&");
                        String param = params[params.length - 2];
                        String[] codes = param.split("=");
                        String code = codes[codes.length - 1];
                        //调取服务器，绑定支付宝
                        bindAliPay(code);
                    }
                    else
                    {
                        // 其他状态值则为授权失败
                        Toast.makeText(UnBundleDrawCashAccountActivity.this.getApplicationContext(), "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbundle_drawcash_account);

        // The order matters: views must be found before listeners are attached, and loadBindStatus
        // writes into those same views when its response arrives.
        initViews();
        setListeners();
        loadBindStatus();
    }

    public void initViews()
    {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        aliPayStatus = (TextView) findViewById(R.id.tv_aliPay_status);
        weiPayStatus = (TextView) findViewById(R.id.tv_weiPay_status);
        aliPayLayout = (LinearLayout) findViewById(R.id.ll_aliPay);
        weiPayLayout = (LinearLayout) findViewById(R.id.ll_weiPay);
        aliPayOption = (TextView) findViewById(R.id.tv_aliPay_option);
        weiPayOption = (TextView) findViewById(R.id.tv_weiPay_option);
    }

    /**
     * Each row reads its bound flag at click time, so the dialog follows the latest server answer
     * rather than the state when the listener was attached.
     */
    public void setListeners()
    {
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        aliPayLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An unbound row offers binding, a bound one unbinding.
                if (!aliPayBound)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnBundleDrawCashAccountActivity.this);
                    builder.setTitle("绑定支付宝");
                    builder.setMessage("绑定支付宝账户");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    // Confirming does not bind yet. It starts the auth chain at
                    // requestAlipayAuthInfo, and the server bind happens only once the handler
                    // receives a successful auth result.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestAlipayAuthInfo();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnBundleDrawCashAccountActivity.this);
                    builder.setTitle("解除绑定支付宝");
                    builder.setMessage("解除绑定支付宝账户");
                    // A null listener still closes the dialog, because AlertDialog buttons dismiss
                    // it on click.
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            unbindAliPay();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        weiPayLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!weiPayBound)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnBundleDrawCashAccountActivity.this);
                    builder.setTitle("绑定微信");
                    builder.setMessage("绑定微信账户");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // bindWeChat only launches WeChat's auth request. Nothing in this
                            // class sets weiPayBound true afterwards, so the row keeps offering
                            // binding until loadBindStatus runs again and sees an account.
                            bindWeChat();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnBundleDrawCashAccountActivity.this);
                    builder.setTitle("解除绑定微信");
                    builder.setMessage("解除绑定微信账户");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            unbindWeChat();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    //加载账户绑定情况
    public void loadBindStatus()
    {
        // Posts user_id and token as a multipart form. On status 1, an account counts as bound
        // when its field in result.data is neither null nor empty, and that row's label, option
        // text and flag are updated. Any other status changes nothing, and this method only ever
        // raises the flags, never clears them.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/getBundleData.do";
        if (null == httpUtil)
        {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onSuccessData(String data)
            {
                UserResult result = new Gson().fromJson(data, UserResult.class);
                if (result.status == 1)
                {
                    if (null != result.data.alipay && !result.data.alipay.equals(""))
                    {
                        aliPayStatus.setText("(已绑定)");
                        aliPayOption.setText("");
                        aliPayBound = true;
                    }
                    else
                    {
                        aliPayStatus.setText("(未绑定)");
                        aliPayOption.setText("立即绑定");
                    }
                    if (null != result.data.wepay && !result.data.wepay.equals(""))
                    {
                        weiPayStatus.setText("(已绑定)");
                        weiPayOption.setText("");
                        weiPayBound = true;
                    }
                    else
                    {
                        weiPayStatus.setText("(未绑定)");
                        weiPayOption.setText("立即绑定");
                    }
                }
            }

            @Override
            public void onError(String info)
            {
                ToastUtil.show(getApplicationContext(), info);
            }
        });
    }

    //解除绑定支付宝
    public void unbindAliPay()
    {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/unbundlePayAccount.do";
        if (null == httpUtil)
        {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        // Type "0" marks the Alipay account; unbindWeChat calls the same endpoint with "1". The
        // row resets only on status 1, and other statuses leave the view and flag unchanged with
        // no message.
        builder.addFormDataPart("type", "0");
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onSuccessData(String data)
            {
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                if (result.status == 1)
                {
                    aliPayStatus.setText("(未绑定)");
                    aliPayOption.setText("立即绑定");
                    aliPayBound = false;
                }
            }

            @Override
            public void onError(String info)
            {
                ToastUtil.show(getApplicationContext(), info);
            }
        });
    }

    //绑定支付宝
    public void bindAliPay(String authInfo)
    {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/associatedPayAccount.do";
        if (null == httpUtil)
        {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        // authInfo is the code parsed from the SDK result in handler, sent as payAccount. Status 1
        // shows the server message and marks the row bound, status 0 shows only the message, and
        // other statuses are ignored. Network errors are only logged, not shown to the user.
        builder.addFormDataPart("payAccount", authInfo);
        builder.addFormDataPart("type", "0");
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onSuccessData(String data)
            {
                BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (result.status == 1)
                {
                    ToastUtil.show(getApplicationContext(),result.msg);
                    aliPayStatus.setText("(已绑定)");
                    aliPayOption.setText("解除绑定");
                    aliPayBound = true;
                }
                else if (result.status == 0)
                {
                    ToastUtil.show(getApplicationContext(),result.msg);
                }
            }

            @Override
            public void onError(String info)
            {
                Log.i("error", info);
            }
        });
    }
    //获取支付宝授权信息
    public void requestAlipayAuthInfo()
    {
        String url = ConstantValue.serverUrl + "/pay/getAlipayAuthInfo.do";
        if (null == httpUtil)
        {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onSuccessData(String data)
            {
                Log.i("data", data);
                // The response's data field is the signed auth info string, passed unchanged to
                // the SDK. The request is a plain GET and carries no user id or token.
                AlipayAuthCode authCode = new Gson().fromJson(data, AlipayAuthCode.class);
                startAlipayAuth(authCode.data);
            }

            @Override
            public void onError(String info)
            {
                ToastUtil.show(getApplicationContext(), info);
            }
        });
    }

    //开始支付宝授权
    public void startAlipayAuth(final String authInfo)
    {
        // AuthTask.authV2 blocks until the user finishes in Alipay, so it runs on a new thread,
        // and its result map returns through handler under AUTH_FLAG. The WeakReference stops the
        // thread from holding the activity alive, so activityRef.get() can return null if the
        // activity has been collected by then.
        final WeakReference<Activity> activityRef = new WeakReference<>(this);
        Runnable authRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AuthTask authTask = new AuthTask(activityRef.get());
                Map<String, String> result = authTask.authV2(authInfo, true);
                Message msg = new Message();
                msg.what = AUTH_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(authRunnable);
        thread.start();
    }

    //解绑微信
    public void unbindWeChat()
    {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/unbundlePayAccount.do";
        if (null == httpUtil)
        {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        // Same endpoint and form as unbindAliPay, except type "1"; on status 1 the WeChat row
        // returns to unbound.
        builder.addFormDataPart("type", "1");
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onSuccessData(String data)
            {
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                if (result.status == 1)
                {
                    weiPayStatus.setText("(未绑定)");
                    weiPayOption.setText("立即绑定");
                    weiPayBound = false;
                }
            }

            @Override
            public void onError(String info)
            {
                ToastUtil.show(getApplicationContext(), info);
            }
        });
    }

    //绑定微信
    public void bindWeChat()
    {
        //初始化微信api
        wxApi = WXAPIFactory.createWXAPI(UnBundleDrawCashAccountActivity.this, "YOUR_WECHAT_APP_ID", true);
        // Registration runs on every bind attempt, with the same app id passed to createWXAPI,
        // before sendReq.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        //拉起微信授权
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope. The state value is returned with WeChat's auth response so
        // the reply can be matched to this request.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        wxApi.sendReq(req);
    }


}
