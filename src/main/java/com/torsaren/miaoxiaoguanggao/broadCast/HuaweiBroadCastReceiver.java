/*
 * Handles push SDK callbacks. Each event sets the already_notice flag through SpUtils. Each new
 * token is saved as XMPP_USERNAME in client_preferences before UserSyncHelper.initUser runs.
 * onPushMsg returns false for every payload.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import app.task.UserSyncHelper;

public class HuaweiBroadCastReceiver extends PushReceiver {

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        Log.i("HMS", "通知栏消息" + extras.toString());
        SpUtils.setBoolean(context, "already_notice", true);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.i("HMS", "belongId:" + extras.getString("belongId"));
        Log.i("HMS", "Token:" + token);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "client_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("XMPP_USERNAME", token);
        // commit() writes synchronously, so the token is already stored when initUser is called;
        // apply() would only guarantee the in-memory value.
        editor.commit();
        UserSyncHelper.initUser(context);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }
}
