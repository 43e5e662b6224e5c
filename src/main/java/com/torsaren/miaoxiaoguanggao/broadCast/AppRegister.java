/*
 * For every broadcast it receives, whatever the action, creates a WeChat API object for the
 * context and registers the app ID with it.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");   // 将该app注册到微信
    }
}
