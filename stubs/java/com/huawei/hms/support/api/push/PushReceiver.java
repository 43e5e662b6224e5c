// Stand-in for the Huawei HMS push receiver base (a push service run from its maker's servers):
// a BroadcastReceiver that hands what the service sends to the app's overrides. A test delivers
// by calling them, or by sending the broadcast the manifest routes here (each override gets the
// intent's extras as its Bundle):
//   "com.huawei.android.push.intent.REGISTRATION", extra "device_token" (String) -> onToken
//   "com.huawei.android.push.intent.RECEIVE", extra "msg_data" (byte[])          -> onPushMsg
//   "com.huawei.android.push.intent.CLICK", extras e.g. "pushMsg"  -> onEvent(NOTIFICATION_OPENED)
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public enum Event { NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = String.valueOf(intent.getAction());
        if (action.equals("com.huawei.android.push.intent.REGISTRATION")) {
            onToken(context, extras.getString("device_token"), extras);
        } else if (action.equals("com.huawei.android.push.intent.RECEIVE")) {
            onPushMsg(context, extras.getByteArray("msg_data"), extras);
        } else if (action.equals("com.huawei.android.push.intent.CLICK")) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
