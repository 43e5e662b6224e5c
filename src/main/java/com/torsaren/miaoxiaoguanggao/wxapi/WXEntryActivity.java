/*
 * Receives WeChat SDK callbacks for login authorization and for sharing, which onCreate routes
 * here through handleIntent. On a successful authorization response, the returned code goes to
 * requestAccessToken. That method exchanges the code with the WeChat OAuth endpoint for an openid.
 * associatePayAccount then posts the openid, together with the user id and token stored in
 * SpUtils, to the app server. The activity closes once the server replies. Share responses and
 * error codes end with a toast, and in most cases the activity finishes.
 */
package com.torsaren.miaoxiaoguanggao.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录的回调界面
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * SDK handle created in onCreate and used only to dispatch the launching intent to this
     * handler.
     */
    private IWXAPI api;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument asks the SDK to check the app signature before handling callbacks.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Type 2 responses, the branch that shows the share toast, are closed here whatever the
        // errCode. finish only schedules the close, so the code below still runs.
        if (baseResp.getType() == 2) {
            finish();
        }
        Log.i("baseResp", baseResp.getType() + "");
        // resp is non-null only for authorization responses, and the type 1 success branch reads
        // its code.
        SendAuth.Resp resp = baseResp instanceof SendAuth.Resp ? (SendAuth.Resp) baseResp : null;
        Log.i("baseResp", baseResp.errCode + "");
        // Holds a string resource id for the toast; 0 means no toast is shown.
        int result = 0;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp.getType() == 1) {
                    // Login path: the activity stays open through the token exchange and is closed
                    // by the association callback.
                    requestAccessToken(resp.code);
                } else if (baseResp.getType() == 2) {
                    Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                finish();
                break;
            // Unlike the other error cases, this one shows its toast without calling finish.
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.errcode_unsupported;
                break;
            default:
                finish();
                result = R.string.errcode_unknown;
                break;
        }
        // For example, a user cancel sets errcode_cancel, so its text shows as a long toast while
        // the activity closes.
        if (result != 0) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 通过code获取access_token
     */
    private void requestAccessToken(String code) {
        // 用appid与secret换取access_token,向微信服务器请求access_token ，必须是get请求
        String url = System.getProperty("wechatApiUrl", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
        // GET request; the callback is built with this activity as its context.
        new OkHttpUtil(this).get(url, new OkHttpUtil.HttpCallBack(WXEntryActivity.this) {
            @Override
            public void onSuccessData(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // Only openid is read. If the key is missing, getString throws JSONException,
                    // which lands in the catch and closes the activity.
                    String openId = json.getString("openid");  //获取用户的openId
                    associatePayAccount(openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WXEntryActivity.this.finish();
                }
            }

            @Override
            public void onError(String e) {
                // Network errors are only logged, and the activity stays open.
                Log.i("error", e);
            }
        });
    }

    /**
     * Binds the openid as payAccount, with type "1", to the logged-in user. userid and token come
     * from SpUtils and are empty strings when not stored.
     */
    public void associatePayAccount(String openId) {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        final String url = ConstantValue.serverUrl + "/user/associatedPayAccount.do";
        OkHttpUtil httpUtil = new OkHttpUtil(WXEntryActivity.this);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("payAccount", openId);
        builder.addFormDataPart("type", "1");
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(WXEntryActivity.this) {
            @Override
            public void onSuccessData(String data) {
                BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
                // Status 1 and 0 both toast the server message and close. Any other status leaves
                // the activity open with no message.
                if (result.status == 1) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                    finish();
                } else if (result.status == 0) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                    finish();
                }
            }

            @Override
            public void onError(String e) {
                Log.i("error", e);
            }
        });
    }
}
